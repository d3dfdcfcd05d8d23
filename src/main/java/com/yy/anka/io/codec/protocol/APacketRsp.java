/*
 * Response packet for the AChannel request, carrying one AChannelRsp held both in aChannelRsp and
 * in contents. Decoding, RPC info extraction and filling mirror the request side but use the
 * response default URI. withContext copies request routing data onto the response, so both the
 * response channel and the request's aChannel must be set before it is called.
 */
package com.yy.anka.io.codec.protocol;

import com.yy.anka.io.codec.AnkaPacket;
import com.yy.anka.io.codec.ContextConvertable;
import com.yy.anka.io.codec.URIUtils;
import com.yy.anka.io.codec.content.ContentTypeAvailable;
import com.yy.anka.io.codec.protocol.bean.AChannel;
import com.yy.anka.io.codec.protocol.bean.AChannelRsp;
import com.yy.anka.io.rpc.parse.UriRPCInfo;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.exception.PackException;

import java.lang.reflect.Type;

public class APacketRsp extends AnkaPacket<UriRPCInfo> implements ContentTypeAvailable,
                ContextConvertable<APacketReq> {

    public AChannelRsp aChannelRsp;
    @Override
    public void unmarshalContent(Unpack unpack) {
        if (aChannelRsp == null) {
            aChannelRsp = new AChannelRsp();
            contents.add(aChannelRsp);
        }
        super.unmarshalContent(unpack);
        this.unpack = unpack;
    }

    @Override
    public UriRPCInfo generatorRPCInfo() {
        UriRPCInfo uriRPCInfo = new UriRPCInfo();
        YYPHeader yypHeader = (YYPHeader) header;
        uriRPCInfo.setUri(yypHeader.uri);
        uriRPCInfo.setServiceName(aChannelRsp.serviceName);
        uriRPCInfo.setFunctionName(aChannelRsp.functionName);
        return uriRPCInfo;
    }

    @Override
    public void parseFromRPCInfo(UriRPCInfo rpcInfo) {
        int uri = rpcInfo.getUri();
        if (uri == 0)
            uri = URIUtils.ANKA_SRV_RESP_URI;
        header = new YYPHeader(uri);
        aChannelRsp.serviceName = rpcInfo.getServiceName();
        aChannelRsp.functionName = rpcInfo.getFunctionName();
    }

    @Override
    public String getContentType() {
        // Reads protoType directly, the same field withContext copies from the request.
        return aChannelRsp.protoType;
    }

    @Override
    public void setContentType(String contentType) {
        if (aChannelRsp == null) {
            aChannelRsp = new AChannelRsp();
            contents.add(aChannelRsp);
        }
        aChannelRsp.setContentType(contentType);
    }

    @Override
    public Object convertToObj(Type objType) {
        return aChannelRsp.convertToObj(objType);
    }

    @Override
    public void convertFromObj(Object obj) {
        if (obj == null) {
            throw new PackException("obj is null");
        }
        // An AChannelRsp instance replaces the current one in contents; any other type, including
        // subclasses, is converted into the existing or a new AChannelRsp.
        if (obj.getClass() == AChannelRsp.class) {
            contents.remove(aChannelRsp);
            aChannelRsp = (AChannelRsp) obj;
            contents.add(aChannelRsp);
        } else {
            if (aChannelRsp == null) {
                aChannelRsp = new AChannelRsp();
                contents.add(aChannelRsp);
            }
            aChannelRsp.convertFromObj(obj);
        }
    }

    @Override
    public void withContext(APacketReq context) {
        //消息透传
        AChannel aChannel = context.aChannel;

        // appId is copied only when the response has none, so a value set by the handler is kept.
        if (aChannelRsp.appId == null) {
            aChannelRsp.appId = aChannel.appId;
        }

        // The remaining fields go the other way: whenever the request carries a non-null value it
        // overwrites the response. For example, a response instid that is already set is replaced
        // by the request's instid if that is non-null.
        if (aChannel.instid != null) {
            aChannelRsp.instid = aChannel.instid;
        }
        if (aChannel.traceId != null) {
            aChannelRsp.traceId = aChannel.traceId;
        }

        if (aChannel.context != null) {
            aChannelRsp.context = aChannel.context;
        }


        if (aChannel.serverId != null) {
            aChannelRsp.serverId = aChannel.serverId;
        }


        // uid uses zero as unset: a request uid of 7 replaces a response uid of 5, while a request
        // uid of 0 leaves 5 in place.
        if (aChannel.uid != 0) {
            aChannelRsp.uid = aChannel.uid;
        }

        if (aChannel.protoType != null) {
            aChannelRsp.protoType = aChannel.protoType;
        }
    }

    @Override
    public String toString() {
        return "APacketRsp{" +
                        "aChannelRsp=" + aChannelRsp +
                        ", header=" + header +
                        "} " + super.toString();
    }
}
