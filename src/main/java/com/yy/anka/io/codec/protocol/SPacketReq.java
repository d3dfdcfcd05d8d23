/*
 * Service request packet whose body is a single SChannel, held both in the sChannel field and in
 * the inherited contents list. Decoding goes through unmarshalContent, which sets up the SChannel
 * before the superclass reads. Encoding starts from parseFromRPCInfo, which builds the YYPHeader
 * and copies the service and function names into the channel. Content type, object conversion and
 * RPC info are all read from or passed to that one channel, so it must exist before
 * parseFromRPCInfo or convertToObj is called.
 */
package com.yy.anka.io.codec.protocol;

import com.yy.anka.io.codec.AnkaPacket;
import com.yy.anka.io.codec.URIUtils;
import com.yy.anka.io.codec.content.ContentTypeAvailable;
import com.yy.anka.io.codec.protocol.bean.Channel;
import com.yy.anka.io.codec.protocol.bean.SChannel;
import com.yy.anka.io.rpc.parse.ServiceRPCInfo;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.exception.PackException;

import java.lang.reflect.Type;

public class SPacketReq extends AnkaPacket<ServiceRPCInfo> implements ContentTypeAvailable {
    public SChannel sChannel;

    @Override
    public void unmarshalContent(Unpack unpack) {
        // The channel is created and added to contents only when absent, so a channel set earlier
        // through setContentType or convertFromObj is decoded into rather than duplicated.
        if (null == sChannel) {
            sChannel = new SChannel();
            contents.add(sChannel);
        }
        super.unmarshalContent(unpack);
        this.unpack = unpack;
    }


    @Override
    public ServiceRPCInfo generatorRPCInfo() {
        ServiceRPCInfo serviceRPCInfo = new ServiceRPCInfo();
        YYPHeader yypHeader = (YYPHeader) header;
        serviceRPCInfo.setUri(yypHeader.uri);
        serviceRPCInfo.setServiceName(sChannel.serviceName);
        serviceRPCInfo.setFunctionName(sChannel.functionName);
        return serviceRPCInfo;
    }

    @Override
    public void parseFromRPCInfo(ServiceRPCInfo rpcInfo) {
        int uri = rpcInfo.getUri();
        // A uri of 0 counts as unset and falls back to the default service request uri.
        if (uri == 0) {
            uri = URIUtils.SERVICE_REQ_URI;
        }
        header = new YYPHeader(uri);
        sChannel.serviceName = rpcInfo.getServiceName();
        sChannel.functionName = rpcInfo.getFunctionName();
    }

    @Override
    public String getContentType() {
        return sChannel != null ? sChannel.getContentType() : null;
    }

    @Override
    public void setContentType(String contentType) {
        if (sChannel == null) {
            sChannel = new SChannel();
            contents.add(sChannel);
        }
        sChannel.setContentType(contentType);
    }

    @Override
    public Object convertToObj(Type objType) {
        return sChannel.convertToObj(objType);
    }

    @Override
    public void convertFromObj(Object obj) {
        if (obj == null) {
            throw new PackException("object is null");
        }
        Class clazz = obj.getClass();
        if (clazz == SChannel.class) {
            // Removing the old channel before adding the new one keeps exactly one SChannel in
            // contents.
            contents.remove(sChannel);
            sChannel = (SChannel) obj;
            contents.add(sChannel);
        } else if (clazz == Channel.class) {
            if (sChannel == null) {
                sChannel = new SChannel();
                contents.add(sChannel);
            }
            sChannel.convertFromObj(obj);
        } else {
            throw new PackException("invalid object type: " + obj.getClass().getName());
        }
    }
}
