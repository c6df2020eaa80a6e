/* Stand-in for the platform (stubs/): loads whole copies of stored records. */
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(Object[] ids, MainEntityType type) {
        return load(type.getName(), null, new QFilter[]{new QFilter("id", "in", Arrays.asList(ids))}, null);
    }

    /**
     * Unlike the platform, this ignores fields and orderBy: it returns whole copies in stored
     * order.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return DataStore.find(entity, filters).stream().map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }
}
