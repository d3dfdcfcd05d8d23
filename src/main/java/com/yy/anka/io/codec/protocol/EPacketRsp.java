/*
 * Response packet for EPacketReq carrying one EChannelRsp, whose maxType2 and minType2 map to the
 * SrvRPCInfo max and min. withContext fills the response from the request. Scalar fields are
 * copied only when unset, and the info and extendInfo maps are merged so request entries are added
 * without overriding the response's own.
 */
package com.yy.anka.io.codec.protocol;

import com.google.common.collect.Maps;
import com.yy.anka.io.codec.AnkaPacket;
import com.yy.anka.io.codec.ContextConvertable;
import com.yy.anka.io.codec.URIUtils;
import com.yy.anka.io.codec.protocol.bean.EChannel;
import com.yy.anka.io.codec.protocol.bean.EChannelRsp;
import com.yy.anka.io.rpc.parse.SrvRPCInfo;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.exception.PackException;

import java.lang.reflect.Type;

public class EPacketRsp extends AnkaPacket<SrvRPCInfo> implements ContextConvertable<EPacketReq> {

    public EChannelRsp eChannelRsp;

    @Override
    public void unmarshalContent(Unpack unpack) {

        if (eChannelRsp == null) {
            eChannelRsp = new EChannelRsp();
            contents.add(eChannelRsp);
        }
        super.unmarshalContent(unpack);
        this.unpack = unpack;
    }

    @Override
    public String toString() {
        // The output leaves out super.toString().
        return "EPacketRsp{" +
                        "eChannelRsp=" + eChannelRsp + "header=" + header +
                        '}';
    }

    @Override
    public SrvRPCInfo generatorRPCInfo() {
        SrvRPCInfo srvRPCInfo = new SrvRPCInfo();
        YYPHeader yypHeader = (YYPHeader) header;
        srvRPCInfo.setUri(yypHeader.uri);
        srvRPCInfo.setMax(eChannelRsp.maxType2);
        srvRPCInfo.setMin(eChannelRsp.minType2);
        return srvRPCInfo;
    }

    @Override
    public void parseFromRPCInfo(SrvRPCInfo rpcInfo) {
        int uri = rpcInfo.getUri();
        // Zero URI selects the default ENT response URI.
        if (uri == 0) uri = URIUtils.ENT_RESP_URI;
        header = new YYPHeader(uri);
        eChannelRsp.maxType2 = rpcInfo.getMax();
        eChannelRsp.minType2 = rpcInfo.getMin();
    }

    @Override
    public Object convertToObj(Type objType) {
        return eChannelRsp.convertToObj(objType);
    }

    @Override
    public void convertFromObj(Object obj) {
        if (obj == null){
            throw new PackException("obj is null");
        }
        // An object of exactly the EChannelRsp class is adopted as the channel; anything else is
        // converted into the existing or a new EChannelRsp.
        if (obj.getClass() == EChannelRsp.class) {
            eChannelRsp = (EChannelRsp) obj;
            contents.add(eChannelRsp);
        } else {
            if (eChannelRsp == null) {
                eChannelRsp = new EChannelRsp();
                contents.add(eChannelRsp);
            }
            eChannelRsp.convertFromObj(obj);
        }
    }

    @Override
    public void withContext(EPacketReq context) {
        EChannel eChannel = context.eChannel;
        // Each field is copied only when the response left it unset (null for references, zero for
        // numbers), so values set by the handler win.
        if (eChannelRsp.appId == null) {
            eChannelRsp.appId = eChannel.appId;
        }
        if (eChannelRsp.topSid == 0) {
            eChannelRsp.topSid = eChannel.topSid;
        }
        if (eChannelRsp.subSid == 0) {
            eChannelRsp.subSid = eChannel.subSid;
        }
        if (eChannelRsp.uid == 0) {
            eChannelRsp.uid = eChannel.uid;
        }
        if (eChannelRsp.moduleId == null) {
            eChannelRsp.moduleId = eChannel.moduleId;
        }
        // A null response map takes the request's map object itself, so both packets then share
        // it.
        if (eChannelRsp.info == null) {
            eChannelRsp.info = eChannel.info;
        } else {
            // entriesOnlyOnRight yields the request entries whose keys the response lacks.
            // Example: a response {a=1} and a request {a=2, b=3} leave the response as {a=1, b=3}.
            eChannelRsp.info.putAll(Maps.difference(eChannelRsp.info, eChannel.info).entriesOnlyOnRight());
        }
        if (eChannelRsp.extendInfo == null) {
            eChannelRsp.extendInfo = eChannel.extendInfo;
        } else {
            eChannelRsp.extendInfo.putAll(Maps.difference(eChannelRsp.extendInfo, eChannel.extendInfo).entriesOnlyOnRight());
        }
    }
}
