/*
 * Checks the exchange-rate arithmetic on sales order entries whose settlement currency equals the
 * local currency. For such bills the rate must be exactly 1, and each entry's amount, tax and
 * amount-with-tax times the rate must equal the local-currency values. Any other rate raises a
 * bill-level error instead. Bills with a different settlement currency are not checked at all.
 */
package kd.mpscmm.msbd.datamanage.inspect.sm;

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

/**
 *销售订单 - 汇率插件
 */
public class SalOrderExchangeRatePlugin extends AbstractDmfPlugin {
    public static final Log logger = LogFactory.getLog(SalOrderExchangeRatePlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //表头;本位币,结算币别,汇率
        //分录;金额(原币),金额(本位币),税额(原币),税额(本位币),价税合计(原币),价税合计(本位币)
        Collections.addAll(e.getFieldKeys(), "id", "billno","currency","settlecurrency","exchangerate", "billentry.id","billentry.seq", "billentry.amount", "billentry.curamount", "billentry.taxamount", "billentry.curtaxamount","billentry.amountandtax", "billentry.curamountandtax");
    }

    @Override
    public void beginInspectOperation(InspectOptionInfo inspectOptionInfo) {
        if (inspectOptionInfo != null) {
            inspectOptionInfo.setBillEntrySympol("billentry");
            inspectOptionInfo.setBizDataType(1);
        }
    }

    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet dataSet) {
        //定义集合
        List<OperateErrorInfo> errorInfo = new ArrayList<>();
        // Each row is one entry; the three checks add their errors independently, so one entry can
        // produce up to three errors.
        for (Row row : dataSet) {
            String billNo = row.getString("billno");
            Long currency = row.getLong("currency");//本位币
            Long settleCurrency = row.getLong("settlecurrency");//结算币别
            // A zero or empty local currency id skips the row entirely, as does an empty settlement currency.
            if (currency != null && currency != 0 && currency.equals(settleCurrency))//同一种货币下
            {
                BigDecimal exchangeRate = row.getBigDecimal("exchangerate");//汇率
                // Together the two comparisons require a rate of exactly 1; compareTo ignores
                // scale, so 1.000000 passes. Any other value, including 0 or none, takes the else branch.
                if (exchangeRate != null && BigDecimal.ZERO.compareTo(exchangeRate) !=0 && BigDecimal.ONE.compareTo(exchangeRate) == 0)//同一种货币下，汇率不为0且须为1
                {
                    //验证金额(原币) = 金额(本位币)
                    BigDecimal amount = row.getBigDecimal("billentry.amount");//金额(原币)
                    if(amount==null)
                    {
                        // A null original value ends the checks for this row, so the tax and
                        // amount-with-tax checks below are skipped as well; later nulls likewise
                        // skip the checks after them.
                        continue;//空跳过
                    }
                    BigDecimal multiplyAmount = amount.multiply(exchangeRate);//乘以汇率
                    BigDecimal curAmount = row.getBigDecimal("billentry.curamount");//金额(本位币)
                    // compareTo ignores scale, so 100.00 and 100 match, while 100.01 against 100
                    // is reported, as is an empty local value.
                    if (curAmount == null || multiplyAmount.compareTo(curAmount) != 0) {
                        String msg = String.format(ResManager.loadKDString("单据编号：%1$s,单据体行号：%2$s金额到金额本位币存在汇率异常。", "PurOrderExchangeRatePlugin_2", "mpscmm-msbd-datamanage", new Object[0]),
                                billNo, row.get("billentry.seq"));
                        errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("billentry.id"), billNo));
                    }
                    //验证税额(原币) = 税额(本位币)
                    BigDecimal taxAmount = row.getBigDecimal("billentry.taxamount");//税额(原币)
                    if(taxAmount==null)
                    {
                        continue;//空跳过
                    }
                    BigDecimal multiplyTaxAmount = taxAmount.multiply(exchangeRate);//乘以汇率
                    BigDecimal curTaxAmount = row.getBigDecimal("billentry.curtaxamount");//税额(本位币)
                    if (curTaxAmount == null || multiplyTaxAmount.compareTo(curTaxAmount) != 0) {
                        String msg = String.format(ResManager.loadKDString("单据编号：%1$s,单据体行号：%2$s税额到税额本位币存在汇率异常。", "PurOrderExchangeRatePlugin_3", "mpscmm-msbd-datamanage", new Object[0]),
                                billNo, row.get("billentry.seq"));
                        errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("billentry.id"), billNo));
                    }
                    //验证价税合计(原币) = 价税合计(本位币)
                    BigDecimal amountAndTax = row.getBigDecimal("billentry.amountandtax");//价税合计(原币)
                    if(amountAndTax==null)
                    {
                        continue;//空跳过
                    }
                    BigDecimal multiplyAmountAndTax = amountAndTax.multiply(exchangeRate);//乘以汇率
                    BigDecimal curAmountAndTax = row.getBigDecimal("billentry.curamountandtax");//价税合计(本位币)
                    if (curAmountAndTax == null || multiplyAmountAndTax.compareTo(curAmountAndTax) != 0) {
                        String msg = String.format(ResManager.loadKDString("单据编号：%1$s,单据体行号：%2$s价税合计到价税合计本位币存在汇率异常。", "PurOrderExchangeRatePlugin_4", "mpscmm-msbd-datamanage", new Object[0]),
                                billNo, row.get("billentry.seq"));
                        errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("billentry.id"), billNo));
                    }
                }
                else {
                    String msg = String.format(ResManager.loadKDString("单据（编号：%1$s）存在如下问题：%2$s", "PurOrderExchangeRatePlugin_0", "mpscmm-msbd-datamanage", new Object[0]),
                            billNo, ResManager.loadKDString("汇率数据异常。", "PurOrderExchangeRatePlugin_1", "mpscmm-msbd-datamanage", new Object[0]));
                    // The bill id is also passed as the entry id. This runs for every row of the
                    // bill, so a bill with three entries gets three identical errors.
                    errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("id"), billNo));
                }
            }
        }
        return errorInfo;
    }
}
