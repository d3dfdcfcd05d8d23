/*
 * Response packet for MPacketReq carrying one MChannelRsp in both mChannelRsp and contents. It
 * mirrors the request's decoding, content type and RPC info handling, but with the response
 * default URI. withContext copies request values into fields the response left unset and merges
 * mobileExtend so that request-only keys are added.
 */
package com.yy.anka.io.codec.protocol;

import com.google.common.collect.Maps;
import com.yy.anka.io.codec.AnkaPacket;
import com.yy.anka.io.codec.ContextConvertable;
import com.yy.anka.io.codec.URIUtils;
import com.yy.anka.io.codec.content.ContentTypeAvailable;
import com.yy.anka.io.codec.protocol.bean.MChannel;
import com.yy.anka.io.codec.protocol.bean.MChannelRsp;
import com.yy.anka.io.rpc.parse.SrvRPCInfo;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.exception.PackException;

import java.lang.reflect.Type;

public class MPacketRsp extends AnkaPacket<SrvRPCInfo> implements ContentTypeAvailable, ContextConvertable<MPacketReq> {

    public MChannelRsp mChannelRsp;

    @Override
    public void unmarshalContent(Unpack unpack) {

        if (mChannelRsp == null) {
            mChannelRsp = new MChannelRsp();
            contents.add(mChannelRsp);
        }
        super.unmarshalContent(unpack);
        this.unpack = unpack;
    }

    @Override
    public SrvRPCInfo generatorRPCInfo() {
        SrvRPCInfo srvRPCInfo = new SrvRPCInfo();
        YYPHeader yypHeader = (YYPHeader) header;
        srvRPCInfo.setUri(yypHeader.uri);
        srvRPCInfo.setMax(mChannelRsp.maxType);
        srvRPCInfo.setMin(mChannelRsp.minType);
        return srvRPCInfo;
    }

    @Override
    public void parseFromRPCInfo(SrvRPCInfo rpcInfo) {
        int uri = rpcInfo.getUri();
        if (uri == 0) {
            // Zero URI falls back to MOB_RESP_URI.
            uri = URIUtils.MOB_RESP_URI;
        }
        header = new YYPHeader(uri);
        // The short casts truncate, so 40000 is stored as -25536.
        mChannelRsp.maxType = (short) rpcInfo.getMax();
        mChannelRsp.minType = (short) rpcInfo.getMin();
    }

    @Override
    public String getContentType() {
        return mChannelRsp != null ? mChannelRsp.getContentType() : null;
    }

    @Override
    public void setContentType(String contentType) {
        if (mChannelRsp == null) {
            mChannelRsp = new MChannelRsp();
            contents.add(mChannelRsp);
        }
        mChannelRsp.setContentType(contentType);
    }

    @Override
    public Object convertToObj(Type objType) {
        return mChannelRsp.convertToObj(objType);
    }

    @Override
    public void convertFromObj(Object obj) {
        if (obj == null) {
            throw new PackException("obj is null");
        }

        // An object of exactly the MChannelRsp class replaces the current channel in contents;
        // every other type is converted, without rejection, into the existing or a new
        // MChannelRsp.
        if (obj.getClass() == MChannelRsp.class) {
            contents.remove(mChannelRsp);
            mChannelRsp = (MChannelRsp) obj;
            contents.add(mChannelRsp);
        } else {
            if (mChannelRsp == null) {
                mChannelRsp = new MChannelRsp();
                contents.add(mChannelRsp);
            }
            mChannelRsp.convertFromObj(obj);
        }
    }

    @Override
    public void withContext(MPacketReq context) {
        MChannel mChannel = context.mChannel;
        // Fields are filled only when unset (null or zero), so values the handler set are kept.
        // For example, a response uid of 0 takes the request uid, while a response uid of 5 stays
        // 5.
        if (mChannelRsp.appId == null) {
            mChannelRsp.appId = mChannel.appId;
        }
        if (mChannelRsp.topSid == 0) {
            mChannelRsp.topSid = mChannel.topSid;
        }
        if (mChannelRsp.subSid == 0) {
            mChannelRsp.subSid = mChannel.subSid;
        }
        if (mChannelRsp.uid == 0) {
            mChannelRsp.uid = mChannel.uid;
        }
        if (mChannelRsp.mobileExtend == null) {
            // A null response map takes the request's map object, which both packets then share.
            mChannelRsp.mobileExtend = mChannel.mobileExtend;
        } else {
            // Adds only the request keys missing from the response: a response {k=x} and a request
            // {k=y, j=z} give {k=x, j=z}.
            mChannelRsp.mobileExtend.putAll(Maps.difference(mChannelRsp.mobileExtend, mChannel.mobileExtend).entriesOnlyOnRight());
        }
    }
}
