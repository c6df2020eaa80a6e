/* Stand-in for the platform (stubs/): counts stored records. */
package kd.bos.orm;

import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entity, QFilter[] filters) {
        return DataStore.find(entity, filters).size();
    }
}
