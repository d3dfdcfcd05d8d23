/*
 * Stand-in for the packing library com.yy.ent.commons.protopack, which no registry serves:
 * own code written from the callers in this project, members they call only.
 */
package com.yy.ent.commons.protopack.marshal;

import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;

/**
 * Writes an inner Marshallable behind its byte length. On unmarshal the sized bytes are kept, so
 * the body can be read later, once its type is known.
 */
abstract class SizeMarshal implements Marshallable {

    private final Marshallable inner;
    private byte[] bytes = new byte[0];

    SizeMarshal(Marshallable inner) {
        this.inner = inner;
    }

    protected abstract void putLength(Pack pack, int length);

    protected abstract int popLength(Unpack unpack);

    @Override
    public void marshal(Pack pack) {
        Pack body = new Pack();
        body.putMarshallable(inner);
        putLength(pack, body.size());
        pack.putBuffer(body.getBuffer());
    }

    @Override
    public void unmarshal(Unpack unpack) {
        bytes = unpack.popFetch(popLength(unpack));
        if (inner != null) {
            popObjectAfterUnmarshal(inner);
        }
    }

    /**
     * Fills value from the kept bytes and returns it.
     */
    public Marshallable popObjectAfterUnmarshal(Marshallable value) {
        return new Unpack(bytes).popMarshallable(value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{size=" + bytes.length + "}";
    }
}
