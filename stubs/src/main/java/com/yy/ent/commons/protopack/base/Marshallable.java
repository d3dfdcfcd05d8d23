/*
 * Stand-in for the packing library com.yy.ent.commons.protopack, which no registry serves:
 * own code written from the callers in this project, members they call only.
 */
package com.yy.ent.commons.protopack.base;

/**
 * An object that writes itself to a Pack and reads itself back from an Unpack.
 */
public interface Marshallable {

    void marshal(Pack pack);

    void unmarshal(Unpack unpack);
}
