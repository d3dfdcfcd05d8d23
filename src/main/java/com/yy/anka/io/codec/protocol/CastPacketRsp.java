/*
 * Cast response decoded field by field rather than through contents: a binary context, an unsigned
 * result code and a message. It supports only decoding and printing; RPC info generation returns
 * null, and the build and conversion methods throw AnkaException.
 */
package com.yy.anka.io.codec.protocol;

import com.yy.anka.io.codec.AnkaPacket;
import com.yy.anka.io.rpc.exception.AnkaException;
import com.yy.anka.io.rpc.parse.RPCInfo;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.util.Uint;

import java.lang.reflect.Type;

import java.util.Base64;

public class CastPacketRsp extends AnkaPacket {
    public byte[] context;
    public Uint rescode;
    public String resMsg;

    @Override
    public void unmarshalContent(Unpack unpack) {
        // Pop order must match the wire order: varbin context, then uint rescode, then varstr
        // resMsg.
        context = unpack.popVarbin();
        rescode = unpack.popUInt();
        resMsg = unpack.popVarstr();
        this.unpack = unpack;
    }

    @Override
    public RPCInfo generatorRPCInfo() {
        return null;
    }

    @Override
    public void parseFromRPCInfo(RPCInfo rpcInfo) {
        throw new AnkaException("unsupport method");
    }

    @Override
    public String toString() {
        // The binary context is printed Base64-encoded, or as an empty string when it is null or
        // zero length.
        Base64.Encoder encoder = Base64.getEncoder();
        return "CastPacketRsp{" +
                "context='" + ((context != null && context.length != 0) ? encoder.encodeToString(context) : "") + '\'' +
                ", rescode=" + rescode +
                ", resMsg='" + resMsg + '\'' +
                "} " + super.toString();
    }

    @Override
    public Object convertToObj(Type objType) {
        throw new AnkaException("unsupport method");
    }

    @Override
    public void convertFromObj(Object obj) {
        throw new AnkaException("unsupport method");
    }
}
