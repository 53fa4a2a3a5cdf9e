// Part of the host stand-in (kd.bos): value conversions shared by DynamicObject, QFilter and the
// store, and the plain (JSON) form of objects.
package kd.bos.stub;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class Values {
    public static final Pattern DATE = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?$");

    private Values() {
    }

    public static String string(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public static BigDecimal decimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof DynamicObject) {
            return decimal(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public static Date date(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** Compares two stored or filter values loosely, as a database would: numbers by value. */
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = date(a);
            Date db = date(b);
            return da == null || db == null ? string(a).compareTo(string(b)) : da.compareTo(db);
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return decimal(a).compareTo(decimal(b));
            } catch (NumberFormatException e) {
                return string(a).compareTo(string(b));
            }
        }
        return string(a).compareTo(string(b));
    }

    public static boolean same(Object a, Object b) {
        return compare(a, b) == 0;
    }

    /** The plain form of an object: maps, lists and scalars; references by id when refs is true. */
    public static Object toPlain(Object v, boolean refsAsId) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                list.add(toPlain(row, refsAsId));
            }
            return list;
        }
        if (v instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicObject) v).values().entrySet()) {
                Object val = e.getValue();
                if (val instanceof DynamicObject && !(val instanceof DynamicObjectCollection)) {
                    DynamicObject ref = (DynamicObject) val;
                    String entity = ref.getDataEntityType().getName();
                    if (refsAsId && (DataStore.isStored(ref) || DataStore.get(entity, ref.getPkValue()) != null)) {
                        Map<String, Object> r = new LinkedHashMap<>();
                        r.put("$entity", entity);
                        r.put("id", ref.getPkValue());
                        map.put(e.getKey(), r);
                        continue;
                    }
                }
                map.put(e.getKey(), toPlain(val, refsAsId));
            }
            return map;
        }
        if (v instanceof Date) {
            return string(v);
        }
        return v;
    }
}
