package kd.mpscmm.msbd.datamanage.business;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

/**
 * Base of an inspection plug-in. The host asks onPreparePropertys for the field keys to load,
 * hands the plug-in's own option object to beginInspectOperation, then passes the data to both
 * exeInspectUnitExtPlugin hooks; fixedBizData repairs the bills an inspection flagged.
 */
public abstract class AbstractDmfPlugin {
    /** Formats the times written to the log. */
    public static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final InspectOptionInfo inspectOptionInfo = new InspectOptionInfo();

    public InspectOptionInfo getInspectOptionInfo() {
        return inspectOptionInfo;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void beginInspectOperation(InspectOptionInfo inspectOptionInfo) {
    }

    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet dataSet) {
        return new ArrayList<>();
    }

    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DynamicObject[] bizData) {
        return new ArrayList<>();
    }

    /** Repairs the given bills and returns what was done; null when there is nothing to fix. */
    public String fixedBizData(DynamicObject[] bizData) {
        return null;
    }

    protected OperateErrorInfo getExpMsg(String className, String msg, Object billId, Object entryId, String billNo) {
        OperateErrorInfo errorInfo = new OperateErrorInfo(className, ErrorLevel.Error, billId, entryId);
        errorInfo.setMessage(msg);
        errorInfo.setTitle(billNo);
        return errorInfo;
    }
}
