/*
 * Defines a broadcast message in the protopack format. marshal writes the addressing fields, the
 * extend map, the user group, the routing names, protoType and traceId, then a wrapped payload;
 * unmarshal reads them in the same order. Null fields get defaults before writing, and protoType
 * falls back to the yyp protocol name. The payload that unmarshal keeps is decoded only when
 * convertToObj is given a target type, so the calls must go unmarshal first, then convertToObj.
 * convertFromObj has no effect, so fields are set directly before marshalling.
 */
package com.yy.anka.io.codec.protocol.bean;

import com.yy.anka.io.codec.Convertable;
import com.yy.anka.io.codec.content.ContentTypeMarshalMapper;
import com.yy.anka.io.codec.protocol.ProtocolEnum;
import com.yy.anka.io.marshal.TypeBuildMarshal;
import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.marshal.IntSizeMarshal;
import com.yy.ent.commons.protopack.util.MarshallUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BroadcastInfo<T> implements Convertable, Marshallable {
  private static final Logger logger = LoggerFactory.getLogger(BroadcastInfo.class);

  public String s2sName;

  public String s2sKey;

  public String secret;

  public String hashKey;

  public Map<String, String> extend;

  public String context;

  public int appId;

  public UserGroupIdType ugid;

  public String serviceName;

  public String functionName;

  public String protoType;

  public String traceId;

  public T data;


  /**
   * Holds the payload wrapper between unmarshal and convertToObj. It is null until unmarshal runs.
   */
  private IntSizeMarshal sizeContent;

  @Override
  public Object convertToObj(Type objType) {
    // A non-parameterized target is taken as the payload class. The payload is decoded with the
    // protoType marshaller and returned directly.
    if (objType == null || !(objType instanceof ParameterizedType)) {
      TypeBuildMarshal typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(protoType);
      typeBuildMarshal.setType((Class<?>) objType);
      sizeContent.popObjectAfterUnmarshal(typeBuildMarshal);
      data = (T) typeBuildMarshal.getObject();

      return data;
    }

    // A target such as BroadcastInfo<Foo> decodes the payload as Foo and returns this object. Any
    // other wrapper logs an error and returns null, with data already set.
    ParameterizedType aType = (ParameterizedType) objType;
    Class contentClazz = (Class<?>) aType.getActualTypeArguments()[0];
    Class wrapperClazz = (Class<?>) aType.getRawType();

    TypeBuildMarshal typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(protoType);
    typeBuildMarshal.setType(contentClazz);
    sizeContent.popObjectAfterUnmarshal(typeBuildMarshal);
    data = (T) typeBuildMarshal.getObject();

    if (wrapperClazz == BroadcastInfo.class) {
      return this;
    }
    logger.error("invalid wrapperClazz, wrapperClazz: {}", wrapperClazz.getName());
    return null;
  }

  @Override
  public void convertFromObj(Object obj) {

  }

  /**
   * Every reference field gets a default so the writes never see null. s2sName and s2sKey become
   * unknown, the other strings become empty, extend becomes an empty map, and ugid becomes a
   * UserGroupIdType built from two zeros.
   */
  private void initDefValue() {
    if (s2sName == null) {
      s2sName = "unknown";
    }

    if (s2sKey == null) {
      s2sKey = "unknown";
    }

    if (secret == null) {
      secret = "";
    }

    if (hashKey == null) {
      hashKey = "";
    }

    if (extend == null) {
      extend = new HashMap<>(0);
    }

    if (context == null) {
      context = "";
    }

    if (ugid == null) {
      ugid = new UserGroupIdType(0L, 0L);
    }

    if (serviceName == null) {
      serviceName = "";
    }
    if (functionName == null) {
      functionName = "";
    }

    if (protoType == null) {
      protoType = ProtocolEnum.yyp.name();
    }
    if (traceId == null) {
      traceId = "";
    }
  }

  @Override
  public void marshal(Pack pack) {
    // Defaults are applied before anything is written. The order below is the wire order and must
    // stay in step with unmarshal.
    initDefValue();
    pack.putVarstr(s2sName);
    pack.putVarstr(s2sKey);
    pack.putVarstr(secret);
    pack.putVarstr(hashKey);
    MarshallUtils.packMap(pack, extend, String.class, String.class);
    pack.putVarstr(context);
    // appId goes out through putInt as a plain int and is read back with popInt.
    pack.putInt(appId);
    pack.putMarshallable(ugid);
    pack.putVarstr(serviceName);
    pack.putVarstr(functionName);
    pack.putVarstr(protoType);
    pack.putVarstr(traceId);

    // Unlike AChannelRsp, the payload here is always written, using the marshaller for protoType.
    TypeBuildMarshal typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(protoType);
    typeBuildMarshal.setObject(data);
    pack.putMarshallable(new IntSizeMarshal(typeBuildMarshal));
  }

  @Override
  public void unmarshal(Unpack unpack) {
    s2sName = unpack.popVarstr();
    s2sKey = unpack.popVarstr();
    secret = unpack.popVarstr();
    hashKey = unpack.popVarstr();
    extend = MarshallUtils.unpackMap(unpack, String.class, String.class, false);
    context = unpack.popVarstr();
    appId = unpack.popInt();
    // A fresh UserGroupIdType is filled in place by popMarshallable, so its values come from the
    // stream.
    ugid = new UserGroupIdType(0L, 0L);
    unpack.popMarshallable(ugid);
    serviceName = unpack.popVarstr();
    functionName = unpack.popVarstr();
    protoType = unpack.popVarstr();
    traceId = unpack.popVarstr();

    // Without preset data, the size wrapper receives null, and decoding waits for convertToObj.
    TypeBuildMarshal typeBuildMarshal = null;
    if (data != null) {
      typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(protoType);
      typeBuildMarshal.setObject(data);
    }
    sizeContent = (IntSizeMarshal) unpack.popMarshallable(new IntSizeMarshal(typeBuildMarshal));
  }

  @Override
  public String toString() {
    return "BroadcastInfo " +
      "{s2sName=" +  s2sName +
      ", s2sKey=" + s2sKey +
      ", secret=" + secret +
      ", hashKey=" + hashKey +
      ", extend=" + (extend == null ? "" : extend.toString()) +
      ", context=" + context +
      ", appId=" + appId +
      ", ugid=" + ugid +
      ", serviceName=" + serviceName +
      ", functionName=" + functionName +
      ", protoType=" + protoType +
      ", traceId=" + traceId +
      ", data=" + data +
      ", sizeContent=" + sizeContent +
      "}";
  }
}
