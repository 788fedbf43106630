package com.mobileap.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StreamUtils {

    private StreamUtils() {
    }

    /** Writes a string that may be null (read back as ""). */
    public static void writeString(DataOutputStream out, String value) throws IOException {
        out.writeUTF(value == null ? "" : value);
    }

    public static String readString(DataInputStream in) throws IOException {
        return in.readUTF();
    }
}
