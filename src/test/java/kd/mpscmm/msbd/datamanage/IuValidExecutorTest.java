/*
 * Drives IuValidExecutor on rule units: mostly through TestHost.run on a file holding the bills,
 * the task and one unit with id 5, and once directly with a context built here. The cases check
 * header and entry-row rules, the trueThrow flag, task and unit filters, the task's record limit,
 * batching, a stopped unit and sharding. BILLS is built so that each rule fails exactly one bill.
 */
package kd.mpscmm.msbd.datamanage;

import static kd.mpscmm.msbd.datamanage.TestHost.keys;
import static kd.mpscmm.msbd.datamanage.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.datamanage.business.logicsexecutor.IuValidExecutor;
import kd.mpscmm.msbd.datamanage.common.util.InspectUnitContext;
import kd.mpscmm.msbd.datamanage.example.InspectRunner;

class IuValidExecutorTest {
    /** Bill 1 fails the header rule, bill 2 the entry rule on its second row, bill 3 passes. */
    private static final String BILLS = """
            {"id": 1, "billno": "A", "billtype": 2, "currency": {"id": 1}, "paid": 150, "total": 100, "billentry": [{"id": 11, "qty": 1}]},
            {"id": 2, "billno": "B", "billtype": 2, "currency": {"id": 2}, "paid": 0, "total": 100, "billentry": [{"id": 21, "qty": 1}, {"id": 22, "qty": 0}]},
            {"id": 3, "billno": "C", "billtype": 3, "currency": {"id": 1}, "paid": 0, "total": 100, "billentry": [{"id": 31, "qty": 1}]}""";

    /**
     * The rule's JSON is nested as a string in validjson_tag, hence the escaped quotes; the
     * expression is inserted unescaped, so it must not contain double quotes.
     */
    private static String rule(boolean enable, String expression, String entityKey, boolean trueThrow, String message) {
        String json = """
                {"expression": "%s", "entityKey": "%s", "trueThrow": %b, "message": "%s"}""".formatted(expression, entityKey, trueThrow, message);
        return "{\"validenable\": %b, \"validjson_tag\": \"%s\"}".formatted(enable, json.replace("\"", "\\\""));
    }

    /**
     * Its entityKey names the entity, not an entry of the bill, so the condition is tried on the
     * header; bill A (paid 150 > total 100) fails it.
     */
    private static final String HEADER_RULE = rule(true, "paid > total", "pm_purorderbill", true, "paid over total");
    /**
     * billentry is an entry, so the condition is tried per row; bill B's row 22 has qty 0, yet the
     * expected key "B|2|2" shows the error carries the bill id as its row key.
     */
    private static final String ENTRY_RULE = rule(true, "qty <= 0", "billentry", true, "no quantity");

    /**
     * There is one unit, id 5, on pm_purorderbill; terminated sets the stored "termination" flag
     * that getMulTermination reads.
     */
    private static String file(String bills, String task, boolean terminated, String... rules) {
        return """
                {"bills": {"pm_purorderbill": [%s]}, "task": %s,
                 "units": [{"id": 5, "entity": {"id": "pm_purorderbill"}, "termination": %b, "validentity": [%s]}]}"""
                .formatted(bills, task, terminated, String.join(",", rules));
    }

    @Test
    void rulesFlagFailingHeadersAndEntryRows() throws Exception {
        // The expression "true" would flag every bill, so the unchanged result shows a rule with
        // validenable false is skipped.
        String disabled = rule(false, "true", "pm_purorderbill", true, "disabled");
        List<OperateErrorInfo> errors = run(file(BILLS, "{\"batchMaxNum\": 100}", false, HEADER_RULE, ENTRY_RULE, disabled));
        assertEquals(List.of("A|1|1", "B|2|2"), keys(errors));
        assertEquals("单据（编号：A）存在如下问题：paid over total", errors.get(0).getMessage());
        assertEquals("单据（编号：B）存在如下问题：no quantity", errors.get(1).getMessage());
    }

    /** With trueThrow false a bill that does not match is reported (a reference read by its id); without billno, no number. */
    @Test
    void trueThrowFalseReportsBillsThatDoNotMatch() throws Exception {
        // Renaming billno to code leaves the bills without a number, so the title is empty and the
        // message loses its number prefix.
        String bills = BILLS.replace("\"billno\"", "\"code\"");
        // Bills A and C have currency id 1 and match; with trueThrow false only B, with currency
        // 2, is reported.
        List<OperateErrorInfo> errors = run(file(bills, "{\"batchMaxNum\": 100}", false, rule(true, "currency.id == 1", "pm_purorderbill", false, "ok")));
        assertEquals(List.of("|2|2"), keys(errors));
        assertEquals("存在如下问题：ok", errors.get(0).getMessage());
    }

