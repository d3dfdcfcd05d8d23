/*
 * Defines a response envelope in the protopack binary format. marshal writes the routing fields,
 * then the payload, then headers, serverId and traceId, and unmarshal reads them back in the same
 * order. The payload is encoded with a marshaller looked up from protoType, and only when resCode
 * is 200. On read, the payload stays in sizeContet until convertToObj decodes it to the requested
 * type, so unmarshal must run before convertToObj. convertFromObj fills this object from another
 * response, or takes any other object as the payload, before marshalling.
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

public class AChannelRsp<T> implements Convertable, Marshallable, ContentTypeAvailable {
  private static final Logger logger = LoggerFactory.getLogger(AChannelRsp.class);

  public Uint appId;

  public byte[] context;

  public Uint instid;

  public Uint resCode;

  public String resMsg;

  public long uid;

  public String serviceName;

  public String functionName;

  public String protoType;

  public Map<String, String> serverHeaders;

  public String traceId;

  public Ulong serverId;

  public T payload;

  /**
   * Holds the wrapped payload that unmarshal reads, until convertToObj decodes it. It is null
   * before unmarshal has run.
   */
  private IntSizeMarshal sizeContet;

  @Override
  public void marshal(Pack pack) {
    // Null appId, resCode and serverHeaders are filled first so the puts below never receive null.
    // A response with no resCode set goes out as a success (200).
    initDefValue();
    // The order of these puts is the wire order and must match unmarshal exactly. uid goes out as
    // a Ulong, while appId and instid go out as Uint.
    pack.putVarbin(context);
    pack.putUInt(resCode);
    pack.putVarstr(resMsg);
    pack.putUlong(new Ulong(uid));
    pack.putUInt(appId);
    pack.putUInt(instid);
    pack.putVarstr(serviceName);
    pack.putVarstr(functionName);
    pack.putVarstr(protoType);
    // Only a 200 response carries an encoded payload, and its marshaller is chosen from protoType.
    if (resCode.intValue() == 200) {
      TypeBuildMarshal typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(getContentType());
      typeBuildMarshal.setObject(payload);
      pack.putMarshallable(new IntSizeMarshal(typeBuildMarshal));
    } else {
      // A non-200 response writes an empty string in the payload slot, so the later fields stay
      // where unmarshal expects them.
      pack.putVarstr32("");
    }
    MarshallUtils.packMap(pack, serverHeaders, String.class, String.class);
    pack.putUlong(serverId);
    pack.putVarstr(traceId);
  }

  private void initDefValue() {
    if (appId == null) {
      appId = new Uint(0);
    }
    if (resCode == null) {
      resCode = new Uint(200);
    }
    if (serverHeaders == null) {
      serverHeaders = new HashMap<>();
    }
  }

  @Override
  public void unmarshal(Unpack unpack) {
    context = unpack.popVarbin();
    resCode = unpack.popUInt();
    resMsg = unpack.popVarstr();
    // uid is read as a Ulong and narrowed to long, mirroring the Ulong that marshal writes.
    uid = unpack.popUlong().longValue();
    appId = unpack.popUInt();
    instid = unpack.popUInt();
    serviceName = unpack.popVarstr();
    functionName = unpack.popVarstr();
    protoType = unpack.popVarstr();

    // If a payload object was preset, its marshaller goes to the size wrapper. Otherwise null is
    // passed, and decoding is left to convertToObj through the wrapper kept in sizeContet.
    TypeBuildMarshal typeBuildMarshal = null;
    if (payload != null) {
      typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(getContentType());
      typeBuildMarshal.setObject(payload);
    }
    sizeContet = (IntSizeMarshal) unpack.popMarshallable(new IntSizeMarshal(typeBuildMarshal));
    serverHeaders = MarshallUtils.unpackMap(unpack, String.class, String.class, false);
    serverId = unpack.popUlong();
    traceId = unpack.popVarstr();
  }

  /**
   * This cast is unchecked, so a wrong type only fails later, where payload is used as T.
   */
  public void setPayload(Object payload) {
    this.payload = (T) payload;
  }

  @Override
  public String toString() {
    // context bytes are shown as Base64, or as an empty string when they are null or zero-length.
    Base64.Encoder encoder = Base64.getEncoder();
    return "AChannelRsp{" +
        "appId=" + appId +
        ", context='" + ((context != null && context.length > 0) ? encoder.encodeToString(context) : "") + '\'' +
        ", instid=" + instid +
        ", resCode=" + resCode +
        ", resMsg='" + resMsg + '\'' +
        ", uid=" + uid +
        ", serviceName='" + serviceName + '\'' +
        ", functionName='" + functionName + '\'' +
        ", protoType='" + protoType + '\'' +
        ", serverHeaders=" + serverHeaders +
        ", traceId='" + traceId + '\'' +
        ", sizeContet=" + sizeContet +
        ", serverId=" + serverId +
        ", payload=" + payload +
        '}';
  }

  @Override
  public String getContentType() {
    return protoType;
  }

  @Override
  public void setContentType(String contentType) {
    protoType = contentType;
  }

  @Override
  public Object convertToObj(Type objType) {
    // A non-200 response never decodes its payload. It becomes an AnkaException carrying resCode
    // and resMsg.
    if (resCode.intValue() != 200) {
      throw new AnkaException("server report an exception" + " errorCode:" + resCode + " errorMsg:" + resMsg);
    }
    // A plain class, or null, is taken as the payload type itself, and the decoded payload is
    // returned directly. For example, String.class returns the decoded String.
    if (objType == null || !(objType instanceof ParameterizedType)) {
      TypeBuildMarshal typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(getContentType());
      typeBuildMarshal.setType((Class<?>) objType);
      sizeContet.popObjectAfterUnmarshal(typeBuildMarshal);
      payload = (T) typeBuildMarshal.getObject();
      return payload;
    }

    // For a parameterized type such as AChannelRsp<Foo>, the payload is decoded as Foo from the
    // first type argument.
    ParameterizedType aType = (ParameterizedType) objType;
    Class contentClazz = (Class<?>) aType.getActualTypeArguments()[0];
    Class wrapperClazz = (Class<?>) aType.getRawType();

    TypeBuildMarshal typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(getContentType());
    typeBuildMarshal.setType(contentClazz);
    sizeContet.popObjectAfterUnmarshal(typeBuildMarshal);
    payload = (T) typeBuildMarshal.getObject();

    // The response itself is returned only when the raw type is AChannelRsp. Any other wrapper
    // yields null, although payload has already been set.
    if (wrapperClazz == AChannelRsp.class) {
      return this;
    } else {
      return null;
    }
  }

  @Override
  public void convertFromObj(Object obj) {
    // A null argument leaves every field untouched.
    if (obj == null) {
      return;
    }

    Class clazz = obj.getClass();
    // The class must match exactly, so a subclass falls to the else branch and becomes the
    // payload. resCode, resMsg, instid and protoType are not copied and keep this object's values.
    if (clazz == AChannelRsp.class) {
      AChannelRsp channelRsp = (AChannelRsp) obj;
      appId = channelRsp.appId;
      uid = channelRsp.uid;
      serverId = channelRsp.serverId;
      payload = (T) channelRsp.payload;
      functionName = channelRsp.functionName;
      serviceName = channelRsp.serviceName;
      context = channelRsp.context;
      serverHeaders = channelRsp.serverHeaders;
      traceId = channelRsp.traceId;
    } else {
      payload = (T) obj;
    }
  }
}
