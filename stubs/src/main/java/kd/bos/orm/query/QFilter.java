// Stand-in for the host platform's query filter (kd.bos), evaluated in memory: =, !=, <>, <, >,
// <=, >=, in, not in, like, is null, is not null, joined with and / or in the order written;
// dotted paths go through references and entry rows (any row may match).
package kd.bos.orm.query;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;
import kd.bos.stub.Values;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the object passes this filter and the filters joined to it. */
    public boolean test(DynamicObject obj) {
        boolean result = testSelf(obj);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(obj);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject obj) {
        List<Object> values = DataStore.resolve(obj, property);
        if (values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        for (Object v : values) {
            if (testValue(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean testValue(Object v) {
        switch (cp) {
            case "=":
                return value == null ? isEmpty(v) : Values.same(v, value);
            case "!=":
            case "<>":
                return value == null ? !isEmpty(v) : !Values.same(v, value);
            case ">":
                return v != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && Values.compare(v, value) <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                return v != null && like(Values.string(v), Values.string(value));
            case "not like":
                return v == null || !like(Values.string(v), Values.string(value));
            case "is null":
                return isEmpty(v);
            case "is not null":
                return !isEmpty(v);
            default:
                throw new IllegalArgumentException("unsupported compare: " + cp);
        }
    }

    private static boolean isEmpty(Object v) {
        return v == null || "".equals(v);
    }

    private boolean in(Object v) {
        for (Object item : items(value)) {
            if (Values.same(v, item)) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        if (value instanceof String && ((String) value).contains(",")) {
            return Arrays.asList(((String) value).split(","));
        }
        return Collections.singletonList(value);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return text.matches("(?s)" + regex);
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
