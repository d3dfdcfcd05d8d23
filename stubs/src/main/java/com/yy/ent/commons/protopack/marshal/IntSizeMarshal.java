/*
 * Stand-in for the packing library com.yy.ent.commons.protopack, which no registry serves:
 * own code written from the callers in this project, members they call only.
 */
package com.yy.ent.commons.protopack.marshal;

import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;

/**
 * The inner bytes behind a 32-bit length.
 */
public class IntSizeMarshal extends SizeMarshal {

    public IntSizeMarshal(Marshallable inner) {
        super(inner);
    }

    @Override
    protected void putLength(Pack pack, int length) {
        pack.putInt(length);
    }

    @Override
    protected int popLength(Unpack unpack) {
        return unpack.popInt();
    }
}
