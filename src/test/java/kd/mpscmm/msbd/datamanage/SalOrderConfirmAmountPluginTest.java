/*
 * Tests the inspection unit that checks each sales order entry's confirmed amount against the
 * confirmation bills that point at it. Each case fills the three lists in FILE and runs the file's
 * only unit through InspectRunner. Errors are read as "bill number|bill id|entry id" keys. The
 * repair cases also apply the fix, load the stored order entries back and inspect once more. A
 * successful repair must leave the summed quantity in the order's unit, that quantity in pieces,
 * the summed amount and no error.
 */
package kd.mpscmm.msbd.datamanage;

import static kd.mpscmm.msbd.datamanage.TestHost.keys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.datamanage.example.InspectRunner;

class SalOrderConfirmAmountPluginTest {
    /** Units 1 box = 4 pieces (2), 1 bag (3) = 2 pieces; the orders count in boxes with pieces as base. */
    private static final String FILE = """
            {"user": 1001,
             "bills": {"sm_salorder": [{"id": 1, "billno": "SO1", "billentry": [%s]}],
                       "ar_revcfmbill": [{"id": 9, "billstatus": "C", "entry": [%s]},
                                         {"id": 8, "billstatus": "A", "entry": [%s]}]},
             "basedata": {"bd_multimeasureunit": [
               {"id": 1, "material": {"id": 10}, "fromunit": {"id": 1}, "tounit": {"id": 2}, "numerator": 4, "denominator": 1},
               {"id": 2, "material": {"id": 10}, "fromunit": {"id": 3}, "tounit": {"id": 2}, "numerator": 2, "denominator": 1}]},
             "units": [{"id": 1, "entity": {"id": "sm_salorder"}, "plugin": "kd.mpscmm.msbd.datamanage.inspect.sm.SalOrderConfirmAmountPlugin"}]}""";

    /**
     * Every entry starts with zero confirmed quantities in box unit 1 with pieces (2) as base, so
     * before repair only confirmamount differs between entries; seq repeats the entry id.
     */
    private static String order(int entryId, String confirmamount) {
        return """
                {"id": %d, "seq": %d, "material": {"id": 11, "masterid": {"id": 10}}, "unit": {"id": 1}, "baseunit": {"id": 2},
                 "confirmqty": 0, "confirmbaseqty": 0, "confirmamount": %s}""".formatted(entryId, entryId, confirmamount);
    }

    /**
     * A confirmation row pointing at entry entryId of order SO1 (bill id 1), counted in measure
     * unit unit.
     */
    private static String confirmation(int id, int entryId, int unit, String qty, String amount) {
        return """
                {"id": %d, "e_corebilltype": "sm_salorder", "e_corebillid": 1, "e_corebillno": "SO1", "e_corebillentryid": %d,
                 "e_material": {"id": 11}, "e_measureunit": {"id": %d}, "e_confirmqty": %s, "e_confirmamt": %s}"""
                .formatted(id, entryId, unit, qty, amount);
    }

    /**
     * errorsAfter holds the errors of a second inspection run after the fix; it is empty when the
     * stored repair removed the difference.
     */
    private record Fixed(String result, Map<Object, DynamicObject> entries, List<OperateErrorInfo> errorsAfter) {
    }

    /** Runs the unit, repairs what it flags, reads the stored entries back and inspects again. */
    private static Fixed fix(String orders, String audited) throws Exception {
        // Bill 8 gets no entries here, so only the audited confirmations can take part in a
        // repair.
        JsonNode root = InspectRunner.load(FILE.formatted(orders, audited, ""));
        JsonNode unit = root.path("units").get(0);
        // The errors of the first run go to fix, whose result is a log text on success or the
        // exception text on failure, as the tests check.
        String result = InspectRunner.fix(unit, InspectRunner.run(root, unit));
        Map<Object, DynamicObject> entries = new HashMap<>();
        // The entries come from storage rather than from the objects the fix held, so only what
        // was saved is seen; get(1L) in the tests needs the primary keys to be Long values.
        for (DynamicObject bill : BusinessDataServiceHelper.load("sm_salorder", "billentry", new QFilter[0], null)) {
            bill.getDynamicObjectCollection("billentry").forEach(entry -> entries.put(entry.getPkValue(), entry));
        }
        return new Fixed(result, entries, InspectRunner.run(root, unit));
    }

