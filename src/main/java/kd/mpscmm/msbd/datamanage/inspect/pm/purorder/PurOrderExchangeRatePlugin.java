/*
 * Checks purchase orders for exchange-rate anomalies when the order currency equals the settlement
 * currency. onPreparePropertys supplies the header currency and rate fields plus billentry amounts
 * in original and local currency. beginInspectOperation targets the billentry entry.
 * exeInspectUnitExtPlugin compares each local amount with the original amount times the rate,
 * returning one OperateErrorInfo per mismatch. A bad rate stops all entry comparisons for that
 * row.
 */
package kd.mpscmm.msbd.datamanage.inspect.pm.purorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

public class PurOrderExchangeRatePlugin extends AbstractDmfPlugin {

    public static final Log logger = LogFactory.getLog(PurOrderExchangeRatePlugin.class);

    /**
     * Supplies the keys exeInspectUnitExtPlugin reads by name; the billentry.-prefixed keys bring
     * one entry's values into each row alongside the header.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        Collections.addAll(fieldKeys, "id","billno","currency", "settlecurrency", "exchangerate", "billentry.id","billentry.seq", "billentry.amount", "billentry.curamount", "billentry.taxamount", "billentry.curtaxamount", "billentry.amountandtax", "billentry.curamountandtax");
    }

    /**
     * Null option info is ignored; otherwise the inspection targets the billentry entry with
     * business data type 1.
     */
    @Override
    public void beginInspectOperation(InspectOptionInfo inspectOptionInfo) {
        if (inspectOptionInfo != null) {
            inspectOptionInfo.setBillEntrySympol("billentry");
            inspectOptionInfo.setBizDataType(1);
        }
    }

    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet args) {
        List<OperateErrorInfo> errorInfo = new ArrayList<>();
        for (Row row : args) {
            String billNo = row.getString("billno");
            Long currencyId = row.getLong("currency");
            Long settleCurrency = row.getLong("settlecurrency");
            // A zero or empty currency id is treated as unset and the row is skipped.
            if (currencyId == null || currencyId == 0) {
                continue;
            }
            // Rows whose settlement currency differs or is empty are not checked at all; only same-currency
            // rows are required to carry a rate of one.
            if (!currencyId.equals(settleCurrency)) {
                continue;
            }
            BigDecimal exchangerate = row.getBigDecimal("exchangerate");
            // Only a rate numerically equal to one passes, and compareTo ignores scale, so
            // 1.000000 passes. An empty rate, or a rate of 0, 0.5 or 7.1, raises a bill-level error whose entry id is
            // the bill id, and the row's entry checks are skipped.
            if (exchangerate == null || BigDecimal.ZERO.compareTo(exchangerate) == 0 || BigDecimal.ONE.compareTo(exchangerate) != 0) {
                String msg = String.format(ResManager.loadKDString("单据（编号：%1$s）存在如下问题：%2$s", "PurOrderExchangeRatePlugin_0", "mpscmm-msbd-datamanage",
                    new Object[0]), billNo, ResManager.loadKDString("汇率数据异常。", "PurOrderExchangeRatePlugin_1", "mpscmm-msbd-datamanage",
                    new Object[0]));
                errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("id"), billNo));
                continue;
            }
            BigDecimal amount = row.getBigDecimal("billentry.amount");
            // A null amount ends the row, skipping the tax and total checks as well; the later
            // null checks behave the same way.
            if (amount == null) {
                continue;
            }
            BigDecimal amountMultiply = amount.multiply(exchangerate);
            BigDecimal curamount = row.getBigDecimal("billentry.curamount");
            // With rate 1, amount 250.50 times 1.0000 is 250.500000, which compares equal to a
            // curamount of 250.5, so only a real difference in value, or an empty curamount, is flagged.
            if (curamount == null || amountMultiply.compareTo(curamount) != 0) {
                String msg = String.format(ResManager.loadKDString("单据编号：%1$s,单据体行号：%2$s金额到金额本位币存在汇率异常。", "PurOrderExchangeRatePlugin_2", "mpscmm-msbd-datamanage",
                    new Object[0]), billNo, row.get("billentry.seq"));
                // Entry errors carry the entry id so the failing line can be located.
                errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("billentry.id"), billNo));
            }

            BigDecimal taxamount = row.getBigDecimal("billentry.taxamount");
            if (taxamount == null) {
                continue;
            }
            amountMultiply = taxamount.multiply(exchangerate);
            BigDecimal curtaxamount = row.getBigDecimal("billentry.curtaxamount");
            // Each comparison reports independently, so one entry can produce up to three errors.
            if (curtaxamount == null || amountMultiply.compareTo(curtaxamount) != 0) {
                String msg = String.format(ResManager.loadKDString("单据编号：%1$s,单据体行号：%2$s税额到税额本位币存在汇率异常。", "PurOrderExchangeRatePlugin_3", "mpscmm-msbd-datamanage",
                    new Object[0]), billNo, row.get("billentry.seq"));
                errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("billentry.id"), billNo));
            }
            BigDecimal amountandtax = row.getBigDecimal("billentry.amountandtax");
            if (amountandtax == null) {
                continue;
            }
            amountMultiply = amountandtax.multiply(exchangerate);
            BigDecimal curamountandtax = row.getBigDecimal("billentry.curamountandtax");
            if (curamountandtax == null || amountMultiply.compareTo(curamountandtax) != 0) {
                String msg = String.format(ResManager.loadKDString("单据编号：%1$s,单据体行号：%2$s价税合计到价税合计本位币存在汇率异常。", "PurOrderExchangeRatePlugin_4", "mpscmm-msbd-datamanage",
                    new Object[0]), billNo, row.get("billentry.seq"));
                errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("billentry.id"), billNo));
            }
        }
        // The list is empty when no row showed an anomaly.
        return errorInfo;
    }
}
