/*
 * Broadcast request packet wrapping one BroadcastInfo, which convertFromObj stores and appends to
 * contents.
 */
package com.yy.anka.io.codec.protocol;

import com.yy.anka.io.codec.Convertable;
import com.yy.anka.io.codec.protocol.bean.BroadcastInfo;
import com.yy.ent.commons.protopack.base.Packet;
import com.yy.ent.commons.protopack.exception.PackException;

import java.lang.reflect.Type;

public class BroadcastReq extends Packet implements Convertable {
    public BroadcastInfo broadcastInfo;

    @Deprecated
    @Override
    public Object convertToObj(Type objType) {
        // Delegates to broadcastInfo, so convertFromObj must have set it first.
        return broadcastInfo.convertToObj(objType);
    }

    @Override
    public void convertFromObj(Object obj) {
        if (obj == null){
            throw new PackException("obj is null");
        }
        // Only the exact BroadcastInfo class is accepted; subclasses and other types are rejected
        // with PackException.
        if (obj.getClass() == BroadcastInfo.class) {
            broadcastInfo = (BroadcastInfo) obj;
            contents.add(broadcastInfo);
        } else {
            throw new PackException("obj is not instanceof BroadcastInfo");
        }
    }

    @Override
    public String toString() {
        // With no broadcastInfo set, the string leaves out the inherited toString part.
        return broadcastInfo != null ? "BroadcastReq{" + broadcastInfo.toString() + "} " + super.toString() : "BroadcastReq{null}";
    }
}
