/*
 * Runs plug-in inspection units through TestHost on JSON files that pluginFile builds and compares
 * the errors by their keys. As the expectations show, a key reads bill number | bill id | row key,
 * and the row key is the bill id for a bill-level error. The cases cover the exchange-rate
 * plug-ins of three modules, then the accuracy, empty-value, relevance and VMI settlement
 * plug-ins. The bills are built from text templates, so each case can set a field to JSON null.
 */
package kd.mpscmm.msbd.datamanage;

import static kd.mpscmm.msbd.datamanage.TestHost.keys;
import static kd.mpscmm.msbd.datamanage.TestHost.pluginFile;
import static kd.mpscmm.msbd.datamanage.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.entity.operate.result.OperateErrorInfo;

class InspectPluginsTest {
    /**
     * Package prefix shared by the pm plug-ins named below.
     */
    private static final String PM = "kd.mpscmm.msbd.datamanage.inspect.pm.";

    /**
     * currency, settle and rate go in as raw JSON, so callers pass "null" or "{\"id\": 1}"; entry
     * is the text of one entry row.
     */
    private static String rateBill(int id, String currency, String settle, String rate, String entry) {
        return """
                {"id": %d, "billno": "B%d", "currency": %s, "settlecurrency": %s, "exchangerate": %s, "billentry": [%s]}"""
                .formatted(id, id, currency, settle, rate, entry);
    }

    /** An entry with tax 13 and total 113 in the bill's currency. */
    private static String rateEntry(int id, String amount, String curamount, String curtaxamount, String curtotal) {
        // Only the amount, the local figures and the local tax vary; amountandtax stays 113
        // against taxamount 13.
        return """
                {"id": %d, "seq": 1, "amount": %s, "curamount": %s, "taxamount": 13, "curtaxamount": %s,
                 "amountandtax": 113, "curamountandtax": %s}""".formatted(id, amount, curamount, curtaxamount, curtotal);
    }

    /**
     * Each row names a plug-in and the entity its bills are stored under.
     */
    @ParameterizedTest
    @CsvSource({"kd.mpscmm.msbd.datamanage.inspect.conm.ContractOrderExchangeRatePlugin, conm_purcontract",
            PM + "purorder.PurOrderExchangeRatePlugin, pm_purorderbill",
            "kd.mpscmm.msbd.datamanage.inspect.sm.SalOrderExchangeRatePlugin, sm_salorder"})
    void exchangeRateJobFlagsLocalAmountsOffTheRate(String plugin, String entity) throws Exception {
        // Bill 1 at rate 1.0000 has local figures equal to its own. Bill 2 at rate 1 has curamount
        // 90 against 100 and a local total of 112 against 113, while its tax of 13 matches, so
        // only entry 21 fails, twice.
        String bills = rateBill(1, "{\"id\": 1}", "{\"id\": 1}", "1.0000", rateEntry(11, "100", "100.00", "13", "113")) + ","
                + rateBill(2, "{\"id\": 1}", "{\"id\": 1}", "1", rateEntry(21, "100", "90", "13", "112"));
        List<OperateErrorInfo> errors = run(pluginFile(plugin, entity, bills));
        // Order matters: the amount check is reported before the total check.
        assertEquals(List.of("B2|2|21", "B2|2|21"), keys(errors));
        assertTrue(errors.get(0).getMessage().contains("金额到金额本位币"));
        assertTrue(errors.get(1).getMessage().contains("价税合计到价税合计本位币"));
    }

    /**
     * Rate 7 or none: one bill-level error, no entry checks; a null amount ends the row, a null local amount
     * is flagged; another settlement currency or none is skipped, also where no bill has the currency.
     */
    @ParameterizedTest
    @CsvSource({"kd.mpscmm.msbd.datamanage.inspect.conm.ContractOrderExchangeRatePlugin",
            PM + "purorder.PurOrderExchangeRatePlugin", "kd.mpscmm.msbd.datamanage.inspect.sm.SalOrderExchangeRatePlugin"})
    void exchangeRateRules(String plugin) throws Exception {
        String one = "{\"id\": 1}";
        // Bill 1's rate 7 and bill 5's missing rate each give one bill-level error. Bill 2's null
        // amount ends its row despite curamount 90. Bill 3's settlement currency 2 differs from
        // currency 1, and bill 4 has neither currency, so both are skipped. Bill 6's null
        // curamount is flagged.
        String bills = rateBill(1, one, one, "7", rateEntry(11, "100", "90", "14", "100")) + ","
                + rateBill(2, one, one, "1", rateEntry(21, "null", "90", "14", "100")) + ","
                + rateBill(3, one, "{\"id\": 2}", "7", rateEntry(31, "100", "90", "14", "100")) + ","
                + rateBill(4, "null", "null", "7", rateEntry(41, "100", "90", "14", "100")) + ","
                + rateBill(5, one, one, "null", rateEntry(51, "100", "90", "14", "100")) + ","
                + rateBill(6, one, one, "1", rateEntry(61, "100", "null", "13", "113"));
        // All three plug-ins read the bills under pm_purorderbill here, whatever their module.
        List<OperateErrorInfo> errors = run(pluginFile(plugin, "pm_purorderbill", bills));
        assertEquals(List.of("B1|1|1", "B5|5|5", "B6|6|61"), keys(errors));
        assertTrue(errors.get(1).getMessage().contains("汇率数据异常"));
        assertTrue(errors.get(2).getMessage().contains("金额到金额本位币"));
        String entry = rateEntry(71, "100", "90", "14", "100");
        // The entry's figures are off at rate 1, yet a null currency or a null settlement currency
        // yields no error at all.
        assertEquals(List.of(), run(pluginFile(plugin, "pm_purorderbill", rateBill(7, "null", one, "1", entry))));
        assertEquals(List.of(), run(pluginFile(plugin, "pm_purorderbill", rateBill(7, one, "null", "1", entry))));
    }

