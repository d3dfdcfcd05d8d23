/*
 * Stand-in for the packing library com.yy.ent.commons.protopack, which no registry serves:
 * own code written from the callers in this project, members they call only.
 */
package com.yy.ent.commons.protopack.base;

import com.yy.ent.commons.protopack.exception.UnpackException;
import com.yy.ent.commons.protopack.util.Uint;
import com.yy.ent.commons.protopack.util.Ulong;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Little-endian reader over bytes written by Pack. Reading past the end throws UnpackException.
 */
public class Unpack {

    private final ByteBuffer buffer;

    public Unpack(byte[] bytes) {
        this.buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private ByteBuffer need(int length) {
        if (length < 0 || buffer.remaining() < length) {
            throw new UnpackException("need " + length + " bytes, " + buffer.remaining() + " left",
                    new BufferUnderflowException());
        }
        return buffer;
    }

    public byte popByte() {
        return need(1).get();
    }

    public short popShort() {
        return need(2).getShort();
    }

    public int popInt() {
        return need(4).getInt();
    }

    public long popLong() {
        return need(8).getLong();
    }

    public Uint popUInt() {
        return new Uint(popInt() & 0xFFFFFFFFL);
    }

    public Ulong popUlong() {
        return new Ulong(popLong());
    }

    public String popVarstr() {
        return new String(popVarbin(), StandardCharsets.UTF_8);
    }

    public byte[] popVarbin() {
        return popFetch(popShort() & 0xFFFF);
    }

    public byte[] popVarbin32() {
        return popFetch(popInt());
    }

    public byte[] popFetch(int length) {
        byte[] bytes = new byte[length];
        need(length).get(bytes);
        return bytes;
    }

    /**
     * Fills value from the next bytes and returns it.
     */
    public Marshallable popMarshallable(Marshallable value) {
        value.unmarshal(this);
        return value;
    }

    /**
     * The bytes not read yet, as a buffer of their own; this Unpack does not move.
     */
    public ByteBuffer getOriBuffer() {
        return buffer.slice().order(ByteOrder.LITTLE_ENDIAN);
    }
}
