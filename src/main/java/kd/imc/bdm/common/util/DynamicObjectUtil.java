/*
 * Copies values between annotated Java objects and platform DynamicObject records by reflection.
 * Each non-static field carrying BeanFieldAnnotation, found by annotatedFields on the class and
 * its superclasses, names a record property. bean2DynamicObject writes fields to a record, turning
 * collections into entry rows and base-entity values into referenced records. dynamicObject2Bean
 * and dynamicObjectCollection2List read values back, with convert adapting each value to the field
 * type. The copy and long-value helpers work on records alone.
 */
package kd.imc.bdm.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 接口对象（带 {@link BeanFieldAnnotation} 的字段）与单据 DynamicObject 之间的转换
 */
public class DynamicObjectUtil {

    /**
     * 把对象上带注解的字段写到单据上：列表字段写成分录（每个元素一行），空值不写。返回该单据。
     */
    public static DynamicObject bean2DynamicObject(Object bean, DynamicObject obj) {
        if (bean == null || obj == null) {
            // With nothing to copy, the record is returned as passed, which may be null.
            return obj;
        }
        for (Field field : annotatedFields(bean.getClass())) {
            String name = field.getAnnotation(BeanFieldAnnotation.class).dynamicFiled();
            Object value;
            try {
                value = field.get(bean);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // Null fields are skipped, so the record keeps whatever value it already had for them.
            if (value == null) {
                continue;
            }
            if (value instanceof Collection) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                // The entry is cleared before rows are added, so an empty list leaves the entry
                // empty and repeated calls do not pile up rows.
                rows.clear();
                for (Object element : (Collection<?>) value) {
                    // Each element fills a new row recursively. A null element still adds a blank
                    // row, because the recursive call returns the row untouched.
                    bean2DynamicObject(element, rows.addNew());
                }
            } else if (!field.getAnnotation(BeanFieldAnnotation.class).baseEntity().isEmpty()) {
                String entity = field.getAnnotation(BeanFieldAnnotation.class).baseEntity();
                // The field value is used as the primary key of the base entity named in the
                // annotation.
                DynamicObject ref = BusinessDataServiceHelper.loadSingle(value, entity);
                if (ref == null) {
                    // When no such record exists, an unsaved record of that entity type carrying
                    // just the id is set instead, so the key is kept.
                    ref = new DynamicObject(new DynamicObjectType(entity));
                    ref.set("id", value);
                }
                obj.set(name, ref);
            } else {
                obj.set(name, value);
            }
        }
        return obj;
    }

    /**
     * 按对象上带注解的字段从单据取值生成对象：列表字段取分录，基础资料字段取其主键。
     */
    public static <T> T dynamicObject2Bean(Class<T> clazz, DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        T bean;
        try {
            // The target class needs an accessible no-argument constructor; otherwise an
            // IllegalStateException wraps the reflection error.
            bean = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (Field field : annotatedFields(clazz)) {
            String name = field.getAnnotation(BeanFieldAnnotation.class).dynamicFiled();
            Object value;
            if (List.class.isAssignableFrom(field.getType())) {
                Object rows = obj.get(name);
                // A list field whose property is missing or is not an entry keeps the value the
                // constructor gave it.
                if (!(rows instanceof DynamicObjectCollection)) {
                    continue;
                }
                value = dynamicObjectCollection2List(elementType(field), (DynamicObjectCollection) rows);
            } else {
                value = convert(obj.get(name), field.getType());
            }
            // Primitive fields cannot take null, so they keep their default value when the record
            // has no value.
            if (value == null && field.getType().isPrimitive()) {
                continue;
            }
            try {
                field.set(bean, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return bean;
    }

    /** 分录行逐行转成对象 */
    public static <T> List<T> dynamicObjectCollection2List(Class<T> clazz, DynamicObjectCollection rows) {
        List<T> list = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (DynamicObject row : rows) {
                list.add(dynamicObject2Bean(clazz, row));
            }
        }
        return list;
    }

    /** 单据上有该字段（已有值，或该单据实体有此属性） */
    public static boolean checkDynamicObjectHasField(DynamicObject obj, String field) {
        return obj != null && (obj.containsProperty(field)
                || obj.getDataEntityType().getProperty(field) != null);
    }

    /** 复制表头字段（不含主键和分录） */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target) {
        copyDynamicObject(source, target, false, false, false);
    }

    /**
     * 复制字段。copyPk：连主键一起复制；copyEntry：分录逐行复制（行不带主键）；ignoreNull：源为空值的字段不复制。
     */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target, boolean copyPk,
                                         boolean copyEntry, boolean ignoreNull) {
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            String name = e.getKey();
            Object value = e.getValue();
            // The primary key is skipped unless copyPk is set, so by default the target keeps its
            // own id.
            if ("id".equals(name) && !copyPk) {
                continue;
            }
            if (value == null && ignoreNull) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                if (!copyEntry) {
                    continue;
                }
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    // Rows are copied with copyPk false and copyEntry true, so nested entries come
                    // along but no row carries the source row's id.
                    copyDynamicObject(row, rows.addNew(), false, true, ignoreNull);
                }
            } else {
                target.set(name, value);
            }
        }
    }

    /** 基础资料、主键或数字取 long 值；空值为 0 */
    public static Long getDynamicObjectLongValue(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            // A base-data record is reduced to its primary key and then converted the same way.
            return getDynamicObjectLongValue(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        // Text goes through BigDecimal, so "12.9" gives 12, and non-numeric text throws
        // NumberFormatException.
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            // Reference values are compared and converted by their primary key.
            value = ((DynamicObject) value).getPkValue();
            if (value == null) {
                return null;
            }
        }
        if (type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            // Dates become yyyy-MM-dd HH:mm:ss text, and BigDecimal uses toPlainString, so 1E+3 is
            // written as 1000.
            return value instanceof Date ? DateUtils.format((Date) value, DateUtils.YYYY_MM_DD_HH_MM_SS)
                    : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        // Empty text for a non-String field becomes null instead of being handed to
        // TypeUtils.cast.
        if (value instanceof String && ((String) value).isEmpty() && type != String.class) {
            return null;
        }
        return TypeUtils.cast(value, type, null);
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> elementType(Field field) {
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                return (Class<T>) arg;
            }
        }
        // A raw List or a wildcard argument falls back to Object.class.
        return (Class<T>) Object.class;
    }

    private static List<Field> annotatedFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        // Walks up the hierarchy, subclass fields first, and stops before Object so only the
        // bean's own classes are scanned.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.isAnnotationPresent(BeanFieldAnnotation.class)) {
                    // Makes private fields readable and writable for the field.get and field.set
                    // calls in the conversion methods.
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
