/* Stand-in for the platform (stubs/): stores copies of the records in place of the stored ones. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {
    public static void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            DataStore.save(record.copy());
        }
    }
}
