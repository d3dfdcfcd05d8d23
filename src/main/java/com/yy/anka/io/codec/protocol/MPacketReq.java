/*
 * Request packet carrying one MChannel, used like the EChannel request but with a content type
 * exposed through ContentTypeAvailable. The header URI and the channel's short maxType and minType
 * form the SrvRPCInfo. parseFromRPCInfo writes them back and needs mChannel already set, for
 * example by setContentType or convertFromObj.
 */
package com.yy.anka.io.codec.protocol;

import com.yy.anka.io.codec.AnkaPacket;
import com.yy.anka.io.codec.URIUtils;
import com.yy.anka.io.codec.content.ContentTypeAvailable;
import com.yy.anka.io.codec.protocol.bean.Channel;
import com.yy.anka.io.codec.protocol.bean.MChannel;
import com.yy.anka.io.rpc.parse.SrvRPCInfo;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.exception.PackException;

import java.lang.reflect.Type;

public class MPacketReq extends AnkaPacket<SrvRPCInfo> implements ContentTypeAvailable {

    public MChannel mChannel;

    @Override
    public void unmarshalContent(Unpack unpack) {

        // Registered before inherited decoding and only when absent, so a channel set earlier by
        // setContentType is reused.
        if (mChannel == null) {
            mChannel = new MChannel();
            contents.add(mChannel);
        }
        super.unmarshalContent(unpack);
        this.unpack = unpack;
    }

    @Override
    public SrvRPCInfo generatorRPCInfo() {
        SrvRPCInfo srvRPCInfo = new SrvRPCInfo();
        YYPHeader yypHeader = (YYPHeader) header;
        srvRPCInfo.setUri(yypHeader.uri);
        srvRPCInfo.setMax(mChannel.maxType);
        srvRPCInfo.setMin(mChannel.minType);
        return srvRPCInfo;
    }

    @Override
    public void parseFromRPCInfo(SrvRPCInfo rpcInfo) {
        int uri = rpcInfo.getUri();
        if (uri == 0) {
            // Zero URI means unset and selects the MOB_REQ_URI default.
            uri = URIUtils.MOB_REQ_URI;
        }
        header = new YYPHeader(uri);
        // The casts to short keep only the low 16 bits, so a max of 40000 becomes -25536.
        mChannel.maxType = (short) rpcInfo.getMax();
        mChannel.minType = (short) rpcInfo.getMin();
    }

    @Override
    public String getContentType() {
        // Returns null rather than failing when no channel exists yet.
        return mChannel != null ? mChannel.getContentType() : null;
    }

    @Override
    public void setContentType(String contentType) {
        if (mChannel == null) {
            mChannel = new MChannel();
            contents.add(mChannel);
        }
        mChannel.setContentType(contentType);
    }

    @Override
    public Object convertToObj(Type objType) {
        return mChannel.convertToObj(objType);
    }

    @Override
    public void convertFromObj(Object obj) {
        if (obj == null) {
            throw new PackException("object is null");
        }

        Class clazz = obj.getClass();
        // An MChannel argument replaces the current one, which is first removed from contents. A
        // plain Channel is converted into the existing or a new MChannel, and other classes raise
        // PackException.
        if (clazz == MChannel.class) {
            contents.remove(mChannel);
            mChannel = (MChannel) obj;
            contents.add(mChannel);
        } else if (clazz == Channel.class) {
            if (mChannel == null) {
                mChannel = new MChannel();
                contents.add(mChannel);
            }
            mChannel.convertFromObj(obj);
        } else {
            throw new PackException("invalid object type: " + obj.getClass().getName());
        }
    }
}
