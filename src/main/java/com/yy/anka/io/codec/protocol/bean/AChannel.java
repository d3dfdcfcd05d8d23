/*
 * Channel that wraps a payload in service-call metadata (context, instance id, service and
 * function names, content type, route arguments, client headers, server id, trace id) and packs it
 * in a fixed field order. marshal fills defaults and writes every field, with the payload encoded
 * by the marshal matching protoType inside a size-prefixed block. unmarshal reads the same order
 * back and keeps that block, so convertToObj can decode the payload once the target type is known.
 * topSid, subSid and userIp travel inside the route and header maps rather than as fields of their
 * own.
 */
package com.yy.anka.io.codec.protocol.bean;

import com.google.protobuf.Message;
import com.yy.anka.io.codec.ByteUtils;
import com.yy.anka.io.codec.Convertable;
import com.yy.anka.io.codec.content.ContentTypeAvailable;
import com.yy.anka.io.codec.content.ContentTypeMarshalMapper;
import com.yy.anka.io.codec.protocol.ProtocolEnum;
import com.yy.anka.io.marshal.TypeBuildMarshal;
import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.exception.UnpackException;
import com.yy.ent.commons.protopack.marshal.IntSizeMarshal;
import com.yy.ent.commons.protopack.util.MarshallUtils;
import com.yy.ent.commons.protopack.util.Uint;
import com.yy.ent.commons.protopack.util.Ulong;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Base64;

public class AChannel<T> extends Channel<T> implements Convertable, Marshallable, ContentTypeAvailable {
    private final static Logger logger = LoggerFactory.getLogger(AChannel.class);

    /**
     * Shared by all instances to number generated contexts; the first generated context comes from
     * 1.
     */
    private static AtomicLong CONTEXT_COUNTER = new AtomicLong(0);

    public byte[] context;
    public Uint instid;
    public String serviceName; // 接口服务 Name
    public String functionName; // 接口功能名字
    public String protoType;//定义 sContent 的序列化类型

    public Map<String, String> routeArgs;
    public Map<String, String> clientHeaders;
    public String traceId;
    public Ulong serverId;

    /**
     * Set by unmarshal and read by convertToObj, which decodes the payload from it.
     */
    private IntSizeMarshal sizeContet;

    @Override
    public void marshal(Pack pack) {
        // Defaults must be filled first so none of the values written below are null; this step
        // also moves topSid and subSid into routeArgs.
        initDefValue();
        pack.putVarbin(context);
        pack.putUlong(new Ulong(uid));
        pack.putUInt(appId);
        pack.putUInt(instid);
        pack.putVarstr(serviceName);
        pack.putVarstr(functionName);
        pack.putVarstr(protoType);

        // The payload codec is chosen from protoType, which is written just above, so a reader
        // sees the content type before the content.
        TypeBuildMarshal typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(getContentType());//pack sContent
        typeBuildMarshal.setObject(payload);
        pack.putMarshallable(new IntSizeMarshal(typeBuildMarshal));

        MarshallUtils.packMap(pack, routeArgs, String.class, String.class);
        MarshallUtils.packMap(pack, clientHeaders, String.class, String.class);

        pack.putUlong(serverId);
        pack.putVarstr(traceId);
    }


    private void initDefValue() {
        if (appId == null) {
            appId = new Uint(0);
        }
        if (serverId == null) {
            serverId = new Ulong(0);
        }
        if (clientType == null) {
            clientType = new Uint(0);
        }
        if (userIp == null) {
            userIp = new Uint(0);
        }
        if (serviceProxyIp == null) {
            serviceProxyIp = new Uint(0);
        }
        if (routeArgs == null) {
            routeArgs = new HashMap<String, String>(0);
        }
        if (clientHeaders == null) {
            clientHeaders = new HashMap<String, String>(0);
        }
        if (instid == null) {
            instid = new Uint(0);
        }
        // A context is generated only when none exists, and traceId then defaults to the same
        // counter value, e.g. counter 7 gives traceId "7"; an existing context leaves traceId
        // untouched.
        if (context == null) {
            long x = CONTEXT_COUNTER.incrementAndGet();
            context = ByteUtils.longToBytes(x);
            if (traceId == null) {
                traceId = String.valueOf(x);
            }
        }

        // Zero sids are not written, e.g. topSid 123 and subSid 0 put only "topsid" -> "123" into
        // routeArgs; unmarshal reads them back.
        if (topSid != 0) {
            routeArgs.put("topsid", topSid + "");
        }
        if (subSid != 0) {
            routeArgs.put("subsid", subSid + "");
        }
    }

