/*
 * Defines a channel message in the protopack format. marshal writes uid, topSid, subSid, the
 * server, client and proxy values, moduleId and the type range as Uint, then the payload wrapped
 * in ShortSizeMarshal, then the info and extendInfo maps; unmarshal reads them in the same order.
 * appId has no slot of its own: it travels inside extendInfo under APPID_KEY and is rebuilt from
 * there on read. The payload is always handled through the Yyp marshallers, and after reading it
 * waits in sizeContet until convertToObj decodes it. convertFromObj copies fields from an EChannel
 * or Channel before marshalling.
 */
package com.yy.anka.io.codec.protocol.bean;

import com.yy.anka.io.codec.Convertable;
import com.yy.anka.io.marshal.YypObjectMarshal;
import com.yy.anka.io.marshal.YypTypeBuildMarshal;
import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.exception.UnpackException;
import com.yy.ent.commons.protopack.marshal.ShortSizeMarshal;
import com.yy.ent.commons.protopack.util.MarshallUtils;
import com.yy.ent.commons.protopack.util.Uint;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EChannel<T> extends Channel<T> implements Convertable, Marshallable {
  private static final Logger logger = LoggerFactory.getLogger(EChannel.class);
  /**
   * Key in extendInfo that carries appId, since the wire layout has no appId field.
   */
  public static final String APPID_KEY = "___appid";

  public Uint moduleId;

  /**
   * 透传消息码的最大值
   */
  public int maxType;

  /**
   * 透传消息码的最小值
   */
  public int minType;

  /**
   * 消息扩展信息
   */
  public Map<Uint, String> info;

  /**
   * 消息扩展信息Map
   */
  public Map<String, String> extendInfo;

  /**
   * Holds the payload wrapper that unmarshal fills and convertToObj reads. It is null before
   * unmarshal.
   */
  private ShortSizeMarshal sizeContet;

  @Override
  public void marshal(Pack pack) {
    // All Uint fields and both maps get defaults, and appId is put into extendInfo, before
    // anything is written.
    initDefValue();
    // The long fields uid, topSid and subSid are wrapped in Uint. The order from here must match
    // unmarshal.
    pack.putUInt(new Uint(uid));
    pack.putUInt(new Uint(topSid));
    pack.putUInt(new Uint(subSid));
    pack.putUInt(serverId);
    pack.putUInt(clientType);
    pack.putUInt(userIp);
    pack.putUInt(serviceProxyIp);
    pack.putUInt(moduleId);
    // maxType and minType go out through Uint, and unmarshal reads these slots with popInt.
    pack.putUInt(new Uint(maxType));
    pack.putUInt(new Uint(minType));
    // The payload is always encoded through YypObjectMarshal, whatever type it holds.
    pack.putMarshallable(new ShortSizeMarshal(new YypObjectMarshal(payload)));
    MarshallUtils.packMap(pack, info, Uint.class, String.class);
    MarshallUtils.packMap(pack, extendInfo, String.class, String.class);
  }

  private void initDefValue() {
    if (appId == null) {
      appId = new Uint(0);
    }
    if (serverId == null) {
      serverId = new Uint(0);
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
    if (moduleId == null) {
      moduleId = new Uint(0);
    }
    if (info == null) {
      info = new HashMap<>(0);
    }
    if (extendInfo == null) {
      extendInfo = new HashMap<>(0);
    }
    // An existing APPID_KEY entry wins over appId. For example, extendInfo {___appid=7} with appId
    // 3 still sends 7. The entry is added to the map object this instance holds, which may be
    // shared with the caller.
    if (!extendInfo.containsKey(APPID_KEY)) {
      extendInfo.put(APPID_KEY, appId.toString());
    }
  }

  public void setPayload(Object payload) {
    this.payload = (T) payload;
  }

  @Override
  public void unmarshal(Unpack unpack) {
    uid = unpack.popUInt().longValue();
    topSid = unpack.popUInt().longValue();
    subSid = unpack.popUInt().longValue();
    serverId = unpack.popUInt();
    clientType = unpack.popUInt();
    userIp = unpack.popUInt();
    serviceProxyIp = unpack.popUInt();
    moduleId = unpack.popUInt();
    maxType = unpack.popInt();
    minType = unpack.popInt();
    // A Yyp wrapper built from the current payload is passed in, and the returned wrapper is kept
    // so convertToObj can decode later.
    sizeContet = (ShortSizeMarshal) unpack.popMarshallable(new ShortSizeMarshal(new YypObjectMarshal(payload)));
    info = MarshallUtils.unpackMap(unpack, Uint.class, String.class, false);
    extendInfo = MarshallUtils.unpackMap(unpack, String.class, String.class, false);
    // appId is rebuilt by Uint from the string stored under APPID_KEY in the unpacked extendInfo.
    appId = new Uint(extendInfo.get(APPID_KEY));
  }

  @Override
  public String toString() {
    return "EChannel{" +
        "appId=" + appId +
        ", uid=" + uid +
        ", topSid=" + topSid +
        ", subSid=" + subSid +
        ", serverId=" + serverId +
        ", clientType=" + clientType +
        ", userIp=" + userIp +
        ", serviceProxyIp=" + serviceProxyIp +
        ", moduleId=" + moduleId +
        ", maxType=" + maxType +
        ", minType=" + minType +
        ", payload=" + payload +
        ", info=" + info +
        ", extendInfo=" + extendInfo +
        '}';
  }

  @Override
  public Object convertToObj(Type objType) {
    // Only a parameterized type is accepted, because the payload class comes from its first type
    // argument. Anything else throws UnpackException.
    if (objType == null || !(objType instanceof ParameterizedType)) {
      throw new UnpackException("invalid objType, objType: " + objType);
    }

    ParameterizedType aType = (ParameterizedType) objType;
    Class contentClazz = (Class<?>) aType.getActualTypeArguments()[0];
    Class wrapperClazz = (Class<?>) aType.getRawType();

    // Decoding always uses the Yyp form, matching the YypObjectMarshal used in marshal.
    YypTypeBuildMarshal typeBuildMarshal = new YypTypeBuildMarshal();
    typeBuildMarshal.setType(contentClazz);
    sizeContet.popObjectAfterUnmarshal(typeBuildMarshal);
    payload = (T) typeBuildMarshal.getObject();

    // EChannel<Foo> or Channel<Foo> returns this object with payload set. Any other wrapper logs
    // an error and returns null.
    if (wrapperClazz == EChannel.class || wrapperClazz == Channel.class) {
      return this;
    }
    logger.error("invalid wrapperClazz, wrapperClazz: {}", wrapperClazz.getName());
    return null;
  }

  @Override
  public void convertFromObj(Object obj) {
    if (obj == null) {
      return;
    }

    Class clazz = obj.getClass();
    // From an exact EChannel every field is copied by reference, so the maps and Uint objects are
    // shared.
    if (clazz == EChannel.class) {
      EChannel channel = (EChannel) obj;
      appId = channel.appId;
      topSid = channel.topSid;
      subSid = channel.subSid;
      uid = channel.uid;
      serverId = channel.serverId;
      clientType = channel.clientType;
      userIp = channel.userIp;
      serviceProxyIp = channel.serviceProxyIp;
      payload = (T) channel.payload;
      moduleId = channel.moduleId;
      maxType = channel.maxType;
      minType = channel.minType;
      info = channel.info;
      extendInfo = channel.extendInfo;
    } else if (clazz == Channel.class) {
      Channel channel = (Channel<T>) obj;
      appId = channel.appId;
      topSid = channel.topSid;
      subSid = channel.subSid;
      uid = channel.uid;
      serverId = channel.serverId;
      clientType = channel.clientType;
      userIp = channel.userIp;
      serviceProxyIp = channel.serviceProxyIp;
      payload = (T) channel.payload;
    }
  }
}
