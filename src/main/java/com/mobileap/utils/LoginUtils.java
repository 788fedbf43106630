package com.mobileap.utils;

import java.util.Random;

public final class LoginUtils {

    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String DIGITS = "23456789";

    private LoginUtils() {
    }

    /** A name or password: Latin letters and digits only, at least one character. */
    public static boolean isValidName(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) {
                return false;
            }
        }
        return true;
    }

    /** Too short, the login itself, or one character repeated. */
    public static boolean isUnsafePassword(String password, String login) {
        if (password.length() < 4 || password.equalsIgnoreCase(login)) {
            return true;
        }
        for (int i = 1; i < password.length(); i++) {
            if (password.charAt(i) != password.charAt(0)) {
                return false;
            }
        }
        return true;
    }

    /** Six characters, letters and digits mixed, that isUnsafePassword accepts. */
    public static String generatePassword() {
        Random random = new Random();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 6; i++) {
            String set = (i % 2 == 0) ? LETTERS : DIGITS;
            buffer.append(set.charAt((random.nextInt() >>> 1) % set.length()));
        }
        return buffer.toString();
    }
}
