/*
 * Builds identifiers from a prefix, a millisecond timestamp and random digits.
 */
package kd.imc.bdm.common.util;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 编号生成
 */
public class NumberGenerateUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 前缀 + 分隔符 + 当前时间（yyyyMMddHHmmssSSS）+ 分隔符 + 指定位数的随机数字，如 BM_20261218113000123_0427
     */
    public static String generateByPrefixWithRandom(String prefix, String separator, int randomLength) {
        // randomLength 0 adds no digits but still appends the trailing separator, so "BM", "_", 0
        // gives "BM_<time>_". A negative length throws from the StringBuilder constructor.
        StringBuilder random = new StringBuilder(randomLength);
        for (int i = 0; i < randomLength; i++) {
            random.append(RANDOM.nextInt(10));
        }
        // A new SimpleDateFormat per call, in the JVM default time zone.
        return prefix + separator + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + separator + random;
    }
}
