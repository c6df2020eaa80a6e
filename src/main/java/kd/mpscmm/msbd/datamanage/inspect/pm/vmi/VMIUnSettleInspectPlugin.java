/*
 * Flags ownership-transfer bills that have any entry whose settle status is not "C". The framework
 * first asks onPreparePropertys for the fields to load and beginInspectOperation to set up
 * entry-level data under "billentry". It then passes the loaded rows to exeInspectUnitExtPlugin,
 * which returns at most one error per bill.
 */
package kd.mpscmm.msbd.datamanage.inspect.pm.vmi;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
 * 巡检物权转移单：分录结算状态不是C（结算成功）的单据记为异常，每张单据只记一次
 */
public class VMIUnSettleInspectPlugin extends AbstractDmfPlugin {

    public static final Log logger = LogFactory.getLog(VMIUnSettleInspectPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each row carries both bill and entry fields, so a bill with several entries appears as
        // several rows.
        Collections.addAll(e.getFieldKeys(), "id", "billno", "billentry.id", "billentry.settlestatus");
    }

    @Override
    public void beginInspectOperation(InspectOptionInfo inspectOptionInfo) {
        if (inspectOptionInfo != null) {
            inspectOptionInfo.setBizDataType(2);
            inspectOptionInfo.setBillEntrySympol("billentry");
        }
    }

    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet dataSet) {
        logger.info("VMIUnSettleInspectPlugin:插件巡检执行开始时间：{}", FORMATTER.format(LocalDateTime.now()));
        // 定义集合
        List<OperateErrorInfo> errorInfos = new ArrayList<>();
        Set<Long> billIds = new HashSet<>(256);
        // 开始验证
        for (Row row : dataSet) {
            String settleStatus = row.getString("billentry.settlestatus");
            Long billId = row.getLong("id");
            // A null status also counts as not settled. The set's add returns false for a bill
            // that was already reported, so a bill with three unsettled entries still gives one
            // error, tied to the first such entry met.
            if (!"C".equals(settleStatus) && billIds.add(billId)) {
                errorInfos.add(getExpMsg(getClass().getName(),
                        ResManager.loadKDString("物权转移单未结算成功，请到“VMI采购结算>VMI结算记录”中查看原因。",
                                "VMIUnSettleInspectPlugin_1",
                                "mpscmm-msbd-datamanage"), billId,
                        row.getLong("billentry.id"),
                        row.getString("billno")));
            }
        }
        logger.info("VMIUnSettleInspectPlugin:本批次巡检执行结束时间：{},数据异常的数量是{}", FORMATTER.format(LocalDateTime.now()),
                errorInfos.size());
        return errorInfos;
    }
}
