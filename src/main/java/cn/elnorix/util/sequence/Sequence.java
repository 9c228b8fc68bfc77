/*
 * Produces identifiers: random UUID text, with or without hyphens, and a decimal millisecond
 * counter that only goes up.
 */
package cn.elnorix.util.sequence;

import java.util.UUID;

/**
 * 唯一标识的生成
 */
public class Sequence {

    /**
     * The last value handed out by getTimeSequence, guarded by that method's lock.
     */
    private static long lastTime = 0;

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /** 32 位无连字符的唯一标识 */
    public static String getSequence() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getDesignTimeSequence() {
        return getSequence();
    }

    /** 按时间递增的序号 (毫秒数, 同一毫秒内顺延) */
    public static synchronized String getTimeSequence() {
        // Two calls in millisecond 1000 give "1000" and then "1001". If the clock steps back, the
        // counter still moves on from lastTime.
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return String.valueOf(lastTime);
    }
}
