// Part of the host stand-in (kd.bos): the in-memory database, one table of DynamicObjects per
// entity name, loaded from and written back to a JSON data file {"entity": [ {...}, ... ]}.
// In the file a reference is {"$entity": name, "id": pk}; an array of objects is an entry.
package kd.bos.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DataStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static long nextId = 100000L;

    private DataStore() {
    }

    public static synchronized void clear() {
        TABLES.clear();
        nextId = 100000L;
    }

    public static void load(Path file) throws IOException {
        loadJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** Replaces the store's content with the data set in the given JSON text. */
    public static synchronized void loadJson(String json) {
        clear();
        JSONObject root = JSON.parseObject(json, Feature.OrderedField);
        List<Object[]> refs = new ArrayList<>();
        for (String entity : root.keySet()) {
            for (Object o : root.getJSONArray(entity)) {
                DynamicObject obj = fromJson(entity, (JSONObject) o, refs);
                Long id = obj.getPkValue() == null ? null : Values.decimal(obj.getPkValue()).longValue();
                obj.set("id", id);
                table(entity).put(id, obj);
                if (id != null) {
                    nextId = Math.max(nextId, id + 1);
                }
            }
        }
        for (Map<Long, DynamicObject> t : TABLES.values()) {
            for (DynamicObject obj : t.values()) {
                assignIds(obj);
            }
        }
        for (Object[] ref : refs) {
            DynamicObject owner = (DynamicObject) ref[0];
            JSONObject r = (JSONObject) ref[2];
            String entity = r.getString("$entity");
            Long id = r.getLong("id");
            DynamicObject target = table(entity).get(id);
            if (target == null) {
                target = new DynamicObject(new DynamicObjectType(entity));
                target.set("id", id);
            }
            owner.set((String) ref[1], target);
        }
    }

    private static DynamicObject fromJson(String type, JSONObject json, List<Object[]> refs) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(type));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONObject && ((JSONObject) v).containsKey("$entity")) {
                refs.add(new Object[]{obj, e.getKey(), v});
                continue;
            }
            obj.set(e.getKey(), fromJsonValue(e.getKey(), v, obj, refs));
        }
        return obj;
    }

    private static Object fromJsonValue(String name, Object v, DynamicObject owner, List<Object[]> refs) {
        if (v instanceof JSONObject) {
            return fromJson("", (JSONObject) v, refs);
        }
        if (v instanceof JSONArray) {
            JSONArray arr = (JSONArray) v;
            if (arr.isEmpty() || arr.get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), owner);
                for (Object o : arr) {
                    rows.add(fromJson(name, (JSONObject) o, refs));
                }
                return rows;
            }
            return new ArrayList<>(arr);
        }
        if (v instanceof String && Values.DATE.matcher((String) v).matches()) {
            return Values.date(v);
        }
        return v;
    }

    public static synchronized void write(Path file) throws IOException {
        Files.write(file, dumpJson().getBytes(StandardCharsets.UTF_8));
    }

    public static synchronized String dumpJson() {
        Map<String, Object> root = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> t : TABLES.entrySet()) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject obj : t.getValue().values()) {
                rows.add(Values.toPlain(obj, true));
            }
            root.put(t.getKey(), rows);
        }
        return JSON.toJSONString(root, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect);
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static synchronized boolean isStored(DynamicObject obj) {
        Map<Long, DynamicObject> t = TABLES.get(obj.getDataEntityType().getName());
        Object pk = obj.getPkValue();
        return t != null && pk != null && t.get(Values.decimal(pk).longValue()) == obj;
    }

    public static synchronized Set<String> propertyNames(String entity) {
        Set<String> names = new LinkedHashSet<>();
        for (DynamicObject obj : table(entity).values()) {
            names.addAll(obj.values().keySet());
        }
        return names;
    }

    public static synchronized long newId() {
        return nextId++;
    }

    /** The stored objects of an entity that every filter accepts, in store order. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            if (matches(obj, filters)) {
                found.add(obj);
            }
        }
        return found;
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        if (pk == null) {
            return null;
        }
        Map<Long, DynamicObject> t = TABLES.get(entity);
        if (t == null) {
            return null;
        }
        try {
            return t.get(Values.decimal(pk).longValue());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean matches(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A detached copy: own values and entries copied, references kept. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject obj = new DynamicObject(src.getDataEntityType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(from.getDynamicObjectType(), obj);
                for (DynamicObject row : from) {
                    rows.add(copy(row));
                }
                v = rows;
            } else if (v instanceof List) {
                v = new ArrayList<>((List<?>) v);
            }
            obj.set(e.getKey(), v);
        }
        return obj;
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || Values.decimal(pk).longValue() == 0L) {
            obj.set("id", newId());
        } else if (!(pk instanceof Long)) {
            obj.set("id", Values.decimal(pk).longValue());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    /** Saves (inserts or updates in place) the object; it gets its id as a stored object would. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        assignIds(obj);
        Long id = (Long) obj.getPkValue();
        DynamicObject stored = table(entity).get(id);
        if (stored == obj) {
            return obj;
        }
        DynamicObject data = copy(obj);
        if (stored == null) {
            table(entity).put(id, data);
        } else {
            stored.values().putAll(data.values());
        }
        return obj;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = find(entity, filters);
        for (DynamicObject obj : found) {
            table(entity).remove(Values.decimal(obj.getPkValue()).longValue());
        }
        return found.size();
    }

    public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> snap = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> t : TABLES.entrySet()) {
            Map<Long, DynamicObject> rows = new LinkedHashMap<>();
            for (Map.Entry<Long, DynamicObject> e : t.getValue().entrySet()) {
                rows.put(e.getKey(), copy(e.getValue()));
            }
            snap.put(t.getKey(), rows);
        }
        return snap;
    }

    /** Rolls the store back to a snapshot, keeping stored objects' identity where they remain. */
    public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snap) {
        Map<String, Map<Long, DynamicObject>> now = new LinkedHashMap<>(TABLES);
        TABLES.clear();
        for (Map.Entry<String, Map<Long, DynamicObject>> t : snap.entrySet()) {
            Map<Long, DynamicObject> current = now.getOrDefault(t.getKey(), Collections.emptyMap());
            Map<Long, DynamicObject> rows = table(t.getKey());
            for (Map.Entry<Long, DynamicObject> e : t.getValue().entrySet()) {
                DynamicObject live = current.get(e.getKey());
                if (live != null) {
                    live.values().clear();
                    live.values().putAll(e.getValue().values());
                    rows.put(e.getKey(), live);
                } else {
                    rows.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /** Flat rows under the selected names and aliases; a selected entry field gives a row per entry row. */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
                                                             String orderBy, int top) {
        List<String[]> fields = new ArrayList<>();
        for (String f : selectFields == null ? new String[0] : selectFields.split(",")) {
            String[] parts = f.trim().split("\\s+(?i:as)\\s+");
            if (!parts[0].isEmpty()) {
                fields.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        if (fields.isEmpty()) {
            // no field named: the host answers the rows' primary keys
            fields.add(new String[]{"id", "id"});
        }
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        for (DynamicObject obj : table(entity).values()) {
            String entry = null;
            for (String[] f : fields) {
                String head = f[0].split("\\.")[0];
                if (f[0].contains(".") && obj.get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                }
            }
            List<DynamicObject> views = new ArrayList<>();
            if (entry == null) {
                views.add(obj);
            } else {
                for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
                    DynamicObject view = new DynamicObject(obj.getDataEntityType());
                    view.values().putAll(obj.values());
                    view.set(entry, new DynamicObjectCollection(new DynamicObjectType(entry), view, Arrays.asList(row)));
                    views.add(view);
                }
            }
            for (DynamicObject view : views) {
                if (!matches(view, filters)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
                for (String[] f : fields) {
                    List<Object> vals = resolve(view, f[0]);
                    Object v = vals.isEmpty() ? null : vals.get(0);
                    row.set(f[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                result.add(row);
            }
        }
        sort(result, orderBy);
        while (top > 0 && result.size() > top) {
            result.remove(result.size() - 1);
        }
        return result;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> Values.compare(first(a, p[0]), first(b, p[0]));
            if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    private static Object first(DynamicObject obj, String path) {
        List<Object> vals = resolve(obj, path);
        return vals.isEmpty() ? null : vals.get(0);
    }

    /** Every value that a dotted path reaches, through references and entry rows. */
    public static List<Object> resolve(Object base, String path) {
        List<Object> out = new ArrayList<>();
        if (base instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) base) {
                out.addAll(resolve(row, path));
            }
            return out;
        }
        if (!(base instanceof DynamicObject)) {
            return out;
        }
        DynamicObject obj = (DynamicObject) base;
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(obj.get(path));
            return out;
        }
        Object head = obj.get(path.substring(0, dot));
        if (head == null && !obj.containsProperty(path.substring(0, dot))) {
            out.add(obj.get(path));
            return out;
        }
        return resolve(head, path.substring(dot + 1));
    }

    /** Whether a stored object of the entity holds entry rows under the property. */
    public static synchronized boolean isEntry(String entity, String property) {
        for (DynamicObject obj : table(entity).values()) {
            if (obj.values().get(property) instanceof DynamicObjectCollection) {
                return true;
            }
        }
        return false;
    }
}
