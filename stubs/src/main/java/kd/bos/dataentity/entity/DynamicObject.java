// Stand-in for the host platform's DynamicObject (kd.bos): a schemaless map of property to value.
// A reference property holds another DynamicObject; an entry is a DynamicObjectCollection,
// created on first read; "x_id" reads the pk of the reference x.
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Values;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject extends DataEntityBase implements JSONAware {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** All values, for the host stand-in's own use. */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        return null;
    }

    public Object get(int index) {
        return values.values().toArray()[index];
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        return Values.string(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.decimal(get(name));
    }

    public long getLong(String name) {
        return Values.decimal(get(name)).longValue();
    }

    public int getInt(String name) {
        return Values.decimal(get(name)).intValue();
    }

    public boolean getBoolean(String name) {
        return Values.bool(get(name));
    }

    public Date getDate(String name) {
        return Values.date(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (!(v instanceof DynamicObjectCollection)) {
            DynamicObjectCollection c = new DynamicObjectCollection(new DynamicObjectType(name), this);
            if (v instanceof Iterable) {
                for (Object o : (Iterable<?>) v) {
                    if (o instanceof DynamicObject) {
                        c.add((DynamicObject) o);
                    }
                }
            }
            values.put(name, c);
            v = c;
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toJSONString() {
        return JSON.toJSONString(Values.toPlain(this, true));
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
