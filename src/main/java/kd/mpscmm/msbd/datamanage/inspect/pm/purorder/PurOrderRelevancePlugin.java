/*
 * Flags purchase orders whose settlement currency is filled while the currency field is empty. It
 * works on loaded bill objects rather than rows. onPreparePropertys lists the fields the check
 * reads and sets the entry key on the shared inspect options. exeInspectUnitExtPlugin then logs
 * the batch size, tests each bill and logs the error count.
 */
package kd.mpscmm.msbd.datamanage.inspect.pm.purorder;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

/**
 * 采购订单辅助数据不完整的情况
 */
public class PurOrderRelevancePlugin extends AbstractDmfPlugin {

    public static final Log logger = LogFactory.getLog(PurOrderRelevancePlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only settlecurrency and currency are checked. The id and billno fields supply the error
        // key and the message text.
        Collections.addAll(e.getFieldKeys(), "id","billno","settlecurrency","currency");
        InspectOptionInfo inspectOptionInfo = getInspectOptionInfo();
        inspectOptionInfo.setBillEntrySympol("billentry");
    }

    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DynamicObject[] args) {
        logger.info("插件巡检执行开始时间：{},执行数量是{}", FORMATTER.format(LocalDateTime.now()), args.length);
        List<OperateErrorInfo> errorInfo = new ArrayList<>();
        for (DynamicObject bill : args) {
            String billNo=bill.getString("billno");
            DynamicObject settlecurrency=bill.getDynamicObject("settlecurrency");
            DynamicObject currency=bill.getDynamicObject("currency");
            // Only this one combination is flagged. Bills with both fields empty, or with currency
            // filled and no settlecurrency, pass. For example, settlecurrency set with currency
            // null gives one error.
            if (settlecurrency!=null&&currency==null){
                String msg=String.format(ResManager.loadKDString("单据（编号：%1$s）存在如下问题：%2$s",
                        "PurOrderRelevancePlugin_0", "mpscmm-msbd-datamanage"), billNo, ResManager.loadKDString("结算币别不为空的情况下，本位币为空。",
                        "PurOrderRelevancePlugin_1", "mpscmm-msbd-datamanage"));
                // The bill's primary key value fills both id arguments of getExpMsg.
                errorInfo.add(getExpMsg(this.getClass().getSimpleName(),msg,bill.getPkValue(),bill.getPkValue(),billNo));
            }
        }
        logger.info("本批次巡检执行结束时间：{},数据异常的数量是{}", FORMATTER.format(LocalDateTime.now()), errorInfo.size());
        return errorInfo;
    }
}
