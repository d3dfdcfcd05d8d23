/*
 * Packet for raw YYP payloads with no channel wrapper. Decoding only records the Unpack, and
 * convertToObj later reads the body into the requested class. The header carries just a uri, taken
 * from or copied into YypRPCInfo.
 */
package com.yy.anka.io.codec.protocol;

import com.yy.anka.io.codec.AnkaPacket;
import com.yy.anka.io.marshal.YypObjectMarshal;
import com.yy.anka.io.marshal.YypTypeBuildMarshal;
import com.yy.anka.io.rpc.parse.YypRPCInfo;
import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.protopack.base.Unpack;

import java.lang.reflect.Type;

public class YYPPacket extends AnkaPacket<YypRPCInfo> {
    public Object payload;

    @Override
    public void unmarshalContent(Unpack unpack) {
        this.unpack = unpack;

    }

    public void payload(Object payload) {
        this.payload = payload;
    }

    @Override
    public YypRPCInfo generatorRPCInfo() {
        YypRPCInfo yypRPCInfo = new YypRPCInfo();
        int uri = ((YYPHeader) header).uri;
        yypRPCInfo.setUri(uri);
        return yypRPCInfo;
    }

    @Override
    public void parseFromRPCInfo(YypRPCInfo rpcInfo) {
        // Unlike the service packets, a uri of 0 is kept as is.
        header = new YYPHeader(rpcInfo.getUri());
    }

    @Override
    public Object convertToObj(Type objType) {
        YypTypeBuildMarshal typeBuildMarshal = new YypTypeBuildMarshal();
        // objType must be a plain Class, and unmarshalContent must have run first so that unpack
        // is set.
        typeBuildMarshal.setType((Class) objType);
        typeBuildMarshal.unmarshal(unpack);
        payload = typeBuildMarshal.getObject();
        return payload;
    }

    @Override
    public void convertFromObj(Object obj) {
        payload = obj;
        // Marshallable payloads are packed directly; anything else is wrapped in a
        // YypObjectMarshal.
        if (payload instanceof Marshallable) {
            contents.add((Marshallable) payload);
        } else {
            contents.add(new YypObjectMarshal(payload));
        }
    }

}
