/*
 * Stand-in for the packing library com.yy.ent.commons.protopack, which no registry serves:
 * own code written from the callers in this project, members they call only.
 */
package com.yy.ent.commons.protopack.util;

/**
 * Unsigned 16-bit value.
 */
public class Ushort {

    private final int value;

    public Ushort(int value) {
        this.value = value & 0xFFFF;
    }

    public Ushort(short value) {
        this((int) value);
    }

    public short shortValue() {
        return (short) value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ushort && ((Ushort) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
