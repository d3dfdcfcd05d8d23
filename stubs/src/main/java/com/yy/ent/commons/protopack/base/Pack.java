/*
 * Stand-in for the packing library com.yy.ent.commons.protopack, which no registry serves:
 * own code written from the callers in this project, members they call only.
 */
package com.yy.ent.commons.protopack.base;

import com.yy.ent.commons.protopack.exception.PackException;
import com.yy.ent.commons.protopack.util.Uint;
import com.yy.ent.commons.protopack.util.Ulong;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Growing little-endian write buffer. A null value is written as zero or empty.
 */
public class Pack {

    private ByteBuffer buffer;
    private final int maxSize;

    public Pack() {
        this(256, Integer.MAX_VALUE);
    }

    /**
     * Writing past maxSize bytes throws PackException.
     */
    public Pack(int initialCapacity, int maxSize) {
        this.buffer = ByteBuffer.allocate(Math.max(initialCapacity, 16)).order(ByteOrder.LITTLE_ENDIAN);
        this.maxSize = maxSize;
    }

    private ByteBuffer room(int length) {
        int needed = buffer.position() + length;
        if (needed > maxSize) {
            throw new PackException("pack size " + needed + " exceeds the limit " + maxSize);
        }
        if (needed > buffer.capacity()) {
            int capacity = (int) Math.min(Math.max((long) buffer.capacity() * 2, needed), Integer.MAX_VALUE);
            ByteBuffer larger = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
            buffer.flip();
            larger.put(buffer);
            buffer = larger;
        }
        return buffer;
    }

    public void putByte(byte value) {
        room(1).put(value);
    }

    public void putShort(short value) {
        room(2).putShort(value);
    }

    public void putInt(int value) {
        room(4).putInt(value);
    }

    public void putLong(long value) {
        room(8).putLong(value);
    }

    public void putUInt(Uint value) {
        putInt(value == null ? 0 : value.intValue());
    }

    public void putUlong(Ulong value) {
        putLong(value == null ? 0L : value.longValue());
    }

    /**
     * 16-bit length, then the UTF-8 bytes.
     */
    public void putVarstr(String value) {
        putVarbin(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 32-bit length, then the UTF-8 bytes.
     */
    public void putVarstr32(String value) {
        putVarbin32(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    public void putVarbin(byte[] value) {
        int length = value == null ? 0 : value.length;
        if (length > 0xFFFF) {
            throw new PackException("varbin too long for a 16-bit length: " + length);
        }
        putShort((short) length);
        putFetch(value);
    }

    public void putVarbin32(byte[] value) {
        putInt(value == null ? 0 : value.length);
        putFetch(value);
    }

    /**
     * Raw bytes, no length.
     */
    public void putFetch(byte[] value) {
        if (value != null) {
            room(value.length).put(value);
        }
    }

    /**
     * The remaining bytes of value, no length; value's position is left as it was.
     */
    public void putBuffer(ByteBuffer value) {
        if (value != null) {
            ByteBuffer bytes = value.duplicate();
            room(bytes.remaining()).put(bytes);
        }
    }

    public void putMarshallable(Marshallable value) {
        if (value != null) {
            value.marshal(this);
        }
    }

    public int size() {
        return buffer.position();
    }

    /**
     * The bytes written so far, ready to read.
     */
    public ByteBuffer getBuffer() {
        ByteBuffer written = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        written.flip();
        return written;
    }
}
