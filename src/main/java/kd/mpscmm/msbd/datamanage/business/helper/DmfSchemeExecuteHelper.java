package kd.mpscmm.msbd.datamanage.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Helpers of the executors: batches, the stop flag of a unit and its rules.
 */
public class DmfSchemeExecuteHelper {
    /** The entity whose records are the inspection units. */
    public static final String INSPECT_UNIT_ENTITY = "msbd_inspectunit";

    /** Consecutive chunks of the list, each of the size but the last. */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        for (int from = 0; from < list.size(); from += size) {
            parts.add(list.subList(from, Math.min(from + size, list.size())));
        }
        return parts;
    }

    /** Whether the unit has been stopped, read from its stored record at each call. */
    public static boolean getMulTermination(Long inspectUnitId) {
        QFilter idFilter = new QFilter("id", "=", inspectUnitId);
        for (DynamicObject unit : BusinessDataServiceHelper.load(INSPECT_UNIT_ENTITY, "termination", new QFilter[]{idFilter}, null)) {
            return unit.getBoolean("termination");
        }
        return false;
    }

    public static ConditionValidation getConditionValidation(String validJson) {
        return SerializationUtils.fromJsonString(validJson, ConditionValidation.class);
    }
}
