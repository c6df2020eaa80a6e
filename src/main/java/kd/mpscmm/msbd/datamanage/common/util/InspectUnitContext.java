package kd.mpscmm.msbd.datamanage.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ShardingUtil;

/**
 * What an inspection task gives its units: its limits (0 = not set), the shard it runs (null when
 * not sharded) and its filters; the units' record counts and log entry ids are kept by unit id.
 */
public class InspectUnitContext {
    private final long maxInspectNum;
    private final long batchMaxNum;
    private final ShardingUtil.BroadcastVO broadcast;
    private final List<QFilter> inspectPlanQFilter;
    private final Map<Long, Long> inspectUnitCountNum = new HashMap<>();
    private final Map<Long, Long> logEntryIdInspectId = new HashMap<>();

    public InspectUnitContext(long maxInspectNum, long batchMaxNum, ShardingUtil.BroadcastVO broadcast, List<QFilter> inspectPlanQFilter) {
        this.maxInspectNum = maxInspectNum;
        this.batchMaxNum = batchMaxNum;
        this.broadcast = broadcast;
        this.inspectPlanQFilter = inspectPlanQFilter;
    }

    public long getMaxInspectNum() {
        return maxInspectNum;
    }

    public long getBatchMaxNum() {
        return batchMaxNum;
    }

    public ShardingUtil.BroadcastVO getBroadcast() {
        return broadcast;
    }

    public List<QFilter> getInspectPlanQFilter() {
        return inspectPlanQFilter;
    }

    public Map<Long, Long> getInspectUnitCountNum() {
        return inspectUnitCountNum;
    }

    public Map<Long, Long> getLogEntryIdInspectId() {
        return logEntryIdInspectId;
    }
}
