package com.mobileap.libchunk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Chunks waiting to be sent. writeTo sends them all as one frame
 * (an int count, then the chunks) and empties the queue; readFrame reads one frame back.
 */
public final class ChunkQueue {

    private final Vector chunks = new Vector();

    public final synchronized void add(Chunk chunk) {
        chunks.addElement(chunk);
    }

    public final synchronized int size() {
        return chunks.size();
    }

    public final synchronized void clear() {
        chunks.removeAllElements();
    }

    public final synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeInt(chunks.size());
        for (int i = 0; i < chunks.size(); i++) {
            ((Chunk) chunks.elementAt(i)).write(dos);
        }
        dos.flush();
        chunks.removeAllElements();
    }

    public static Chunk[] readFrame(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        Chunk[] frame = new Chunk[dis.readInt()];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = Chunk.read(dis);
        }
        return frame;
    }
}
