/*
 * Stand-in for the packing library com.yy.ent.commons.protopack, which no registry serves:
 * own code written from the callers in this project, members they call only.
 */
package com.yy.ent.commons.protopack.util;

/**
 * Unsigned 32-bit value.
 */
public class Uint {

    private final long value;

    public Uint(long value) {
        this.value = value & 0xFFFFFFFFL;
    }

    public Uint(String value) {
        this(Long.parseLong(value.trim()));
    }

    public long longValue() {
        return value;
    }

    public int intValue() {
        return (int) value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Uint && ((Uint) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
