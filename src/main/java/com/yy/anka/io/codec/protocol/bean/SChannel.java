/*
 * Encodes and decodes a service request carried over a channel, adding call details to the fields
 * inherited from Channel. marshal first fills defaults, including a context and traceId from a
 * shared counter and the topsid/subsid route args. It then writes context, uid, appId, instid, the
 * service and function names, protoType, an int-size-prefixed payload, the two string maps,
 * serverId and traceId. unmarshal reads the same order, restores topSid, subSid and userIp from
 * the maps, and keeps the payload block for convertToObj. convertToObj decodes that block with the
 * marshal chosen by protoType.
 */
package com.yy.anka.io.codec.protocol.bean;

import com.yy.anka.io.codec.ByteUtils;
import com.yy.anka.io.codec.Convertable;
import com.yy.anka.io.codec.content.ContentTypeAvailable;
import com.yy.anka.io.codec.content.ContentTypeMarshalMapper;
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

public class SChannel<T> extends Channel<T> implements Convertable, Marshallable, ContentTypeAvailable {

  private static final Logger logger = LoggerFactory.getLogger(SChannel.class);

  /**
   * Shared by all instances and threads; incrementAndGet is atomic, so each generated context gets
   * a distinct value, starting at 1.
   */
  private static AtomicLong CONTEXT_COUNTER = new AtomicLong(0);

  /**上下文，为空时由自增计数生成*/
  public byte[] context;
  public Uint instid; //服务实例ID
  public String serviceName; //服务名
  public String functionName; //方法名
  public String protoType; //协议类型
  public Map<String, String> routeArgs; //路由参数，包括topsid/subsid
  public Map<String, String> clientHeaders; //客户端头信息，如客户端ip
  public String traceId;
  public Ulong serverId; //服务ID
  /**
   * Payload block stored by unmarshal and decoded by convertToObj; null until unmarshal runs.
   */
  private IntSizeMarshal sizeContet;


  @Override
  public void marshal(Pack pack) {
    // Defaults and route args must be in place before writing, since context, instid and routeArgs
    // are written below.
    initDefValue();
    pack.putVarbin(context);
    // uid is written as an unsigned long and read back with popUlong.
    pack.putUlong(new Ulong(uid));
    pack.putUInt(appId);
    pack.putUInt(instid);
    pack.putVarstr(serviceName);
    pack.putVarstr(functionName);
    pack.putVarstr(protoType);
    // protoType is the content type, so it selects the payload marshal and must be set before
    // marshal.
    TypeBuildMarshal typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(this.getContentType());
    typeBuildMarshal.setObject(payload);
    pack.putMarshallable(new IntSizeMarshal(typeBuildMarshal));
    MarshallUtils.packMap(pack, routeArgs, String.class, String.class);
    MarshallUtils.packMap(pack, clientHeaders, String.class, String.class);
    pack.putUlong(serverId);
    pack.putVarstr(traceId);
  }

  private void initDefValue() {
    if(appId == null) {
      appId = new Uint(0);
    }

    if(serverId == null) {
      serverId = new Ulong(0);
    }

    if(clientType == null) {
      clientType = new Uint(0);
    }

    if(userIp == null) {
      userIp = new Uint(0);
    }

    if(serviceProxyIp == null) {
      serviceProxyIp = new Uint(0);
    }

    if(routeArgs == null) {
      routeArgs = new HashMap<String, String>(0);
    }

    if(clientHeaders == null) {
      clientHeaders = new HashMap<String, String>(0);
    }

    if(instid == null) {
      instid = new Uint(0);
    }

    // Only a missing context is generated: if the counter reaches 5, context becomes
    // longToBytes(5) and, when no traceId was set, traceId becomes "5".
    if(context == null) {
      long x = CONTEXT_COUNTER.incrementAndGet();
      context = ByteUtils.longToBytes(x);
      if(this.traceId == null) {
        this.traceId = String.valueOf(x);
      }
    }

    // Zero ids are left out; a non-zero one, say topSid 1234, is stored as "1234" and replaces any
    // existing topsid entry.
    if(topSid != 0)
      routeArgs.put("topsid", topSid + "");

    if(subSid != 0)
      routeArgs.put("subsid", subSid + "");
  }

