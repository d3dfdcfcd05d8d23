/*
 * Stand-in for the packing library com.yy.ent.commons.protopack, which no registry serves:
 * own code written from the callers in this project, members they call only.
 */
package com.yy.ent.commons.protopack.base;

import java.util.ArrayList;
import java.util.List;

/**
 * A header followed by its contents, in order.
 */
public class Packet {

    public Marshallable header;
    public List<Marshallable> contents = new ArrayList<Marshallable>();
    public Unpack unpack;

    public void setHeader(Marshallable header) {
        this.header = header;
    }

    public void marshal(Pack pack) {
        pack.putMarshallable(header);
        for (Marshallable content : contents) {
            pack.putMarshallable(content);
        }
    }

    /**
     * Fills each content in order; the header has been read already.
     */
    public void unmarshalContent(Unpack unpack) {
        for (Marshallable content : contents) {
            unpack.popMarshallable(content);
        }
    }
}