    /** Each figure is flagged at exactly twice its base, and not just below it. */
    @Test
    void accuracyJobFlagsFiguresAtTwiceTheirBase() throws Exception {
        // Bill A sits just below twice each base (1999.99 against 1000, 19.99 per unit over qty
        // 10, 999.99 against 500). Bill B sits exactly at twice (2000, 20, 1000), so only B fails:
        // once on the header and twice on entry 21.
        String bills = """
                {"id": 1, "billno": "A", "totalallamount": 1000, "paidallamount": 1999.99, "billentry": [
                  {"id": 11, "seq": 1, "qty": 10, "payablepriceqty": 19.99, "amountandtax": 500, "payableamount": 999.99}]},
                {"id": 2, "billno": "B", "totalallamount": 1000, "paidallamount": 2000, "billentry": [
                  {"id": 21, "seq": 3, "qty": 10, "payablepriceqty": 20, "amountandtax": 500, "payableamount": 1000}]}""";
        List<OperateErrorInfo> errors = run(pluginFile(PM + "purorder.PurOrderAccuracyPlugin", "pm_purorderbill", bills));
        assertEquals(List.of("B|2|2", "B|2|21", "B|2|21"), keys(errors));
        // The message quotes the row number from seq (3), while the error's row key is the entry
        // id 21.
        assertTrue(errors.get(1).getMessage().contains("单据“B”的行号“3”存在分录累计应付数量"));
        assertTrue(errors.get(2).getMessage().contains("行号“3”存在分录累计应付款金额"));
    }

    @Test
    void isEmptyJobFlagsEachMissingHeaderValue() throws Exception {
        String bills = """
                {"id": 1, "billno": "A", "org": {"id": 1}, "billtype": {"id": 2}, "biztype": {"id": 3}, "settlecurrency": {"id": 4},
                 "currency": {"id": 4}, "exratetable": {"id": 5}, "exratedate": "2026-12-01", "exchangerate": 1},
                {"id": 2, "billno": "B", "org": null, "billtype": null, "biztype": null, "settlecurrency": null,
                 "currency": null, "exratetable": null, "exratedate": null, "exchangerate": null}""";
        List<OperateErrorInfo> errors = run(pluginFile(PM + "purorder.PurOrderIsEmptyPlugin", "pm_purorderbill", bills));
        // Bill B leaves eight header fields null and each gives its own error; bill A, with all
        // eight set, gives none.
        assertEquals(8, errors.size());
        assertTrue(keys(errors).stream().allMatch("B|2|2"::equals));
        assertTrue(errors.get(7).getMessage().endsWith("汇率为空"));
    }

    @Test
    void relevanceJobFlagsSettlementCurrencyWithoutCurrency() throws Exception {
        // Only a settlement currency without a currency is flagged; both set (A) or both missing
        // (C) pass.
        String bills = """
                {"id": 1, "billno": "A", "settlecurrency": {"id": 4}, "currency": {"id": 4}},
                {"id": 2, "billno": "B", "settlecurrency": {"id": 4}, "currency": null},
                {"id": 3, "billno": "C", "settlecurrency": null, "currency": null}""";
        List<OperateErrorInfo> errors = run(pluginFile(PM + "purorder.PurOrderRelevancePlugin", "pm_purorderbill", bills));
        assertEquals(List.of("B|2|2"), keys(errors));
    }

    /** One error a bill, on its first unsettled entry, however many it has. */
    @Test
    void vmiJobFlagsBillsWithUnsettledEntries() throws Exception {
        // Bill A has only "C" entries and is not reported. Bill B is reported once, on entry 22,
        // the first entry whose status is not "C".
        String bills = """
                {"id": 1, "billno": "A", "billentry": [{"id": 11, "settlestatus": "C"}, {"id": 12, "settlestatus": "C"}]},
                {"id": 2, "billno": "B", "billentry": [{"id": 21, "settlestatus": "C"}, {"id": 22, "settlestatus": "B"},
                                                       {"id": 23, "settlestatus": null}]}""";
        List<OperateErrorInfo> errors = run(pluginFile(PM + "vmi.VMIUnSettleInspectPlugin", "pm_vmitransferbill", bills));
        assertEquals(List.of("B|2|22"), keys(errors));
    }
}