  @Override
  public void unmarshal(Unpack unpack) {
    context = unpack.popVarbin();
    uid = unpack.popUlong().longValue();
    appId = unpack.popUInt();
    instid = unpack.popUInt();
    serviceName = unpack.popVarstr();
    functionName = unpack.popVarstr();
    protoType = unpack.popVarstr();
    TypeBuildMarshal typeBuildMarshal = null;
    // A preset payload gets its marshal attached so decoding can fill it; otherwise the marshal is
    // null and decoding happens in convertToObj.
    if(payload != null) {
      typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(this.getContentType());
      typeBuildMarshal.setObject(payload);
    }
    sizeContet = (IntSizeMarshal) unpack.popMarshallable(new IntSizeMarshal(typeBuildMarshal));
    routeArgs = MarshallUtils.unpackMap(unpack, String.class, String.class, false);
    // NumberUtils.toLong yields 0 for a missing or non-numeric value; an empty or absent map
    // leaves topSid and subSid unchanged.
    if(routeArgs != null && routeArgs.size() > 0) {
      topSid = NumberUtils.toLong(routeArgs.get("topsid"), 0);
      subSid = NumberUtils.toLong(routeArgs.get("subsid"), 0);
    }
    clientHeaders = MarshallUtils.unpackMap(unpack, String.class, String.class, false);
    if(clientHeaders != null && clientHeaders.size() > 0) {
      // userIp is taken from the client-ip header and becomes 0 if that header is missing or not a
      // number.
      userIp = new Uint(NumberUtils.toLong(clientHeaders.get("client-ip"), 0));
    }
    serverId = unpack.popUlong();
    traceId = unpack.popVarstr();
    // slf4j builds the message, and so calls toString, only when debug logging is enabled.
    logger.debug("schannel unmarshal: {}", this);
  }

  public void setPayload(Object payload) {
    this.payload = (T)payload;
  }

  @Override
  public String getContentType() {
    return this.protoType;
  }

  @Override
  public void setContentType(String contentType) {
    this.protoType = contentType;
  }

  @Override
  public Object convertToObj(Type objType) {
    // Only a parameterized type is accepted; its first argument is the payload class and its raw
    // type must be SChannel or Channel, both of which return this object.
    if(objType != null && objType instanceof ParameterizedType) {
      ParameterizedType aType = (ParameterizedType)objType;
      Class contentClazz = (Class)aType.getActualTypeArguments()[0];
      Class wrapperClazz = (Class)aType.getRawType();
      TypeBuildMarshal typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(this.getContentType());
      typeBuildMarshal.setType(contentClazz);
      sizeContet.popObjectAfterUnmarshal(typeBuildMarshal);
      this.payload = (T)typeBuildMarshal.getObject();

      if(wrapperClazz == SChannel.class || wrapperClazz == Channel.class) {
        return this;
      } else {
        logger.error("invalid wrapperClazz, wrapperClazz: {}", wrapperClazz.getName());
        return null;
      }
    } else {
      // A plain class or a null objType is refused with an UnpackException.
      throw new UnpackException("invalid objType, objType: " + objType);
    }
  }

  @Override
  public void convertFromObj(Object obj) {
    if(obj != null) {
      Class clazz = obj.getClass();
      // Only these exact classes match; other subclasses copy nothing. Fields are copied by
      // reference, and protoType, instid and routeArgs keep this object's values.
      if(clazz == SChannel.class) {
        SChannel channel = (SChannel) obj;
        this.appId = channel.appId;
        this.topSid = channel.topSid;
        this.subSid = channel.subSid;
        this.uid = channel.uid;
        this.serverId = channel.serverId;
        this.clientType = channel.clientType;
        this.userIp = channel.userIp;
        this.serviceProxyIp = channel.serviceProxyIp;
        this.payload = (T) channel.payload;
        this.functionName = channel.functionName;
        this.serviceName = channel.serviceName;
        this.context = channel.context;
        this.clientHeaders = channel.clientHeaders;
        this.traceId = channel.traceId;
      } else if(clazz == Channel.class) {
        Channel channel = (Channel) obj;
        this.appId = channel.appId;
        this.topSid = channel.topSid;
        this.subSid = channel.subSid;
        this.uid = channel.uid;
        // Channel's serverId is rewrapped as a Ulong through longValue, so it must not be null
        // here.
        this.serverId = new Ulong(channel.serverId.longValue());
        this.clientType = channel.clientType;
        this.userIp = channel.userIp;
        this.serviceProxyIp = channel.serviceProxyIp;
        this.payload = (T) channel.payload;
      }
    }
  }

  @Override
  public String toString() {
    Base64.Encoder encoder = Base64.getEncoder();
    // context is shown as Base64 text, or empty when it is null or has no bytes.
    return "SChannel{" +
      "context='" + ((context != null && context.length != 0) ? encoder.encodeToString(context) : "") + '\'' +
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

  public boolean isLogin() {
    // A uid above 0 counts as logged in; 0 or a negative value does not.
    return uid > 0;
  }
}
