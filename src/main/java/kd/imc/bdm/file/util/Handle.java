/*
 * Gives a single emptiness test for values of mixed types, plus the negation of that test.
 */
package kd.imc.bdm.file.util;

import java.util.Collection;
import java.util.Map;

/**
 * 空值判断
 */
public class Handle {

    /**
     * null、空白字符串、空集合、空 Map 与空数组为空
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // The string is trimmed first, so "   " counts as empty while " a " does not.
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Primitive arrays such as int[] are not Object[], so even an empty one reaches the final
        // return false.
        if (obj instanceof Object[]) {
            return ((Object[]) obj).length == 0;
        }
        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
