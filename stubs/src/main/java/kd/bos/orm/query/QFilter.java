/*
 * Stand-in for the platform (stubs/): a filter on one property, with "=" or "in". A property
 * "entry.field" matches a record when a row of that entry matches; a reference compares by its id.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public boolean matches(DynamicObject record) {
        int dot = property.indexOf('.');
        if (dot > 0 && record.get(property.substring(0, dot)) instanceof DynamicObjectCollection) {
            String field = property.substring(dot + 1);
            return record.getDynamicObjectCollection(property.substring(0, dot)).stream().anyMatch(row -> test(row.get(field)));
        }
        return test(record.get(property));
    }

    private boolean test(Object field) {
        Object actual = field instanceof DynamicObject ? ((DynamicObject) field).getPkValue() : field;
        if ("in".equalsIgnoreCase(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            return values.stream().anyMatch(item -> same(actual, item));
        }
        if (!"=".equals(cp)) {
            throw new UnsupportedOperationException("The stand-in filters with = and in only, not " + cp);
        }
        return same(actual, value);
    }

    /** Equal values, numbers by their value whatever their type and scale. */
    public static boolean same(Object left, Object right) {
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
        }
        return Objects.equals(left, right);
    }
}
