/*
 * Checks purchase order header rows for required fields left empty and records each gap as an
 * error entry. The field keys added in onPreparePropertys are the ones exeInspectUnitExtPlugin
 * reads from each row, so any new check needs its key added there too. Each check runs on its own,
 * so a single bill can produce several errors. The total error count is logged before the list is
 * returned.
 */
package kd.mpscmm.msbd.datamanage.inspect.pm.purorder;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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
 * 采购订单排查不完整的数据
 */
public class PurOrderIsEmptyPlugin extends AbstractDmfPlugin {

    public static final Log logger = LogFactory.getLog(PurOrderIsEmptyPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every key read from a row below must be listed here so that the row carries that field.
        Collections.addAll(e.getFieldKeys(), "id","billno","org","billtype","biztype","settlecurrency","currency","exratetable","exratedate","exchangerate");
        InspectOptionInfo inspectOptionInfo = getInspectOptionInfo();
        // Sets the entry collection key on the inspect option object that the base class provides.
        inspectOptionInfo.setBillEntrySympol("billentry");
    }

    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet args) {
        List<OperateErrorInfo> errorInfo = new ArrayList<>();
        for (Row row : args) {
            String billNo=row.getString("billno");
            Long org=row.getLong("org");
            Long billType=row.getLong("billtype");
            Long bizType=row.getLong("biztype");
            // The template takes the bill number as %1$s and the problem text as %2$s, and every
            // message below fills it the same way.
            String commonMsg=ResManager.loadKDString("单据（编号：%1$s）存在如下问题：%2$s",
                    "PurOrderIsEmptyPlugin_0", "mpscmm-msbd-datamanage");
            Long id=row.getLong("id");
            // The simple class name tags each error with the inspection that raised it.
            String className=this.getClass().getSimpleName();
            // 采购组织不能为空
            if (org==null||org==0L){
                String msg=String.format(commonMsg, billNo, ResManager.loadKDString("采购组织为空。",
                        "PurOrderIsEmptyPlugin_1", "mpscmm-msbd-datamanage"));
                // The bill id fills both id arguments of getExpMsg, and the bill number goes with
                // it.
                errorInfo.add(getExpMsg(className, msg, id, id, billNo));
            }
            // 单据类型不能为空
            if (billType==null||billType==0L){
                String msg=String.format(commonMsg, billNo, ResManager.loadKDString("单据类型为空。",
                        "PurOrderIsEmptyPlugin_2", "mpscmm-msbd-datamanage"));
                errorInfo.add(getExpMsg(className, msg, id, id, billNo));
            }
            // 业务类型不能为空
            if (bizType==null||bizType==0L){
                String msg=String.format(commonMsg, billNo, ResManager.loadKDString("业务类型为空。",
                        "PurOrderIsEmptyPlugin_3", "mpscmm-msbd-datamanage"));
                errorInfo.add(getExpMsg(className, msg, id, id, billNo));
            }
            //结算币别、币别、汇率表、汇率日期、汇率必填
            Long settlecurrency=row.getLong("settlecurrency");
            Long currency=row.getLong("currency");
            Long exratetable=row.getLong("exratetable");
            // The currency checks are separate. A bill with settlecurrency 0 and currency null
            // gets two errors, one for each field.
            if (settlecurrency==null||settlecurrency==0L){
                String msg=String.format(commonMsg, billNo, ResManager.loadKDString("结算币别为空", "PurOrderIsEmptyPlugin_4", "mpscmm-msbd-datamanage"));
                errorInfo.add(getExpMsg(className, msg, id, id, billNo));
            }
            if (currency==null||currency==0L){
                String msg=String.format(commonMsg, billNo, ResManager.loadKDString("币别为空", "PurOrderIsEmptyPlugin_5", "mpscmm-msbd-datamanage"));
                errorInfo.add(getExpMsg(className, msg, id, id, billNo));
            }
            if (exratetable==null||exratetable==0L){
                String msg=String.format(commonMsg, billNo, ResManager.loadKDString("汇率表为空", "PurOrderIsEmptyPlugin_6", "mpscmm-msbd-datamanage"));
                errorInfo.add(getExpMsg(className, msg, id, id, billNo));
            }
            Date exratedate=row.getDate("exratedate");
            // The date and the rate are checked only for null. A row whose exchangerate is 0
            // raises no error here.
            if (exratedate==null){
                String msg=String.format(commonMsg, billNo, ResManager.loadKDString("汇率日期为空", "PurOrderIsEmptyPlugin_7", "mpscmm-msbd-datamanage"));
                errorInfo.add(getExpMsg(className, msg, id, id, billNo));
            }
            BigDecimal exchangerate=row.getBigDecimal("exchangerate");
            if (exchangerate==null){
                String msg=String.format(commonMsg, billNo, ResManager.loadKDString("汇率为空", "PurOrderIsEmptyPlugin_8", "mpscmm-msbd-datamanage"));
                errorInfo.add(getExpMsg(className, msg, id, id, billNo));
            }
        }
        // The logged count is the number of errors, not the number of failing bills. One bill can
        // add up to eight errors.
        logger.info("本批次巡检执行结束时间：{},数据异常的数量是{}", FORMATTER.format(LocalDateTime.now()), errorInfo.size());
        return errorInfo;
    }

}
