package kd.mpscmm.msbd.datamanage.business.function.algoxcallback;

import kd.bos.algox.JobCallback;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Called when the AlgoX inspection job of a log entry ends; it records the outcome in the log.
 */
public class InspectSuccessCallBack implements JobCallback {
    private static final Log logger = LogFactory.getLog(InspectSuccessCallBack.class);
    private final Long logEntryId;

    public InspectSuccessCallBack(Long logEntryId) {
        this.logEntryId = logEntryId;
    }

    @Override
    public void onSuccess() {
        logger.info("巡检日志分录{}的AlgoX巡检执行完成。", logEntryId);
    }

    @Override
    public void onFailed(Throwable cause) {
        logger.error("巡检日志分录{}的AlgoX巡检执行失败：{}", logEntryId, cause);
    }
}
