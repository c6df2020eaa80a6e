/* Stand-in for the platform's database (stubs/): the records of each entity, in memory, in stored order. */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static final Map<String, List<DynamicObject>> RECORDS = new LinkedHashMap<>();
    private static final Set<String> BILLS = new HashSet<>();

    public static void clear() {
        RECORDS.clear();
        BILLS.clear();
    }

    public static void add(DynamicObject record, boolean bill) {
        RECORDS.computeIfAbsent(record.getEntityName(), k -> new ArrayList<>()).add(record);
        if (bill) {
            BILLS.add(record.getEntityName());
        }
    }

    /** Stores the record in place of the one with its key, or adds it. */
    public static void save(DynamicObject record) {
        List<DynamicObject> records = RECORDS.computeIfAbsent(record.getEntityName(), k -> new ArrayList<>());
        records.removeIf(stored -> QFilter.same(stored.getPkValue(), record.getPkValue()));
        records.add(record);
    }

    /** The stored records that match every filter, themselves and not copies. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        Stream<DynamicObject> records = RECORDS.getOrDefault(entity, new ArrayList<>()).stream();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            records = records.filter(filter::matches);
        }
        return records.collect(Collectors.toList());
    }

    /** The entity's fields and entries as its stored records hold them. */
    public static MainEntityType type(String entity) {
        // Fields come only from stored records, so an entity with no records gets a type with no
        // fields or entries, unlike platform metadata, which does not depend on data.
        List<DynamicObject> records = find(entity, null);
        Set<String> fields = new LinkedHashSet<>();
        Map<String, Set<String>> entries = new LinkedHashMap<>();
        for (DynamicObject record : records) {
            fields.addAll(record.getFieldNames());
            for (String name : record.getFieldNames()) {
                if (record.get(name) instanceof DynamicObjectCollection) {
                    Set<String> entryFields = entries.computeIfAbsent(name, k -> new LinkedHashSet<>());
                    record.getDynamicObjectCollection(name).forEach(row -> entryFields.addAll(row.getFieldNames()));
                }
            }
        }
        MainEntityType type = BILLS.contains(entity) ? new BillEntityType(entity, fields) : new MainEntityType(entity, fields);
        entries.forEach((name, entryFields) -> type.getAllEntities().put(name, new EntityType(name, entryFields)));
        return type;
    }
}
