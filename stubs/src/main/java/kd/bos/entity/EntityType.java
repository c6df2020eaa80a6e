/* Stand-in for the platform (stubs/): an entity or entry and its field names. */
package kd.bos.entity;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntityType {
    private final String name;
    private final Set<String> fields;

    public EntityType(String name, Set<String> fields) {
        this.name = name;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public IDataEntityProperty findProperty(String name) {
        return fields.contains(name) ? () -> name : null;
    }
}
