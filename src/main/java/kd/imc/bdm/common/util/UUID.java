/*
 * Builds identifier strings: a 32-character random string from the JDK UUID, and serial numbers
 * made of a timestamp plus a suffix taken from one counter that next and getBatchNumber share.
 */
package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 流水号、批次号生成
 */
public class UUID {

    private static final AtomicLong SEQ = new AtomicLong();

    /** 32 位随机串（无连字符） */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /** 订单号：时间戳 + 进程内序号，同一毫秒内也不重复 */
    public static String next() {
        // The counter wraps by modulo, so the 100001st call gives 100001 % 100000 = 1, printed as
        // 00001.
        long seq = SEQ.incrementAndGet() % 100000;
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + String.format("%05d", seq);
    }

    /** 批次号：yyyyMMddHHmmss + 6 位序号 */
    public static String getBatchNumber() {
        // This uses the same counter as next, so a call to either method moves both sequences
        // forward.
        long seq = SEQ.incrementAndGet() % 1000000;
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", seq);
    }
}
