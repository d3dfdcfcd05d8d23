/*
 * Holds a service response and converts it to and from the wire format, carrying either a result
 * payload or an error code and message. marshal fills defaults, writes the header fields in a
 * fixed order and then, only for code 200, writes the payload through a marshal chosen by
 * protoType. unmarshal reads the same order and keeps the payload as a size-prefixed holder.
 * convertToObj must run after unmarshal, because it decodes that held payload into the type the
 * caller asks for.
 */
package com.yy.anka.io.codec.protocol.bean;

import com.yy.anka.io.codec.Convertable;
import com.yy.anka.io.codec.content.ContentTypeAvailable;
import com.yy.anka.io.codec.content.ContentTypeMarshalMapper;
import com.yy.anka.io.marshal.TypeBuildMarshal;
import com.yy.anka.io.rpc.exception.AnkaException;
import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.marshal.IntSizeMarshal;
import com.yy.ent.commons.protopack.util.MarshallUtils;
import com.yy.ent.commons.protopack.util.Uint;
import com.yy.ent.commons.protopack.util.Ulong;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Base64;

/**
 * T is the type of the decoded payload; getContentType and setContentType read and write
 * protoType, which picks the payload marshal.
 */
public class SChannelRsp<T> implements Convertable,
        Marshallable, ContentTypeAvailable {
	
    private static final Logger logger = LoggerFactory.getLogger(SChannelRsp.class);

    public Uint appId ;
    public byte[] context ;
    public Uint instid ;
    public Uint resCode ;
    public String resMsg ;
    public long uid ;
    public String serviceName ;
    public String functionName ;
    public String protoType ;
    public Map<String, String> serverHeaders ; // 额外信息
    public String traceId ; // 调用链Id
    public Ulong serverId ;

    /**
     * Set directly, through setPayload or convertFromObj before marshal, and by convertToObj after
     * unmarshal.
     */
    public T payload ;

    /**
     * Filled only by unmarshal and read by convertToObj, so it stays null on an instance that was
     * only built and marshalled.
     */
    private IntSizeMarshal sizeContet ;

    /**
     * The write order here has to match the read order in unmarshal field for field, or every
     * field after a change is misread.
     */
    public void marshal(Pack pack) {
        // Runs first so that resCode is never null at the 200 check below, and so that appId and
        // serverHeaders are written as 0 and an empty map rather than as null.
        initDefValue();
        pack.putVarbin(context);
   		pack.putUInt(resCode);
        pack.putVarstr(resMsg);
        pack.putUlong(new Ulong(uid));
        pack.putUInt(appId);
        pack.putUInt(instid);
        pack.putVarstr(serviceName);
        pack.putVarstr(functionName);
        pack.putVarstr(protoType);
        // Only a success code carries a payload; for example, resCode 500 writes an empty
        // 32-bit-length string in the payload's place.
        if (resCode.intValue() == 200) {
            TypeBuildMarshal typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(getContentType());
            typeBuildMarshal.setObject(payload);
            pack.putMarshallable(new IntSizeMarshal(typeBuildMarshal));
        } else {
            pack.putVarstr32("");
        }

        // The headers map comes after the payload, so reading it depends on the payload block
        // being consumed in full first.
        MarshallUtils.packMap(pack, serverHeaders, String.class, String.class);
        pack.putUlong(serverId);
        pack.putVarstr(traceId);
    }

    /**
     * Fills only appId, resCode and serverHeaders; a null resCode becomes 200, so a response built
     * without a code is sent as a success.
     */
    private void initDefValue(){
        if(appId==null )
        {
            appId=new Uint(0);
        }
        if(resCode==null )
        {
            resCode=new Uint(200);
        }
        if(serverHeaders == null)
        	serverHeaders = new HashMap<String, String>();
    }
    /**
     * Reads the fields in marshal's order; the payload is kept in its size-prefixed form instead
     * of being decoded here.
     */
    public void unmarshal(Unpack unpack) {
        context = unpack.popVarbin();
        resCode=unpack.popUInt();
        resMsg= unpack.popVarstr();
        uid=unpack.popUlong().longValue();
        appId=unpack.popUInt();
        instid = unpack.popUInt() ;
        serviceName= unpack.popVarstr();
        functionName =unpack.popVarstr();
        protoType =unpack.popVarstr();

        // With no payload template set, the holder gets a null marshal, which leaves decoding to
        // convertToObj once the target type is known.
        TypeBuildMarshal typeBuildMarshal=null;
        if(null!=payload)
        {
            typeBuildMarshal= ContentTypeMarshalMapper.getMarshal(getContentType());
            typeBuildMarshal.setObject(payload);
        }

        sizeContet=(IntSizeMarshal)unpack.popMarshallable(new IntSizeMarshal(typeBuildMarshal));
        serverHeaders = MarshallUtils.unpackMap(unpack, String.class, String.class, false);
        serverId = unpack.popUlong();
        traceId = unpack.popVarstr();
    }
    
    /**
     * Unchecked cast: a value of the wrong type is accepted here and fails only where payload is
     * later used as T.
     */
    public void setPayload(Object data){
		payload = (T) data;
    		
    }

    @Override
    public String toString() {
    	Base64.Encoder base64Encoder = Base64.getEncoder();
        StringBuilder sb = new StringBuilder();
        sb.append("SChannelRsp{");
        sb.append("appId=").append(appId).append(", ");
        // Raw context bytes are shown as Base64; null or zero-length context prints as an empty
        // string.
        sb.append("context='").append((context != null && context.length > 0) ? base64Encoder.encodeToString(context) : "").append('\'');
        sb.append(", ");
        sb.append("instid=").append(instid).append(", ");
        sb.append("resCode=").append(resCode).append(", ");
        sb.append("resMsg=").append('\'').append(resMsg).append('\'').append(", ");
        sb.append("uid=").append(uid).append(", ");
        sb.append("serviceName=").append('\'').append(serviceName).append('\'').append(", ");
        sb.append("functionName=").append('\'').append(functionName).append('\'').append(", ");
        sb.append("protoType=").append('\'').append(protoType).append('\'').append(", ");
        sb.append("serverHeaders=").append(serverHeaders).append(", ");
        sb.append("traceId=").append('\'').append(traceId).append('\'').append(", ");
        sb.append("sizeContet=").append(sizeContet).append(", ");
        sb.append("serverId=").append(serverId).append(", ");
        sb.append("payload=").append(payload);
        sb.append('}');

        return sb.toString();
    }


    @Override
    public String getContentType() {
        return protoType;
    }

    @Override
    public void setContentType(String contentType) {
        protoType = contentType;
    }

    /**
     * Throws AnkaException carrying resCode and resMsg for any code but 200; otherwise decodes
     * sizeContet with the marshal for protoType.
     */
    @Override
    public Object convertToObj(Type objType) {
        if (resCode.intValue() != 200) {
            throw new AnkaException("server report an exception " + "errorCode:" + resCode + " errorMsg:" + resMsg);
        }
        // For a generic type, only its first type argument is decoded; for example,
        // SChannelRsp<Foo> decodes Foo and returns this instance, while List<Foo> still stores Foo
        // in payload but returns null.
        if(objType!=null&&(objType instanceof ParameterizedType)){
            ParameterizedType aType = (ParameterizedType) objType;

            Class contentClazz = (Class) aType.getActualTypeArguments()[0];
            Class wrapperClazz = (Class) aType.getRawType();
            TypeBuildMarshal typeBuildMarshal = ContentTypeMarshalMapper
                    .getMarshal(getContentType());
            typeBuildMarshal.setType(contentClazz);
            sizeContet.popObjectAfterUnmarshal(typeBuildMarshal);
            payload= (T) typeBuildMarshal.getObject();
            if (wrapperClazz == SChannelRsp.class) {
                return this;
            }
            return null;
        }else {
            // A plain class type is decoded directly and the payload itself is returned; a null
            // objType reaches this branch too.
            TypeBuildMarshal typeBuildMarshal = ContentTypeMarshalMapper
                    .getMarshal(getContentType());
            typeBuildMarshal.setType((Class) objType);
            sizeContet.popObjectAfterUnmarshal(typeBuildMarshal);
            payload= (T) typeBuildMarshal.getObject();
            return payload;
        }
    }


    /**
     * A whole SChannelRsp has its identity, routing, headers and payload copied over; resCode,
     * resMsg, instid and protoType keep their current values.
     */
    @Override
    public void convertFromObj(Object obj) {
        if (obj == null ) {
             return;
        }

        Class clazz = obj.getClass();
        if(clazz== SChannelRsp.class){
        	SChannelRsp channelRsp = (SChannelRsp)obj;
            this.appId=channelRsp.appId;
            this.uid=channelRsp.uid;
            this.serverId=channelRsp.serverId;
            this.payload = (T) channelRsp.payload;
            this.functionName=channelRsp.functionName;
            this.serviceName=channelRsp.serviceName;
            this.context=channelRsp.context;
            this.serverHeaders = channelRsp.serverHeaders;
            this.traceId = channelRsp.traceId;
        }
        else {
        	// Any other object becomes the payload as is.
        	payload= (T)obj;
        }

    }
}
