/*
 * Stand-in for the platform (stubs/): queries stored records. A data set has one row per record, or
 * per row of the entry whose fields are asked for; "x as y" names a column y; a reference gives its id,
 * and an empty one 0, as a database stores it, when the column holds a reference in another row.
 * Primary keys come in stored order, or ascending by the one property that orderBy names.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
        List<DynamicObject> records = new ArrayList<>(DataStore.find(entity, filters));
        if (orderBy != null) {
            records.sort(Comparator.comparing(record -> (Comparable<Object>) record.get(orderBy)));
        }
        return records.stream().map(DynamicObject::getPkValue).limit(limit).collect(Collectors.toList());
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        String[] fields = selectFields.split(",");
        List<Map<String, Object>> rows = new ArrayList<>();
        Set<String> references = new HashSet<>();
        for (DynamicObject record : DataStore.find(entity, filters)) {
            String entry = null;
            for (String field : fields) {
                String head = field.trim().split("\\.")[0];
                if (record.get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                }
            }
            // A record without entry rows still gives one row, whose entry fields are null.
            List<DynamicObject> entryRows = entry == null || record.getDynamicObjectCollection(entry).isEmpty()
                    ? Collections.singletonList(null) : record.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String field : fields) {
                    String[] pathAndName = field.trim().split("\\s+as\\s+");
                    String[] path = pathAndName[0].trim().split("\\.");
                    Object value = record;
                    int at = 0;
                    if (path[0].equals(entry)) {
                        value = entryRow;
                        at = 1;
                    }
                    for (; at < path.length && value != null; at++) {
                        value = ((DynamicObject) value).get(path[at]);
                    }
                    String name = pathAndName[pathAndName.length - 1].trim();
                    if (value instanceof DynamicObject) {
                        references.add(name);
                        value = ((DynamicObject) value).getPkValue();
                    }
                    row.put(name, value);
                }
                rows.add(row);
            }
        }
        rows.forEach(row -> row.replaceAll((name, value) -> value == null && references.contains(name) ? 0L : value));
        return new DataSet(rows);
    }
}
