/*
 * Fixed header at the front of every YYP packet: an int uri followed by a short code. marshal
 * writes these two fields in that order, and unmarshal reads them back in the same order. The
 * one-argument constructor sets the code to SUCCESS_CODE.
 */
package com.yy.anka.io.codec.protocol;

import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;

/**
 * YYP包头：uri(int) + code(short)，顺序与PacketUtils.decode读取一致
 */
public class YYPHeader implements Marshallable {

    /**
     * Code carried by the packets built from RPC info.
     */
    public static final short SUCCESS_CODE = 200;

    public int uri;
    public short code;

    public YYPHeader(int uri, short code) {
        this.uri = uri;
        this.code = code;
    }

    public YYPHeader(int uri) {
        this(uri, SUCCESS_CODE);
    }

    @Override
    public void marshal(Pack pack) {
        // The order here must match unmarshal, or a reader would take part of the uri as the code.
        pack.putInt(uri);
        pack.putShort(code);
    }

    @Override
    public void unmarshal(Unpack unpack) {
        uri = unpack.popInt();
        code = unpack.popShort();
    }

    @Override
    public String toString() {
        return "YYPHeader{" +
                "uri=" + uri +
                ", code=" + code +
                '}';
    }
}
