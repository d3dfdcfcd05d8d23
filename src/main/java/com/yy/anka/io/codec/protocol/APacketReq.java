/*
 * Request packet whose body is a single AChannel, kept both in the aChannel field and in the
 * inherited contents list. On receipt, unmarshalContent registers the channel before inherited
 * decoding, and generatorRPCInfo then reads the header URI and the channel's service and function
 * names. On send, the channel must already exist, through setContentType or convertFromObj, before
 * parseFromRPCInfo fills the header and names.
 */
package com.yy.anka.io.codec.protocol;

import com.yy.anka.io.codec.AnkaPacket;
import com.yy.anka.io.codec.URIUtils;
import com.yy.anka.io.codec.content.ContentTypeAvailable;
import com.yy.anka.io.codec.protocol.bean.AChannel;
import com.yy.anka.io.codec.protocol.bean.Channel;
import com.yy.anka.io.rpc.parse.UriRPCInfo;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.exception.PackException;

import java.lang.reflect.Type;

public class APacketReq extends AnkaPacket<UriRPCInfo> implements ContentTypeAvailable {

    public AChannel aChannel;

    @Override
    public void unmarshalContent(Unpack unpack) {

        // the channel struct is unpacked as part of the content
        if (aChannel == null) {
            // Created only when absent, so a channel set earlier by convertFromObj or
            // setContentType is reused rather than added to contents a second time.
            aChannel = new AChannel();
            contents.add(aChannel);
        }
        super.unmarshalContent(unpack);
        this.unpack = unpack;
    }

    @Override
    public UriRPCInfo generatorRPCInfo() {
        UriRPCInfo uriRPCInfo = new UriRPCInfo();
        // The cast assumes the header was decoded or built as a YYPHeader.
        YYPHeader yypHeader = (YYPHeader) header;
        uriRPCInfo.setUri(yypHeader.uri);
        uriRPCInfo.setServiceName(aChannel.serviceName);
        uriRPCInfo.setFunctionName(aChannel.functionName);
        return uriRPCInfo;
    }

    @Override
    public void parseFromRPCInfo(UriRPCInfo rpcInfo) {
        int uri = rpcInfo.getUri();
        // A zero URI means unset, so the default Anka service request URI is used.
        if (uri == 0)
            uri = URIUtils.ANKA_SRV_REQ_URI;
        header = new YYPHeader(uri);
        aChannel.serviceName = rpcInfo.getServiceName();
        aChannel.functionName = rpcInfo.getFunctionName();
    }

    @Override
    public String getContentType() {
        return aChannel != null ? aChannel.getContentType() : null;
    }

    @Override
    public void setContentType(String contentType) {
        if (aChannel == null) {
            aChannel = new AChannel();
            contents.add(aChannel);
        }
        aChannel.setContentType(contentType);
    }

    @Override
    public Object convertToObj(Type objType) {
        return aChannel.convertToObj(objType);
    }

    @Override
    public void convertFromObj(Object obj) {
        if (obj == null) {
            throw new PackException("object is null");
        }
        Class clazz = obj.getClass();
        // Exact class match: a subclass of AChannel falls to the last branch. An AChannel argument
        // replaces the current one, which is removed first so the old channel is not left in
        // contents.
        if (clazz == AChannel.class) {
            contents.remove(aChannel);
            aChannel = (AChannel) obj;
            contents.add(aChannel);
        } else if (clazz == Channel.class) {
            if (aChannel == null) {
                aChannel = new AChannel();
                contents.add(aChannel);
            }
            aChannel.convertFromObj(obj);
        } else {
            if (aChannel == null) {
                aChannel = new AChannel();
                contents.add(aChannel);
            }
            aChannel.convertFromObj(obj);
        }
    }
}
