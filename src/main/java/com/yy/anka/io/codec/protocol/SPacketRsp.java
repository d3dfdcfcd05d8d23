/*
 * Service response packet built around one SChannelRsp, in the same way as the request packet.
 * unmarshalContent prepares the channel before decoding, parseFromRPCInfo sets the header and
 * names, and content type and conversions go through the channel. withContext is the extra step:
 * it copies routing and tracing fields from the matching SPacketReq into this response, so the
 * reply carries the caller's identifiers.
 */
package com.yy.anka.io.codec.protocol;

import com.yy.anka.io.codec.AnkaPacket;
import com.yy.anka.io.codec.ContextConvertable;
import com.yy.anka.io.codec.URIUtils;
import com.yy.anka.io.codec.content.ContentTypeAvailable;
import com.yy.anka.io.codec.protocol.bean.SChannel;
import com.yy.anka.io.codec.protocol.bean.SChannelRsp;
import com.yy.anka.io.rpc.parse.ServiceRPCInfo;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.exception.PackException;

import java.lang.reflect.Type;

public class SPacketRsp extends AnkaPacket<ServiceRPCInfo> implements ContentTypeAvailable,ContextConvertable<SPacketReq> {

    public SChannelRsp sChannelRsp;

    @Override
    public void unmarshalContent(Unpack unpack) {
        if (null == sChannelRsp) {
            sChannelRsp = new SChannelRsp();
            contents.add(sChannelRsp);
        }
        super.unmarshalContent(unpack);
        this.unpack = unpack;
    }


    @Override
    public ServiceRPCInfo generatorRPCInfo() {
        ServiceRPCInfo serviceRPCInfo = new ServiceRPCInfo();
        YYPHeader yypHeader = (YYPHeader) header;
        serviceRPCInfo.setUri(yypHeader.uri);
        serviceRPCInfo.setServiceName(sChannelRsp.serviceName);
        serviceRPCInfo.setFunctionName(sChannelRsp.functionName);
        return serviceRPCInfo;
    }

    @Override
    public void parseFromRPCInfo(ServiceRPCInfo rpcInfo) {
        int uri = rpcInfo.getUri();
        // An unset uri of 0 becomes the default service response uri, e.g. rpcInfo uri 0 gives
        // SERVICE_RESP_URI, while any non-zero uri is kept.
        if (uri == 0) {
            uri = URIUtils.SERVICE_RESP_URI;
        }
        header = new YYPHeader(uri);
        sChannelRsp.serviceName = rpcInfo.getServiceName();
        sChannelRsp.functionName = rpcInfo.getFunctionName();
    }

    @Override
    public String getContentType() {
        return sChannelRsp.protoType;
    }

    @Override
    public void setContentType(String contentType) {
        if (sChannelRsp == null) {
            sChannelRsp = new SChannelRsp();
            contents.add(sChannelRsp);
        }
        sChannelRsp.setContentType(contentType);
    }

    @Override
    public Object convertToObj(Type objType) {
        return sChannelRsp.convertToObj(objType);
    }

    @Override
    public void convertFromObj(Object obj) {
        if (obj == null) {
            throw new PackException("obj is null");
        }
        // Only an exact SChannelRsp replaces the channel; any other object, including subclasses,
        // is handed to the channel's own convertFromObj.
        if (obj.getClass() == SChannelRsp.class) {
            contents.remove(sChannelRsp);
            sChannelRsp = (SChannelRsp) obj;
            contents.add(sChannelRsp);
        } else {
            if (sChannelRsp == null) {
                sChannelRsp = new SChannelRsp();
                contents.add(sChannelRsp);
            }
            sChannelRsp.convertFromObj(obj);
        }
    }

    @Override
    public void withContext(SPacketReq context) {
        // Both this response's channel and the request's channel must be non-null, as both are
        // dereferenced without checks.
        SChannel sChannel = context.sChannel;

        // appId is the one field copied only when the response lacks it; the fields below
        // overwrite the response whenever the request has a value.
        if (sChannelRsp.appId == null) {
            sChannelRsp.appId = sChannel.appId;
        }

        if (sChannel.instid != null) {
            sChannelRsp.instid = sChannel.instid;
        }

        if (sChannel.traceId != null) {
            sChannelRsp.traceId = sChannel.traceId;
        }

        if (sChannel.context != null) {
            sChannelRsp.context = sChannel.context;
        }

        if (sChannel.serverId != null) {
            sChannelRsp.serverId = sChannel.serverId;
        }

        // uid uses 0 as no value, e.g. a request uid of 42 replaces the response uid, while 0
        // leaves it unchanged.
        if (sChannel.uid != 0) {
            sChannelRsp.uid = sChannel.uid;
        }

        if (sChannel.protoType != null) {
            sChannelRsp.protoType = sChannel.protoType;
        }
    }

    @Override
    public String toString() {
        return "SPacketRsp{" +
                "sChannelRsp=" + sChannelRsp +
                ", header=" + header +
                "} " + super.toString();
    }
}
