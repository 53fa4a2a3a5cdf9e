/*
 * Format checks on strings using precompiled patterns; every check returns false for null.
 */
package kd.imc.bdm.common.util;

import java.util.regex.Pattern;

/**
 * 常用格式校验
 */
public class RegexUtil {

    /**
     * Accepts 15, 17, 18 or 20 letters or digits; lengths of 16 or 19 are rejected.
     */
    private static final Pattern NSRSBH = Pattern.compile("^[0-9A-Za-z]{15}$|^[0-9A-Za-z]{17,18}$|^[0-9A-Za-z]{20}$");

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    /**
     * "1.5" and "-2" pass; ".5", "1." and "+1" fail.
     */
    private static final Pattern FLOAT = Pattern.compile("^-?\\d+(\\.\\d+)?$");

    private static final Pattern INTEGER = Pattern.compile("^-?\\d+$");

    /** 纳税人识别号：15、17、18 或 20 位字母数字 */
    public static boolean isNsrsbh(String value) {
        return value != null && NSRSBH.matcher(value).matches();
    }

    public static boolean isEmail(String value) {
        return value != null && EMAIL.matcher(value).matches();
    }

    public static boolean isFloat(String value) {
        return value != null && FLOAT.matcher(value).matches();
    }

    public static boolean isFloatLargeZero(String value) {
        // "0" and "-0.0" pass isFloat but give false here.
        return isFloat(value) && Double.parseDouble(value) > 0;
    }

    public static boolean isInteger(String value) {
        return value != null && INTEGER.matcher(value).matches();
    }

    public static boolean isIntegerLargeZero(String value) {
        // Digits beyond the long range match the pattern, and parseLong then throws
        // NumberFormatException.
        return isInteger(value) && Long.parseLong(value) > 0;
    }
}
