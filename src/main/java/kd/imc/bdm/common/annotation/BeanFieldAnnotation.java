package kd.imc.bdm.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注 Java 对象属性对应的单据字段标识，DynamicObjectUtil 据此在对象与单据之间转换。
 * 集合属性（元素为对象）对应同名分录，元素逐行转换为分录行。
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BeanFieldAnnotation {

    /**
     * 单据字段或分录标识
     */
    String dynamicFiled();
}
