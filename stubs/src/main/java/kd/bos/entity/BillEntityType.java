/* Stand-in for the platform (stubs/): a main entity stored as a bill. */
package kd.bos.entity;

import java.util.Set;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name, Set<String> fields) {
        super(name, fields);
    }
}
