package kd.mpscmm.msbd.datamanage.business.logicsexecutor;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.datamanage.common.util.InspectUnitContext;

/**
 * Base of an executor that applies an inspection unit's logic to the records of its entity.
 */
public abstract class AbstractInspectUnitExecutor {
    protected InspectUnitContext inspectUnitContext;

    protected AbstractInspectUnitExecutor(InspectUnitContext inspectUnitContext) {
        this.inspectUnitContext = inspectUnitContext;
    }

    public abstract List<OperateErrorInfo> executeUnitLogic(DynamicObject inspectUnit, List<QFilter> inspectUnitQFilter);

    /** The records of the entity that match the filters, at most count of them, loaded whole. */
    protected DynamicObject[] analysisDmfDataRange(String inspectEntity, QFilter[] qFilters, int count) {
        return queryDynamicObject(QueryServiceHelper.queryPrimaryKeys(inspectEntity, qFilters, null, count), inspectEntity);
    }

    protected DynamicObject[] queryDynamicObject(List<Object> ids, String inspectEntity) {
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(inspectEntity));
    }

    protected void waitTime(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