    private static void assertEntry(DynamicObject entry, String qty, String baseQty, String amount) {
        // compareTo rather than equals, so 5 and 5.00 both pass; the message shows the stored
        // value on failure.
        assertEquals(0, new BigDecimal(qty).compareTo(entry.getBigDecimal("confirmqty")), "confirmqty " + entry.get("confirmqty"));
        assertEquals(0, new BigDecimal(baseQty).compareTo(entry.getBigDecimal("confirmbaseqty")), "base " + entry.get("confirmbaseqty"));
        assertEquals(0, new BigDecimal(amount).compareTo(entry.getBigDecimal("confirmamount")));
    }

    /** Only audited confirmations count, and an entry without any is not reported. */
    @Test
    void inspectionFlagsEntriesWhoseAmountDiffersFromAuditedConfirmations() throws Exception {
        // Entry 1 has 90 and its audited confirmations give 60 + 30 = 90, so it matches; entry 3
        // has no confirmation at all and must stay unreported.
        String orders = order(1, "90") + "," + order(2, "100") + "," + order(3, "5");
        String audited = confirmation(91, 1, 1, "2", "60") + "," + confirmation(92, 1, 1, "1", "30") + "," + confirmation(93, 2, 1, "1", "50");
        // Entry 2 has 100 but only 50 is audited; counting the 50 from bill 8 would give 100 and
        // hide the error, so its flag proves bill 8 is skipped.
        assertEquals(List.of("SO1|1|2"), keys(TestHost.run(FILE.formatted(orders, audited, confirmation(81, 2, 1, "1", "50")))));
    }

    @Test
    void repairInTheOrderUnitIsSavedAndClearsTheError() throws Exception {
        // 2 + 3 = 5 boxes, 5 × 4 = 20 pieces, and 60 + 30 = 90 against the stored 100.
        Fixed fixed = fix(order(1, "100"), confirmation(91, 1, 1, "2", "60") + "," + confirmation(92, 1, 1, "3", "30"));
        assertTrue(fixed.result().startsWith("{\"userId\":1001,"), fixed.result());
        // The log records quantity and amount before and after: qty 0 to 5, amount 100 to 90.
        assertTrue(fixed.result().contains("before_qty:0 |after_qty:5 |before_amount:100 |after_amount:90"), fixed.result());
        assertEntry(fixed.entries().get(1L), "5", "20", "90");
        assertEquals(List.of(), fixed.errorsAfter());
    }

    /** 2 + 4 bags are 12 pieces, which are 3 boxes. */
    @Test
    void repairFromOneOtherUnitConvertsThroughTheBaseUnit() throws Exception {
        Fixed fixed = fix(order(1, "0"), confirmation(91, 1, 3, "2", "20") + "," + confirmation(92, 1, 3, "4", "40"));
        // confirmbaseqty holds the 12 pieces, and confirmqty is back in the order's box unit; the
        // amount is 20 + 40.
        assertEntry(fixed.entries().get(1L), "3", "12", "60");
        assertEquals(List.of(), fixed.errorsAfter());
    }

    /** 1 box and 2 bags are 8 pieces, which are 2 boxes. */
    @Test
    void repairFromMixedUnitsConvertsEachConfirmation() throws Exception {
        Fixed fixed = fix(order(1, "0"), confirmation(91, 1, 1, "1", "10") + "," + confirmation(92, 1, 3, "2", "20"));
        // 1 × 4 + 2 × 2 = 8 pieces, 8 / 4 = 2 boxes, and 10 + 20 = 30.
        assertEntry(fixed.entries().get(1L), "2", "8", "30");
        assertEquals(List.of(), fixed.errorsAfter());
    }

    @Test
    void missingConversionEndsInTheErrorTextAndSavesNothing() throws Exception {
        // Unit 7 has no bd_multimeasureunit row for material 10, so converting to base unit 2
        // fails.
        Fixed fixed = fix(order(1, "0"), confirmation(91, 1, 7, "1", "10"));
        // The result is the exception text, which says material 10 has no conversion from unit 7
        // to unit 2.
        assertTrue(fixed.result().startsWith("kd.bos.exception.KDBizException: 物料10没有从计量单位7到2的换算关系。"), fixed.result());
        // Nothing is saved, so the entry keeps all three zeros.
        assertEntry(fixed.entries().get(1L), "0", "0", "0");
        // The stored 0 still differs from the audited 10, so the entry is reported again.
        assertEquals(List.of("SO1|1|1"), keys(fixed.errorsAfter()));
    }
}
