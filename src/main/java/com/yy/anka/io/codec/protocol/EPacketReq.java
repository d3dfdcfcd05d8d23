/*
 * Request packet carrying one EChannel, whose maxType and minType become the max and min of a
 * SrvRPCInfo together with the header URI. unmarshalContent registers the channel before inherited
 * decoding. parseFromRPCInfo works in the reverse direction and needs eChannel already set.
 */
package com.yy.anka.io.codec.protocol;

import com.yy.anka.io.codec.AnkaPacket;
import com.yy.anka.io.codec.URIUtils;
import com.yy.anka.io.codec.protocol.bean.Channel;
import com.yy.anka.io.codec.protocol.bean.EChannel;
import com.yy.anka.io.rpc.parse.SrvRPCInfo;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.exception.PackException;

import java.lang.reflect.Type;

public class EPacketReq extends AnkaPacket<SrvRPCInfo> {

    public EChannel eChannel;
    @Override
    public void unmarshalContent(Unpack unpack) {

        if (eChannel == null) {
            eChannel = new EChannel();
            contents.add(eChannel);
        }
        super.unmarshalContent(unpack);
        this.unpack = unpack;
    }

    @Override
    public SrvRPCInfo generatorRPCInfo() {
        SrvRPCInfo srvRPCInfo = new SrvRPCInfo();
        YYPHeader yypHeader = (YYPHeader) header;
        srvRPCInfo.setUri(yypHeader.uri);
        srvRPCInfo.setMax(eChannel.maxType);
        srvRPCInfo.setMin(eChannel.minType);
        return srvRPCInfo;
    }

    @Override
    public void parseFromRPCInfo(SrvRPCInfo rpcInfo) {
        int uri = rpcInfo.getUri();
        // Zero URI means unset and selects the default ENT request URI.
        if (uri == 0) uri = URIUtils.ENT_REQ_URI;
        header = new YYPHeader(uri);
        eChannel.maxType = rpcInfo.getMax();
        eChannel.minType = rpcInfo.getMin();
    }

    @Override
    public Object convertToObj(Type objType) {
        return eChannel.convertToObj(objType);
    }

    @Override
    public void convertFromObj(Object obj) {
        if (obj == null){
            throw new PackException("object is null");
        }
        Class clazz = obj.getClass();
        // An EChannel argument is adopted and appended to contents, and a plain Channel is
        // converted into the existing or a new EChannel. Any other class is rejected, unlike the
        // AChannel request, which converts any object.
        if (clazz == EChannel.class) {
            eChannel = (EChannel) obj;
            contents.add(eChannel);
        } else if (clazz == Channel.class) {
            if (eChannel == null) {
                eChannel = new EChannel();
                contents.add(eChannel);
            }
            eChannel.convertFromObj(obj);
        } else {
            throw new PackException("invalid object type: " + obj.getClass().getName());
        }
    }
}
