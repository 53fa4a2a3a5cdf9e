package kd.imc.bdm.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实体对象字段与单据（DynamicObject）字段的对应关系：dynamicFiled 为单据字段标识。
 * 集合字段对应单据分录，元素按其自身注解写入分录行。
 * 接口对象字段与单据字段的对应：dynamicFiled 为单据（DynamicObject）上的字段名；
 * 字段为对象列表时对应单据的分录，列表元素按其自身的注解转换；baseEntity 非空时该单据字段为这个基础资料的引用，
 * 对象字段存其主键。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BeanFieldAnnotation {
    String dynamicFiled() default "";

    String dynamicFiled();

    String baseEntity() default "";
}
