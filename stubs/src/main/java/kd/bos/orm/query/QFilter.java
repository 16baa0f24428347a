/*
 * Stand-in for the host platform's query filter: conditions (property path, compare operator,
 * value) joined by and, evaluated by the in-memory store. A path through an entry collection
 * matches when any line matches; a reference compared with numbers compares its id.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[] {property, cp, value});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public boolean test(DynamicObject row) {
        for (Object[] condition : conditions) {
            if (!matches(row, (String) condition[0], (String) condition[1], condition[2])) {
                return false;
            }
        }
        return true;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        return Arrays.stream(filters).allMatch(filter -> filter.test(row));
    }

    private static boolean matches(DynamicObject row, String path, String cp, Object expected) {
        if (row.containsProperty(path)) {
            return compare(row.get(path), cp, expected);
        }
        int dot = path.indexOf('.');
        String head = dot > 0 ? path.substring(0, dot) : path;
        Object value = row.get(head);
        if (dot > 0 && value instanceof DynamicObjectCollection) {
            String rest = path.substring(dot + 1);
            return ((DynamicObjectCollection) value).stream().anyMatch(line -> matches(line, rest, cp, expected));
        }
        if (dot > 0 && value instanceof DynamicObject) {
            return matches((DynamicObject) value, path.substring(dot + 1), cp, expected);
        }
        return compare(dot > 0 ? row.get(path) : value, cp, expected);
    }

    private static boolean compare(Object actual, String cp, Object expected) {
        switch (cp) {
            case "in":
                return values(expected).stream().anyMatch(one -> compareTo(actual, one) == 0);
            case "not in":
                return values(expected).stream().noneMatch(one -> compareTo(actual, one) == 0);
            case "=":
                return compareTo(actual, expected) == 0;
            case "!=":
                return compareTo(actual, expected) != 0;
            case ">":
                return comparable(actual, expected) && compareTo(actual, expected) > 0;
            case ">=":
                return comparable(actual, expected) && compareTo(actual, expected) >= 0;
            case "<":
                return comparable(actual, expected) && compareTo(actual, expected) < 0;
            case "<=":
                return comparable(actual, expected) && compareTo(actual, expected) <= 0;
            default:
                // This stub accepts only in, not in, =, !=, >, >=, < and <= and throws for any
                // other operator; the platform's query filter also offers operators such as like,
                // is null and is not null, so a filter built with those fails here.
                throw new IllegalArgumentException("compare operator not supported: " + cp);
        }
    }

    private static Collection<?> values(Object expected) {
        if (expected instanceof Collection) {
            return (Collection<?>) expected;
        }
        if (expected instanceof Object[]) {
            return Arrays.asList((Object[]) expected);
        }
        return List.of(expected);
    }

    private static boolean comparable(Object actual, Object expected) {
        return actual != null && expected != null;
    }

    /** 0 when equal; numbers by value, dates by time, booleans against true/false/"1"/"0", else strings. */
    private static int compareTo(Object actual, Object expected) {
        if (actual instanceof DynamicObject && !(expected instanceof DynamicObject)) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        if (expected instanceof DynamicObject) {
            expected = ((DynamicObject) expected).getPkValue();
        }
        if (actual == null || expected == null) {
            return actual == expected ? 0 : 1;
        }
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return truth(actual) == truth(expected) ? 0 : 1;
        }
        if (actual instanceof Date || expected instanceof Date) {
            return Long.compare(time(actual), time(expected));
        }
        if (actual instanceof Number || expected instanceof Number) {
            BigDecimal left = number(actual);
            BigDecimal right = number(expected);
            return left == null || right == null ? 1 : left.compareTo(right);
        }
        return actual.toString().compareTo(expected.toString());
    }

    private static boolean truth(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equals(value.toString());
    }

    private static long time(Object value) {
        DynamicObject holder = new DynamicObject("date");
        holder.set("value", value);
        return holder.getDate("value").getTime();
    }

    private static BigDecimal number(Object value) {
        try {
            return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
