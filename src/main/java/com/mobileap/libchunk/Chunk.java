/*
 * Converts tagged values (an int, a string or raw bytes) to and from the wire layout described
 * below. Each constructor turns its value into bytes at once, so write only copies the header and
 * the stored array. read rebuilds a chunk with whatever type byte arrived, and the caller picks
 * intValue or stringValue.
 */
package com.mobileap.libchunk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One tagged value of the chunk protocol: an id, a type and its bytes.
 * On the wire: short id, byte type, int length, the bytes
 * (an int as 4 bytes, big-endian; a string in UTF-8).
 */
public final class Chunk {

    public static final byte INT = 0;
    public static final byte STRING = 1;
    public static final byte BYTES = 2;

    public final int id;
    public final byte type;
    public final byte[] data;

    private Chunk(int id, byte type, byte[] data) {
        this.id = id;
        this.type = type;
        this.data = data;
    }

    public Chunk(int id, int value) {
        // Big-endian: 258 gives the bytes 0, 0, 1, 2, which intValue puts back together as 258.
        this(id, INT, new byte[] { (byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value });
    }

    public Chunk(int id, String value) {
        this(id, STRING, utf8(value));
    }

    public Chunk(int id, byte[] value) {
        this(id, BYTES, value == null ? new byte[0] : value);
    }

    private static byte[] utf8(String value) {
        try {
            return (value == null ? "" : value).getBytes("UTF-8");
        } catch (IOException e) {
            return value.getBytes();
        }
    }

    public final int intValue() {
        // A payload under 4 bytes, such as a short string chunk, reads as 0 instead of throwing;
        // any bytes after the fourth are ignored.
        if (data.length < 4) {
            return 0;
        }
        return (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
    }

    public final String stringValue() {
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return new String(data);
        }
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeShort(id);
        out.writeByte(type);
        out.writeInt(data.length);
        out.write(data);
    }

    public static Chunk read(DataInputStream in) throws IOException {
        // writeShort kept only the low 16 bits, so an id of 70000 comes back as 4464.
        int id = in.readUnsignedShort();
        byte type = in.readByte();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new Chunk(id, type, data);
    }
}
