package com.mobileap.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public final class Utils {

    private static final Random random = new Random();

    private Utils() {
    }

    /** A random int from 0 to n, both included. */
    public static int random(int n) {
        if (n <= 0) {
            return 0;
        }
        return (random.nextInt() >>> 1) % (n + 1);
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    /** The time as "dd.mm hh:mm". */
    public static String timeString(long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        return two(c.get(Calendar.DAY_OF_MONTH)) + "." + two(c.get(Calendar.MONTH) + 1) + " "
                + two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE));
    }

    private static String two(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /** The 8 bytes of a long, high byte first. */
    public static byte[] toBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }

    /** The long whose 8 bytes, high byte first, start at index. */
    public static long toLong(byte[] bytes, int index) {
        if (index < 0 || index + 8 > bytes.length) {
            throw new IllegalArgumentException("no 8 bytes at " + index);
        }
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (bytes[index + i] & 0xFF);
        }
        return value;
    }
}
