/*
 * Turns a money string into the uppercase Chinese amount. toChinese rounds to two decimals, splits
 * yuan from cents, and writes the yuan part through integerToChinese, which cuts the number into
 * four-digit sections and lets sectionToChinese spell each one.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额转中文大写（价税合计大写），如 1130.05 为“壹仟壹佰叁拾元零伍分”，-100 为“负壹佰元整”
 */
public class ConvertUpMoneyUtils {

    private static final char[] DIGITS = {'零', '壹', '贰', '叁', '肆', '伍', '陆', '柒', '捌', '玖'};

    private static final String[] UNITS = {"", "拾", "佰", "仟"};

    private static final String[] SECTION_UNITS = {"", "万", "亿", "万亿"};

    public static String toChinese(String money) {
        // Rounding half up to cents first means 0.005 becomes one fen. A non-numeric string throws
        // NumberFormatException.
        BigDecimal value = new BigDecimal(money.trim()).setScale(2, RoundingMode.HALF_UP);
        boolean negative = value.signum() < 0;
        value = value.abs();
        long yuan = value.longValue();
        int cents = value.subtract(BigDecimal.valueOf(yuan)).movePointRight(2).intValue();
        int jiao = cents / 10;
        int fen = cents % 10;
        StringBuilder result = new StringBuilder(negative ? "负" : "");
        // The yuan part is skipped when it is zero but cents exist, so 0.50 gives 伍角整, while 0
        // gives 零元整.
        if (yuan > 0 || cents == 0) {
            result.append(integerToChinese(yuan)).append('元');
        }
        if (cents == 0) {
            return result.append('整').toString();
        }
        if (jiao > 0) {
            result.append(DIGITS[jiao]).append('角');
        } else if (yuan > 0) {
            result.append('零');
        }
        if (fen > 0) {
            result.append(DIGITS[fen]).append('分');
        } else {
            result.append('整');
        }
        return result.toString();
    }

    private static String integerToChinese(long number) {
        if (number == 0) {
            return "零";
        }
        // Four sections of four digits cover values below 10^16.
        int[] sections = new int[SECTION_UNITS.length];
        for (int i = 0; i < sections.length && number > 0; i++) {
            sections[i] = (int) (number % 10000);
            number /= 10000;
        }
        StringBuilder result = new StringBuilder();
        boolean pendingZero = false;
        for (int i = sections.length - 1; i >= 0; i--) {
            int section = sections[i];
            if (section == 0) {
                // A zero section marks a pending 零 only once something has been written. For
                // 100000005 the sections are 1, 0 and 5, giving 壹亿零伍.
                pendingZero = result.length() > 0;
                continue;
            }
            // A section under 1000 that follows a higher section also needs 零, so 10005 gives
            // 壹万零伍.
            if (result.length() > 0 && (pendingZero || section < 1000)) {
                result.append('零');
            }
            pendingZero = false;
            result.append(sectionToChinese(section)).append(SECTION_UNITS[i]);
        }
        return result.toString();
    }

    private static String sectionToChinese(int section) {
        StringBuilder result = new StringBuilder();
        boolean zero = false;
        for (int pos = 3; pos >= 0; pos--) {
            int digit = section / (int) Math.pow(10, pos) % 10;
            if (digit == 0) {
                // Zeros before the first digit are ignored and trailing zeros emit nothing, so
                // 1005 gives 壹仟零伍 and 1100 gives 壹仟壹佰.
                zero = result.length() > 0;
            } else {
                if (zero) {
                    result.append('零');
                    zero = false;
                }
                result.append(DIGITS[digit]).append(UNITS[pos]);
            }
        }
        return result.toString();
    }
}
