/*
 * Formats, parses and shifts java.util.Date values with SimpleDateFormat and Calendar. handleDate
 * tries several fixed patterns through the strict stringToDate, and the add helpers share one
 * Calendar-based routine.
 */
package kd.imc.bdm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * 日期工具
 */
public class DateUtils {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    /** 按 yyyy-MM-dd 格式化 */
    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    /** 按格式格式化，空日期返回 null */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new formatter per call keeps these static methods usable from several threads, since
        // SimpleDateFormat instances are not thread-safe.
        return new SimpleDateFormat(pattern).format(date);
    }

    /** 按 yyyy-MM-dd 解析 */
    public static Date stringToDate(String text) {
        return stringToDate(text, YYYY_MM_DD);
    }

    /** 按格式严格解析；格式不符时抛出 IllegalArgumentException */
    public static Date stringToDate(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them into
        // the next year.
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException | NullPointerException e) {
            throw new IllegalArgumentException("date " + text + " does not match " + pattern, e);
        }
    }

    /**
     * 解析平台返回的日期文本：yyyy-MM-dd HH:mm:ss、yyyy-MM-dd、yyyyMMddHHmmss、yyyyMMdd 均可；空文本返回 null
     */
    public static Date handleDate(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        String value = text.trim();
        String[] patterns = {YYYY_MM_DD_HH_MM_SS, YYYY_MM_DD, "yyyyMMddHHmmss", "yyyyMMdd"};
        for (String pattern : patterns) {
            // Only patterns whose length equals the text's length are tried, so an 8-character
            // text is read as yyyyMMdd and a 14-character one as yyyyMMddHHmmss.
            if (pattern.replace("'", "").length() == value.length()) {
                try {
                    return stringToDate(value, pattern);
                } catch (IllegalArgumentException e) {
                    // 试下一种格式
                }
            }
        }
        throw new IllegalArgumentException("unknown date format: " + text);
    }

    /** 日期文本换格式 */
    public static String dateFormatStringToString(String text, String fromPattern, String toPattern) {
        if (StringUtils.isBlank(text)) {
            // Blank input, including null, is returned unchanged rather than parsed.
            return text;
        }
        return format(stringToDate(text, fromPattern), toPattern);
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addHour(Date date, int hours) {
        return add(date, Calendar.HOUR_OF_DAY, hours);
    }

    /** 截到当天零点 */
    public static Date trunc(Date date) {
        // Uses the default time zone, so midnight here is local midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add carries over into larger fields, so adding one day to the last day of a
        // month moves into the next month.
        calendar.add(field, amount);
        return calendar.getTime();
    }
}
