/* Stand-in for the platform (stubs/): entity metadata, drawn from the stored records. */
package kd.bos.entity;

import kd.bos.orm.DataStore;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return DataStore.type(entity);
    }
}
