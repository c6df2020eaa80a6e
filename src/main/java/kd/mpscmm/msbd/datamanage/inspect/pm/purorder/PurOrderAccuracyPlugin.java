/*
 * Flags purchase orders whose accumulated figures are out of proportion, reading the same input
 * twice. onPreparePropertys adds header totals and billentry quantities and amounts and sets the
 * entry symbol. exeInspectUnitExtPlugin first checks each distinct bill header, then each entry
 * row, collecting one OperateErrorInfo per anomaly. Every check flags a value that reaches twice
 * its base value.
 */
package kd.mpscmm.msbd.datamanage.inspect.pm.purorder;

import java.math.BigDecimal;
import java.time.LocalDateTime;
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
 *
 * @decription 采购订单精度检查
 */

public class PurOrderAccuracyPlugin extends AbstractDmfPlugin {
    public static final Log logger = LogFactory.getLog(PurOrderAccuracyPlugin.class);

    /**
     * Sets the entry symbol on getInspectOptionInfo() here, relying on that object being present
     * when fields are prepared.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        Collections.addAll(fieldKeys, "id", "billno", "totalallamount", "paidallamount", "billentry.seq", "billentry.id",
                "billentry.payablepriceqty", "billentry.qty", "billentry.payableamount", "billentry.amountandtax");
        InspectOptionInfo inspectOptionInfo = getInspectOptionInfo();
        inspectOptionInfo.setBillEntrySympol("billentry");
    }

    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet args) {
        logger.info("PurOrderAccuracyPlugin:插件巡检执行开始时间：{},执行数量是{}", FORMATTER.format(LocalDateTime.now()));
        List<OperateErrorInfo> errorInfo = new ArrayList<>();
        // args is copied for each pass so the later entry pass still has input. Distinct on the
        // header columns collapses rows repeated per entry, so each bill is checked once.
        // Try-with-resources closes the derived data set.
        try (DataSet head = args.copy().select(new String[]{"billno", "id", "totalallamount", "paidallamount"}).distinct()) {
            for (Row row : head) {
                String billNo = row.getString("billno");
                Long id = row.getLong("id");
                BigDecimal totalAllAmount = row.getBigDecimal("totalallamount");
                totalAllAmount = totalAllAmount.multiply(new BigDecimal("2"));
                BigDecimal paidAllAmount = row.getBigDecimal("paidallamount");
                // Flags when paid reaches double the total: a total of 500 doubles to 1000, so
                // paid 1000 is flagged and 999.99 is not. A zero total flags any paid amount of
                // zero or more.
                if (paidAllAmount.compareTo(totalAllAmount) >= 0) {
                    String msg = String.format(ResManager.loadKDString("单据（编号：%1$s）存在如下问题：%2$s", "PurOrderAccuracyPlugin_0", "mpscmm-msbd-datamanage",
                            new Object[0]), billNo, ResManager.loadKDString("单头累计付款金额大于等于价税合计的二倍。", "PurOrderAccuracyPlugin_1", "mpscmm-msbd-datamanage",
                            new Object[0]));
                    // Header errors pass the bill id as both the bill id and the entry id.
                    errorInfo.add(this.getExpMsg(this.getClass().getSimpleName(), msg, id, id, billNo));
                }
            }
        }

        // Second pass over a fresh copy: one row per entry, each checked on its own.
        try (DataSet entry = args.copy().select(new String[]{"id", "billno", "billentry.payablepriceqty as payablepriceqty", "billentry.qty as qty",
                "billentry.payableamount as payableamount", "billentry.amountandtax as amountandtax", "billentry.id", "billentry.seq as seq"})) {
            for (Row row : entry) {
                String billNo = row.getString("billno");
                Long id = row.getLong("id");
                Long entryId = row.getLong("billentry.id");
                BigDecimal payablepriceqty = row.getBigDecimal("payablepriceqty");
                BigDecimal qty = row.getBigDecimal("qty");
                qty = qty.multiply(new BigDecimal("2"));
                // Same doubling rule on quantities: qty 10 becomes 20, so an accumulated payable
                // quantity of 20 or more is flagged, and a zero qty flags any nonnegative payable
                // quantity.
                if (payablepriceqty.compareTo(qty) >= 0) {
                    String msg = String.format(ResManager.loadKDString("单据“%1$s”的行号“%2$s”存在分录累计应付数量大于等于数量2倍的异常。", "PurOrderAccuracyPlugin_2",
                            "mpscmm-msbd-datamanage", new Object[]{}), billNo, row.get("seq"));
                    errorInfo.add(this.getExpMsg(this.getClass().getSimpleName(), msg, id, entryId, billNo));
                }

                BigDecimal payableamount = row.getBigDecimal("payableamount");
                BigDecimal amountandtax = row.getBigDecimal("amountandtax");
                amountandtax = amountandtax.multiply(new BigDecimal("2"));
                // The amount check runs even when the quantity check has already fired, so one
                // entry can yield two errors.
                if (payableamount.compareTo(amountandtax) >= 0) {
                    String msg = String.format(ResManager.loadKDString("单据“%1$s”的行号“%2$s”存在分录累计应付款金额大于等于价税合计2倍的异常。", "PurOrderAccuracyPlugin_3",
                            "mpscmm-msbd-datamanage", new Object[]{}), billNo, row.get("seq"));
                    errorInfo.add(this.getExpMsg(this.getClass().getSimpleName(), msg, id, entryId, billNo));
                }
            }
        }

        // The logged count is the total of header and entry errors for this batch.
        logger.info("PurOrderAccuracyPlugin:本批次巡检执行结束时间：{},数据异常的数量是{}", FORMATTER.format(LocalDateTime.now()), errorInfo.size());
        return errorInfo;
    }

}
