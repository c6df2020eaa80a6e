/*
 * Stand-in for the platform (stubs/): a data set, its rows in memory as columns by name. A column
 * list may rename with "x as y"; where() takes a commons-jexl3 expression on the columns.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;

import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        // Each call starts afresh on the same list, so a data set here can be read many times; the
        // platform's data set can be iterated only once, which is what copy() is for there.
        return rows.stream().map(Row::new).iterator();
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows));
    }

    public DataSet select(String[] fields) {
        List<Map<String, Object>> selected = new ArrayList<>();
        for (Map<String, Object> values : rows) {
            Row row = new Row(values);
            Map<String, Object> picked = new LinkedHashMap<>();
            for (String field : fields) {
                String[] nameAndAlias = field.trim().split("\\s+as\\s+");
                picked.put(nameAndAlias[nameAndAlias.length - 1], row.get(nameAndAlias[0]));
            }
            selected.add(picked);
        }
        return new DataSet(selected);
    }

    public DataSet distinct() {
        return new DataSet(new ArrayList<>(new LinkedHashSet<>(rows)));
    }

    public DataSet where(String expression) {
        JexlExpression condition = new JexlBuilder().create().createExpression(expression);
        return new DataSet(rows.stream().filter(row -> Boolean.TRUE.equals(condition.evaluate(new MapContext(row))))
                .collect(Collectors.toList()));
    }

    public GroupBy groupBy(String[] keys) {
        return new GroupBy(keys);
    }

    /**
     * The join type is ignored and every join here is inner; the platform joins by the type it is
     * given.
     */
    public Join join(DataSet right, JoinType type) {
        return new Join(right);
    }

    @Override
    public void close() {
    }

    /** Rows grouped by the key columns, one row a group: the keys and the sums. */
    public class GroupBy {
        private final String[] keys;
        private final List<String> sums = new ArrayList<>();

        GroupBy(String[] keys) {
            this.keys = keys;
        }

        public GroupBy sum(String field) {
            sums.add(field);
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
            for (Map<String, Object> values : rows) {
                Row row = new Row(values);
                List<Object> key = Arrays.stream(keys).map(row::get).collect(Collectors.toList());
                Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                    Map<String, Object> first = new LinkedHashMap<>();
                    Arrays.stream(keys).forEach(name -> first.put(name, row.get(name)));
                    sums.forEach(name -> first.put(name, BigDecimal.ZERO));
                    return first;
                });
                for (String name : sums) {
                    BigDecimal value = row.getBigDecimal(name);
                    group.put(name, value == null ? group.get(name) : ((BigDecimal) group.get(name)).add(value));
                }
            }
            return new DataSet(new ArrayList<>(groups.values()));
        }
    }

    /** An inner join on pairs of columns; the left side's columns come first in the joined row. */
    public class Join {
        private final DataSet right;
        private final List<String[]> pairs = new ArrayList<>();
        private String[] fields;

        Join(DataSet right) {
            this.right = right;
        }

        public Join on(String leftField, String rightField) {
            pairs.add(new String[]{leftField, rightField});
            return this;
        }

        public Join select(String[] fields) {
            this.fields = fields;
            return this;
        }

        public DataSet finish() {
            List<Map<String, Object>> joined = new ArrayList<>();
            for (Map<String, Object> left : rows) {
                for (Map<String, Object> other : right.rows) {
                    if (pairs.stream().allMatch(pair -> QFilter.same(new Row(left).get(pair[0]), new Row(other).get(pair[1])))) {
                        Map<String, Object> both = new LinkedHashMap<>(other);
                        both.putAll(left);
                        joined.add(both);
                    }
                }
            }
            return new DataSet(joined).select(fields);
        }
    }
}
