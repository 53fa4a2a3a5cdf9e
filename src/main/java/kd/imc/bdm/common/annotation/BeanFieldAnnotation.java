package kd.imc.bdm.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实体对象字段与单据（DynamicObject）字段的对应关系：dynamicFiled 为单据字段标识。
 * 集合字段对应单据分录，元素按其自身注解写入分录行。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BeanFieldAnnotation {
    String dynamicFiled() default "";
}
