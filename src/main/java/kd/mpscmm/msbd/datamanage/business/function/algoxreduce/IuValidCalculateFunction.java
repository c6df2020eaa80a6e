/*
 * Turns each batch row (batch number and comma-joined ids) into bills loaded from the entity,
 * applies the unit's rules to them with IuValidExecutor.executeDmfUnit, and adds one output row
 * per error. The row numbers come from one counter shared by every group this instance reduces,
 * and each output row's values follow the column order of getResultRowMeta.
 */
package kd.mpscmm.msbd.datamanage.business.function.algoxreduce;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.datamanage.business.logicsexecutor.IuValidExecutor;

/**
 * The reduce step of the AlgoX inspection job: loads the bills of each batch row, applies the
 * unit's enabled rules and emits one row per failure, in the columns of the log entry insert:
 * fdetailid, fentryid, fseq, fobjid, fobjentryid, fobjtypeid, fobjdes, fbizuniquesympol.
 */
public class IuValidCalculateFunction extends GroupReduceFunction {
    private final String inspectEntity;
    private final Long logEntryId;
    private final DynamicObject inspectUnit;
    /**
     * Lives on the instance and is never reset, so fseq runs 1, 2, 3… across all groups this
     * instance reduces, not per group.
     */
    private int seq;

    public IuValidCalculateFunction(String inspectEntity, Long logEntryId, DynamicObject inspectUnit) {
        this.inspectEntity = inspectEntity;
        this.logEntryId = logEntryId;
        this.inspectUnit = inspectUnit;
    }

    @Override
    public void reduce(List<Object[]> group, List<Object[]> out) {
        for (Object[] batch : group) {
            // batch[1] is the idlist text; "3,7,9" gives the Longs 3, 7 and 9 in that order.
            Object[] ids = Arrays.stream(((String) batch[1]).split(",")).map(Long::valueOf).toArray();
            DynamicObject[] bills = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(inspectEntity));
            for (OperateErrorInfo error : new IuValidExecutor(null).executeDmfUnit(inspectEntity, inspectUnit, bills)) {
                // Clearing the sign bit of the UUID's upper 64 bits keeps every detail id
                // non-negative.
                long detailId = UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
                // The values must stay in the order of getResultRowMeta: bill id to fobjid, row
                // key to fobjentryid, message to fobjdes, title (the bill number) to
                // fbizuniquesympol.
                out.add(new Object[]{detailId, logEntryId, ++seq, error.getPkValue(), error.getRowKey(), inspectEntity,
                        error.getMessage(), error.getTitle()});
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        // fseq is IntegerType because seq is an int; the other ids are longs.
        return new RowMeta(new Field[]{new Field("fdetailid", DataType.LongType), new Field("fentryid", DataType.LongType),
                new Field("fseq", DataType.IntegerType), new Field("fobjid", DataType.LongType),
                new Field("fobjentryid", DataType.LongType), new Field("fobjtypeid", DataType.StringType),
                new Field("fobjdes", DataType.StringType), new Field("fbizuniquesympol", DataType.StringType)});
    }
}
