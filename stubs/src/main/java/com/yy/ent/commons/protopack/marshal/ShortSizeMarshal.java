/*
 * Stand-in for the packing library com.yy.ent.commons.protopack, which no registry serves:
 * own code written from the callers in this project, members they call only.
 */
package com.yy.ent.commons.protopack.marshal;

import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.exception.PackException;

/**
 * The inner bytes behind an unsigned 16-bit length.
 */
public class ShortSizeMarshal extends SizeMarshal {

    public ShortSizeMarshal(Marshallable inner) {
        super(inner);
    }

    @Override
    protected void putLength(Pack pack, int length) {
        if (length > 0xFFFF) {
            throw new PackException("body too long for a 16-bit length: " + length);
        }
        pack.putShort((short) length);
    }

    @Override
    protected int popLength(Unpack unpack) {
        return unpack.popShort() & 0xFFFF;
    }
}