    @Override
    public void unmarshal(Unpack unpack) {

        // Fields are read in exactly the order marshal writes them; changing one side needs the
        // same change on the other.
        context = unpack.popVarbin();
        uid = unpack.popUlong().longValue();
        appId = unpack.popUInt();
        instid = unpack.popUInt();
        serviceName = unpack.popVarstr();
        functionName = unpack.popVarstr();
        protoType = unpack.popVarstr();

        // With no payload yet, the size block is read without a decoder and the content is decoded
        // later in convertToObj; when a payload is already present, its content-type marshal is
        // used.
        TypeBuildMarshal typeBuildMarshal = null;
        if (payload != null) {
            typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(getContentType());
            typeBuildMarshal.setObject(payload);
        }

        sizeContet = (IntSizeMarshal) unpack.popMarshallable(new IntSizeMarshal(typeBuildMarshal));

        routeArgs = MarshallUtils.unpackMap(unpack, String.class, String.class, false);
        if (routeArgs != null && routeArgs.size() > 0) {
            // Missing or non-numeric values become 0 through NumberUtils.toLong, so a non-empty
            // map without "topsid" resets topSid to 0, while an empty map leaves both sids
            // unchanged.
            topSid = NumberUtils.toLong(routeArgs.get("topsid"), 0L);
            subSid = NumberUtils.toLong(routeArgs.get("subsid"), 0L);
        }

        clientHeaders = MarshallUtils.unpackMap(unpack, String.class, String.class, false);
        if (clientHeaders != null && clientHeaders.size() > 0) {
            // userIp is read from the "client-ip" header and defaults to 0 when that header is
            // absent or not a number.
            userIp = new Uint(NumberUtils.toLong(clientHeaders.get("client-ip"), 0L));
        }

        serverId = unpack.popUlong();
        traceId = unpack.popVarstr();
        logger.debug("schannel unmarshal: {}", this);
    }

    public void setPayload(Object payload) {
        this.payload = (T) payload;
    }

    @Override
    public String getContentType() {
        return protoType;
    }

    @Override
    public void setContentType(String contentType) {
        this.protoType = contentType;
    }

    @Override
    public Object convertToObj(Type objType) {

        // For a parameterized type such as AChannel<Foo>, the payload is decoded as Foo into this
        // channel and the channel itself is returned; any raw type other than AChannel or Channel
        // is logged and yields null after decoding.
        if (null != objType && objType instanceof ParameterizedType) {
            ParameterizedType aType = (ParameterizedType) objType;
            final Class contentClazz = (Class) aType.getActualTypeArguments()[0];
            final Class wrapperClazz = (Class) aType.getRawType();

            TypeBuildMarshal typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(getContentType());
            typeBuildMarshal.setType(contentClazz);
            sizeContet.popObjectAfterUnmarshal(typeBuildMarshal);
            payload = (T) typeBuildMarshal.getObject();

            if (wrapperClazz == AChannel.class || wrapperClazz == Channel.class) {
                return this;
            }
            logger.error("invalid wrapperClazz, wrapperClazz: {}", wrapperClazz.getName());
            return null;
        }

        // For a plain class, the decoded object is returned directly and payload is not updated.
        // Both branches need sizeContet from an earlier unmarshal; a null or any other kind of
        // Type throws UnpackException.
        if (objType instanceof Class) {
            Class contentClazz = (Class) objType;

            TypeBuildMarshal typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(getContentType());
            typeBuildMarshal.setType(contentClazz);
            sizeContet.popObjectAfterUnmarshal(typeBuildMarshal);

            return typeBuildMarshal.getObject();
        }

        throw new UnpackException("invalid objType, objType: " + objType);
    }


    @Override
    public void convertFromObj(Object obj) {

        // A null object is ignored rather than rejected.
        if (obj == null) {
            return;
        }

        Class clazz = obj.getClass();
        // These are exact class checks, so subclasses of AChannel or Channel fall through to the
        // last branch and become the payload. Object fields share references with the source, and
        // protoType, instid and routeArgs keep their current values.
        if (clazz == AChannel.class) {
            AChannel channel = (AChannel) obj;
            appId = channel.appId;
            topSid = channel.topSid;
            subSid = channel.subSid;
            uid = channel.uid;
            serverId = channel.serverId;
            clientType = channel.clientType;
            userIp = channel.userIp;
            serviceProxyIp = channel.serviceProxyIp;
            payload = (T) channel.payload;
            functionName = channel.functionName;
            serviceName = channel.serviceName;
            context = channel.context;
            clientHeaders = channel.clientHeaders;
            traceId = channel.traceId;
        } else if (clazz == Channel.class) {
            Channel channel = (Channel) obj;
            appId = channel.appId;
            topSid = channel.topSid;
            subSid = channel.subSid;
            uid = channel.uid;
            serverId = new Ulong(channel.serverId.longValue());
            clientType = channel.clientType;
            userIp = channel.userIp;
            serviceProxyIp = channel.serviceProxyIp;
            payload = (T) channel.payload;
        } else {
            // A protobuf Message switches protoType to protobuf; any other object keeps the
            // current protoType.
            if (obj instanceof Message) {
                protoType = ProtocolEnum.protobuf.name();
            }
            payload = (T) obj;
        }
    }

    /**
     * Logged in means a positive uid; 0 and negative values count as anonymous.
     */
    public boolean isLogin() {
        return uid > 0;
    }


    @Override
    public String toString() {
        Base64.Encoder encoder = Base64.getEncoder();

        // The context bytes are shown as Base64, and an empty or null context prints as an empty
        // string.
        return "AChannel{" +
                "context='" + (context == null || context.length == 0 ? "" : encoder.encodeToString(context)) + '\'' +
                ", instid=" + instid +
                ", serviceName='" + serviceName + '\'' +
                ", functionName='" + functionName + '\'' +
                ", protoType='" + protoType + '\'' +
                ", routeArgs=" + routeArgs +
                ", clientHeaders=" + clientHeaders +
                ", traceId='" + traceId + '\'' +
                ", serverId=" + serverId +
                ", sizeContet=" + sizeContet +
                ", uid=" + uid +
                ", serverId=" + serverId +
                ", payload=" + payload +
                ", appId=" + appId +
                ", topSid=" + topSid +
                ", subSid=" + subSid +
                "} " + super.toString();
    }
}
