/*
 * Checks contract bills for exchange-rate anomalies. onPreparePropertys supplies the header and
 * billentry fields, beginInspectOperation points the inspection at the billentry entry, and
 * exeInspectUnitExtPlugin walks the rows, returning one OperateErrorInfo per anomaly. For bills in
 * their settlement currency, the rate must be exactly one and each local-currency amount must
 * equal the entry amount times the rate. It reuses the purchase order check's message resource
 * keys, so both report the same texts.
 */
package kd.mpscmm.msbd.datamanage.inspect.conm;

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

public class ContractOrderExchangeRatePlugin extends AbstractDmfPlugin {
    public static final Log logger = LogFactory.getLog(ContractOrderExchangeRatePlugin.class);

    /**
     * Supplies the fields exeInspectUnitExtPlugin reads by name: header keys plus
     * billentry.-prefixed entry keys, so each row carries both.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        Collections.addAll(fieldKeys, "id", "billno", "currency", "settlecurrency", "exchangerate", "billentry.id", "billentry.seq", "billentry.amount", "billentry.curamount", "billentry.taxamount", "billentry.curtaxamount", "billentry.amountandtax", "billentry.curamountandtax");
    }

    /**
     * Null option info is ignored; otherwise the inspection targets the billentry entry with
     * business data type 1, matching the entry keys prepared above.
     */
    public void beginInspectOperation(InspectOptionInfo inspectOptionInfo) {
        if (inspectOptionInfo != null) {
            inspectOptionInfo.setBillEntrySympol("billentry");
            inspectOptionInfo.setBizDataType(1);
        }

    }

    /**
     * Each row pairs a bill's header fields with one entry's fields, so the header rate check
     * repeats for every entry row of a bill. An empty result means no anomaly was found.
     */
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet args) {
        List<OperateErrorInfo> errorInfo = new ArrayList<>();
        for (Row row : args) {
            String billNo = row.getString("billno");
            Long currencyId = row.getLong("currency");
            Long settlecurrency = row.getLong("settlecurrency");
            Long id = row.getLong("id");
            // only bills whose settlement currency equals the currency are checked
            if (currencyId == null || currencyId == 0L || !currencyId.equals(settlecurrency)) {
                // A zero or empty currency id is treated as unset and the row is skipped as well.
                continue;
            }

            BigDecimal exchangerate = row.getBigDecimal("exchangerate");
            // Only a present, nonzero rate numerically equal to one enters the entry checks; compareTo
            // ignores scale, so 1.0000 passes. With rate 1, amount 250.50 gives 250.5000, which
            // matches a curamount of 250.5.
            if (exchangerate != null && BigDecimal.ZERO.compareTo(exchangerate) != 0 && BigDecimal.ONE.compareTo(exchangerate) == 0) {
                BigDecimal amount = row.getBigDecimal("billentry.amount");
                if (amount == null) {
                    // A null entry amount ends the row here, so the tax and total checks are
                    // skipped too; the later null checks behave the same way.
                    continue;
                }
                BigDecimal amountMultiply = amount.multiply(exchangerate);
                BigDecimal curamount = row.getBigDecimal("billentry.curamount");
                if (curamount == null || amountMultiply.compareTo(curamount) != 0) {
                    String msg = String.format(ResManager.loadKDString("单据编号：%1$s,单据体行号：%2$s金额到金额本位币存在汇率异常。", "PurOrderExchangeRatePlugin_2", "mpscmm-msbd-datamanage", new Object[0]), billNo, row.get("billentry.seq"));
                    // The error carries the bill id and the entry id so the failing entry line can
                    // be located.
                    errorInfo.add(this.getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("billentry.id"), billNo));
                }

                BigDecimal taxamount = row.getBigDecimal("billentry.taxamount");
                if (taxamount == null) {
                    continue;
                }
                amountMultiply = taxamount.multiply(exchangerate);
                BigDecimal curtaxamount = row.getBigDecimal("billentry.curtaxamount");
                if (curtaxamount == null || amountMultiply.compareTo(curtaxamount) != 0) {
                    String msg = String.format(ResManager.loadKDString("单据编号：%1$s,单据体行号：%2$s税额到税额本位币存在汇率异常。", "PurOrderExchangeRatePlugin_3", "mpscmm-msbd-datamanage", new Object[0]), billNo, row.get("billentry.seq"));
                    errorInfo.add(this.getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("billentry.id"), billNo));
                }

                BigDecimal amountandtax = row.getBigDecimal("billentry.amountandtax");
                if (amountandtax == null) {
                    continue;
                }
                amountMultiply = amountandtax.multiply(exchangerate);
                BigDecimal curamountandtax = row.getBigDecimal("billentry.curamountandtax");
                if (curamountandtax == null || amountMultiply.compareTo(curamountandtax) != 0) {
                    String msg = String.format(ResManager.loadKDString("单据编号：%1$s,单据体行号：%2$s价税合计到价税合计本位币存在汇率异常。", "PurOrderExchangeRatePlugin_4", "mpscmm-msbd-datamanage", new Object[0]), billNo, row.get("billentry.seq"));
                    errorInfo.add(this.getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("billentry.id"), billNo));
                }
            } else {
                // Any other rate, including zero or none, yields a bill-level error whose entry id
                // argument is the bill id itself, and no entry comparisons are made for that row.
                String msg = String.format(ResManager.loadKDString("单据（编号：%1$s）存在如下问题：%2$s", "PurOrderExchangeRatePlugin_0", "mpscmm-msbd-datamanage", new Object[0]), billNo, ResManager.loadKDString("汇率数据异常。", "PurOrderExchangeRatePlugin_1", "mpscmm-msbd-datamanage", new Object[0]));
                errorInfo.add(this.getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), id, billNo));
            }
        }
        return errorInfo;
    }
}
