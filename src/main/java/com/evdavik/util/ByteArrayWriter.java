/*
 * Collects bytes in an array that grows on demand, appending single bytes, byte arrays and 16-bit
 * little-endian words, then returns a copy trimmed to what was written.
 */
package com.evdavik.util;

/**
 * Simple growable byte writer.
 */
public class ByteArrayWriter {
    private byte[] buf;
    private int pos;

    public ByteArrayWriter(int capacity) {
        // Requested capacities below 1024 become 1024, so the buffer is never empty and doubling
        // always enlarges it.
        buf = new byte[Math.max(capacity, 1024)];
        pos = 0;
    }

    public void writeByte(int b) {
        ensure(1);
        buf[pos++] = (byte) (b & 0xFF);
    }

    public void writeBytes(byte[] src) {
        ensure(src.length);
        System.arraycopy(src, 0, buf, pos, src.length);
        pos += src.length;
    }

    public void writeWordLE(int v) {
        writeByte(v & 0xFF);
        // Low byte goes first: 0x1234 writes 0x34 then 0x12, and bits above 16 are dropped.
        writeByte((v >>> 8) & 0xFF);
    }

    private void ensure(int add) {
        int need = pos + add;
        if (need > buf.length) {
            // Doubling is used unless a single write needs more; with 1024 bytes full, adding 3000
            // gives 4024.
            int nlen = Math.max(need, buf.length * 2);
            byte[] n = new byte[nlen];
            System.arraycopy(buf, 0, n, 0, pos);
            buf = n;
        }
    }

    public byte[] toArray() {
        byte[] out = new byte[pos];
        System.arraycopy(buf, 0, out, 0, pos);
        return out;
    }

    public int size() {
        return pos;
    }
}
