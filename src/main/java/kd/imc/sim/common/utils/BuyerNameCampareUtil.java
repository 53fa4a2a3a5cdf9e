/*
 * Compares two buyer names after trimming them and turning full-width parentheses into half-width
 * ones, so "A（B） " equals "A(B)".
 */
package kd.imc.sim.common.utils;

/**
 * 购方名称比较：全角、半角括号视为相同，忽略首尾空格
 */
public class BuyerNameCampareUtil {

    public static boolean compareBuyerName(String name1, String name2) {
        if (name1 == null || name2 == null) {
            // Two nulls count as equal, and one null never equals a string.
            return name1 == name2;
        }
        return normalize(name1).equals(normalize(name2));
    }

    private static String normalize(String name) {
        return name.trim().replace('（', '(').replace('）', ')');
    }
}
