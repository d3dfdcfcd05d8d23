/*
 * Packet that carries one UnicastInfo and converts to and from objects by passing the work to it.
 */
package com.yy.anka.io.codec.protocol;

import com.yy.anka.io.codec.Convertable;
import com.yy.anka.io.codec.protocol.bean.UnicastInfo;
import com.yy.ent.commons.protopack.base.Packet;
import com.yy.ent.commons.protopack.exception.PackException;

import java.lang.reflect.Type;

public class UnicastReq extends Packet implements Convertable {
    public UnicastInfo unicastInfo;



    @Deprecated
    @SuppressWarnings("unchecked")
    @Override
    public Object convertToObj(Type objType) {
        // unicastInfo must already be set, since it is called here without a null check.
        return unicastInfo.convertToObj(objType);
    }

    @Override
    public void convertFromObj(Object obj) {
        if (obj == null) {
            throw new PackException("obj is null");
        }
        // The class must match UnicastInfo exactly; each accepted call appends to contents, so
        // converting twice leaves two entries there.
        if (obj.getClass() == UnicastInfo.class) {
            unicastInfo = (UnicastInfo) obj;
            contents.add(unicastInfo);
        } else {
            throw new PackException("obj is not instanceof UnicastInfo");
        }
    }

    @Override
    public String toString() {
        if (unicastInfo == null) {
            return "UnicastReq{null}";
        }
        return "UnicastReq{" +
                unicastInfo.toString() +
                "} " + super.toString();
    }
}