    /** A task filter on a property the entity lacks is dropped; the other applies with the unit's, and the count is recorded. */
    @Test
    void taskFiltersApplyWhereTheEntityHasTheProperty() throws Exception {
        // load only stores the records; the executor is then called directly with a context of
        // this test's making.
        InspectRunner.load(file(BILLS, "{}", false, rule(true, "true", "pm_purorderbill", true, "all")));
        // The bills have no sourcebill, so that filter is dropped; billtype = 2 keeps A and B, and
        // the unit's billno filter (B or C) leaves only B.
        List<QFilter> taskFilters = List.of(new QFilter("billtype", "=", 2L), new QFilter("sourcebill", "=", 9L));
        // maxInspectNum 0 means no limit; the batch size is 100 and there is no shard.
        InspectUnitContext context = new InspectUnitContext(0, 100, null, taskFilters);
        DynamicObject unit = BusinessDataServiceHelper.load(new Object[]{5L}, EntityMetadataCache.getDataEntityType("msbd_inspectunit"))[0];
        List<QFilter> unitFilters = new ArrayList<>(List.of(new QFilter("billno", "in", List.of("B", "C"))));
        assertEquals(List.of("B|2|2"), keys(new IuValidExecutor(context).executeUnitLogic(unit, unitFilters)));
        assertEquals(1L, context.getInspectUnitCountNum().get(5L));
    }

    @Test
    void moreRecordsThanTheTaskAllowsGiveOneEntityError() throws Exception {
        // The three bills exceed the limit of 2, so one entity-level error keyed "error|0|0"
        // replaces every rule result.
        List<OperateErrorInfo> errors = run(file(BILLS, "{\"maxInspectNum\": 2, \"batchMaxNum\": 100}", false, HEADER_RULE));
        assertEquals(List.of("error|0|0"), keys(errors));
        assertEquals("待巡检数量（3）超过巡检任务上定义的最大巡检数量（2）。", errors.get(0).getMessage());
    }

    /** Batches of one, with the pause between them, still cover every record. */
    @Test
    void batchedPathCoversEveryBatch() throws Exception {
        // A batch size of 1 gives three batches, with the executor's pause between them.
        assertEquals(List.of("A|1|1", "B|2|2"), keys(run(file(BILLS, "{\"batchMaxNum\": 1}", false, HEADER_RULE, ENTRY_RULE))));
    }

    @Test
    void terminatedUnitStopsTheBatchedPath() {
        // With the stored termination flag set, the run throws instead of returning errors.
        KDBizException stop = assertThrows(KDBizException.class, () -> run(file(BILLS, "{\"batchMaxNum\": 0}", true, HEADER_RULE)));
        assertEquals("该巡检模型已经被终止，终止期间内，不允许再次被执行。", stop.getMessage());
    }

    /** Shard 1 of 2 keeps the record at position 1 of 0..2. */
    @Test
    void shardKeepsItsPositions() throws Exception {
        // In id order A, B, C hold positions 0, 1 and 2; shard 1 of 2 keeps position 1, which is
        // B.
        String task = "{\"batchMaxNum\": 100, \"shard\": [1, 2]}";
        assertEquals(List.of("B|2|2"), keys(run(file(BILLS, task, false, rule(true, "true", "pm_purorderbill", true, "all")))));
        // Positions count in id order, whatever order the records are stored in.
        String[] bill = BILLS.split(",\n");
        // Splitting on ",\n" yields the three bill texts, which are stored again in the order C,
        // A, B.
        String stored312 = bill[2] + ",\n" + bill[0] + ",\n" + bill[1];
        task = "{\"batchMaxNum\": 100, \"shard\": [0, 2]}";
        List<String> kept = keys(run(file(stored312, task, false, rule(true, "true", "pm_purorderbill", true, "all"))));
        // Shard 0 of 2 keeps positions 0 and 2, i.e. A and C; the keys are sorted because the
        // order in which they come back is not checked.
        assertEquals(List.of("A|1|1", "C|3|3"), kept.stream().sorted().toList());
    }
}
