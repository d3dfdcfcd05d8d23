/*
 * Encodes and decodes a channel response in the protopack binary format and turns it into a typed
 * payload or a cast wrapper. marshal writes appId, the channel ids, uid and castType as unsigned
 * ints. It then writes a short-size-prefixed block holding maxType, minType, the extension map and
 * the payload, followed by the uid list, and unmarshal reads the same layout. The payload marshal
 * is chosen from the content type kept in mobileExtend. unmarshal only keeps the payload block in
 * sizeContet, so convertToObj must run after it, while convertFromObj fills the fields from
 * another response or a cast before marshal.
 */
package com.yy.anka.io.codec.protocol.bean;

import com.yy.anka.io.codec.Convertable;
import com.yy.anka.io.codec.content.ContentTypeAvailable;
import com.yy.anka.io.codec.content.ContentTypeMarshalMapper;
import com.yy.anka.io.codec.protocol.bean.cast.Broadcast;
import com.yy.anka.io.codec.protocol.bean.cast.Cast;
import com.yy.anka.io.codec.protocol.bean.cast.CastType;
import com.yy.anka.io.codec.protocol.bean.cast.DirectionalUnicast;
import com.yy.anka.io.codec.protocol.bean.cast.Multicast;
import com.yy.anka.io.codec.protocol.bean.cast.Unicast;
import com.yy.anka.io.marshal.TypeBuildMarshal;
import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.marshal.ShortSizeMarshal;
import com.yy.ent.commons.protopack.util.MarshallUtils;
import com.yy.ent.commons.protopack.util.Uint;
import com.yy.ent.commons.protopack.util.Ushort;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MChannelRsp<T> implements Convertable, Marshallable, ContentTypeAvailable {

  private static final Logger logger = LoggerFactory.getLogger(MChannelRsp.class);

  /**由发送端输入*/
  public Uint appId;
  public long topSid;
  public long subSid;
  public long uid; //单播uid
  //广播类型，决定convertToObj生成的Cast类型
  public Uint castType;
  public short maxType;
  public short minType;
  /**
   * Extension map written inside the size-prefixed block; the content type lives here under
   * CONTENT_TYPE_INDEX, which getContentType and setContentType read and write.
   */
  public Map<Ushort, String> mobileExtend;
  //根据contentType取得marshal，使用contentClazz动态生成
  public T payload;
  /**
   * Target users; convertToObj passes them to Multicast, and marshal writes them as an unsigned
   * int list after the block.
   */
  public List<Long> uids;

  /**
   * Payload block captured by unmarshal and decoded later by convertToObj; it stays null until
   * unmarshal has run.
   */
  private ShortSizeMarshal sizeContet;

  /**
   * 序列化方法
   * @param pack
   */
  @Override
  public void marshal(Pack pack) {
    // Defaults must be filled first, otherwise a null appId, castType, map or uid list would reach
    // the pack calls below.
    initDefValue();
    pack.putUInt(appId);
    pack.putUInt(new Uint(topSid));
    pack.putUInt(new Uint(subSid));
    pack.putUInt(new Uint(uid));
    pack.putUInt(castType);

    // The block is built in its own Pack so its byte size is known before it is written to the
    // outer pack.
    Pack mobPack = new Pack();
    mobPack.putShort(maxType);
    mobPack.putShort(minType);
    MarshallUtils.packMap(mobPack, mobileExtend, Ushort.class, String.class);
    // The marshal comes from the content type in mobileExtend, so setContentType must be called
    // before marshal.
    TypeBuildMarshal typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(this.getContentType());

    typeBuildMarshal.setObject(payload);
    mobPack.putMarshallable(new ShortSizeMarshal(typeBuildMarshal));

    //向流中写入数据大小，这是整个对象体积
    pack.putShort((short)mobPack.size());
    pack.putBuffer(mobPack.getBuffer());

    List<Uint> uids = new ArrayList<Uint>(this.uids.size());
    for(long uid : this.uids) {
      uids.add(new Uint(uid));
    }
    MarshallUtils.packList(pack, uids, Uint.class);
  }

  /**
   * Replaces null fields with empty values; a missing castType becomes CAST, which convertToObj
   * later maps to a Unicast.
   */
  private void initDefValue() {
    if(appId == null) {
      appId = new Uint(0);
    }

    if(castType == null) {
      castType = CastType.CAST.getValue();
    }

    if(mobileExtend == null) {
      mobileExtend = new HashMap<Ushort, String>(0);
    }

    if(uids == null) {
      uids = new ArrayList<Long>(0);
    }
  }

  /**
   * 反序列化方法
   * @param unpack
   */
  @Override
  public void unmarshal(Unpack unpack) {
    appId = unpack.popUInt();
    topSid = unpack.popUInt().longValue();
    subSid = unpack.popUInt().longValue();
    uid = unpack.popUInt().longValue();
    castType = unpack.popUInt();
    unpack.popShort();//长度字段，直接丢弃
    maxType = unpack.popShort();
    minType = unpack.popShort();
    mobileExtend = MarshallUtils.unpackMap(unpack, Ushort.class, String.class, false);
    TypeBuildMarshal typeBuildMarshal = null;
    // When a payload object is already set, its content-type marshal is attached so decoding can
    // fill that object; otherwise the marshal is null and decoding waits for convertToObj.
    if(payload != null) {
      typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(this.getContentType());
      typeBuildMarshal.setObject(payload);
    }
    sizeContet = (ShortSizeMarshal) unpack.popMarshallable(new ShortSizeMarshal(typeBuildMarshal));

    List<Uint> uids = MarshallUtils.unpackList(unpack, Uint.class);
    this.uids = new ArrayList<Long>(uids.size());
    for(Uint uid : uids) {
      this.uids.add(uid.longValue());
    }
  }

  /**
   * The cast to T is unchecked under erasure, so a wrong type is not caught here but only where
   * the payload is later used as T.
   */
  public void setPayload(Object payload) {
    this.payload = (T)payload;
  }

  @Override
  public String toString() {
    return "MChannelRsp{" +
      "appId=" + appId +
      ", topSid=" + topSid +
      ", subSid=" + subSid +
      ", uid=" + uid +
      ", castType=" + castType +
      ", maxType=" + maxType +
      ", minType=" + minType +
      ", mobileExtend=" + mobileExtend +
      ", payload=" + payload +
      ", uids=" + uids +
      '}';
  }

  @Override
  public String getContentType() {
    return mobileExtend != null ? mobileExtend.get(CONTENT_TYPE_INDEX) : null;
  }

  @Override
  public void setContentType(String contentType) {
    if(mobileExtend == null) {
      mobileExtend = new HashMap<Ushort, String>();
    }
    mobileExtend.put(CONTENT_TYPE_INDEX, contentType);
  }

  @Override
  public Object convertToObj(Type objType) {
    if(objType != null && objType instanceof ParameterizedType) {
      ParameterizedType aType = (ParameterizedType)objType;
      // The first type argument must itself be a Class; a nested generic or wildcard argument
      // makes this cast throw ClassCastException.
      Class contentClazz = (Class)aType.getActualTypeArguments()[0];
      Class wrapperClazz = (Class)aType.getRawType();
      TypeBuildMarshal typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(this.getContentType());
      typeBuildMarshal.setType(contentClazz);
      // Uses the block stored by unmarshal, so this method needs a prior unmarshal call.
      sizeContet.popObjectAfterUnmarshal(typeBuildMarshal);
      this.payload = (T)typeBuildMarshal.getObject();

      if(wrapperClazz == MChannelRsp.class) {
        return this;
      } else if(Cast.class.isAssignableFrom(wrapperClazz)) {
        // BCSUBCH and BCTOPCH both give a Broadcast and differ only in its boolean flag,
        // MUlTIUSERS gives a Multicast with uids, and an unmatched value returns null.
        CastType castType = CastType.valueOf(this.castType);
        switch (castType) {
          case BCSUBCH:
            return new Broadcast<T>(payload, true, topSid, subSid, appId);
          case BCTOPCH:
            return new Broadcast<T>(payload, false, topSid, subSid, appId);
          case MUlTIUSERS:
            return new Multicast<T>(payload, uids, topSid, subSid, appId);
          case CAST:
            // A Unicast gets 0 for both channel ids and carries only uid and appId.
            return new Unicast<T>(payload, uid, 0, 0, appId);
          case MOBSRV_DIRECTIONAL_UNICAST:
            return new DirectionalUnicast<T>(payload, uid, topSid, subSid, appId);
          default:
            return null;
        }
      } else {
        // Any raw type other than MChannelRsp or a Cast is rejected with a log entry and a null
        // result.
        logger.error("invalid wrapperClazz, wrapperClazz: {}", wrapperClazz.getName());
        return null;
      }
    } else {
      TypeBuildMarshal typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(this.getContentType());
      typeBuildMarshal.setType((Class)objType);
      sizeContet.popObjectAfterUnmarshal(typeBuildMarshal);
      this.payload = (T)typeBuildMarshal.getObject();
      return this.payload;
    }
  }

  @Override
  public void convertFromObj(Object obj) {
    if(obj != null) {
      Class clazz = obj.getClass();
      // Only the exact class matches; fields are copied by reference, so mobileExtend and uids are
      // shared with the source.
      if(clazz == MChannelRsp.class) {
        MChannelRsp channelRsp = (MChannelRsp)obj;
        appId = channelRsp.appId;
        topSid = channelRsp.topSid;
        subSid = channelRsp.subSid;
        uid = channelRsp.uid;
        castType = channelRsp.castType;
        maxType = channelRsp.maxType;
        minType = channelRsp.minType;
        mobileExtend = channelRsp.mobileExtend;
        this.payload = (T) channelRsp.payload;
        uids = channelRsp.uids;
      } else {
        Cast cast;
        ChannelInfo channelInfo;
        // An object that is both a ChannelInfo and a Cast is used as is; anything else becomes the
        // content of a new Unicast, which is then read as the ChannelInfo.
        if(obj instanceof ChannelInfo && obj instanceof Cast) {
          cast = (Cast) obj;
          channelInfo = (ChannelInfo) obj;
        } else {
          cast = new Unicast(obj);
          channelInfo = (ChannelInfo) cast;
        }

        appId = channelInfo.appId;
        topSid = channelInfo.topSid;
        subSid = channelInfo.subSid;
        // uid and uids are set only for the matching cast kinds; for others the current values
        // stay.
        if(channelInfo instanceof Unicast) {
          uid = ((Unicast)channelInfo).getUid();
        }

        if(channelInfo instanceof Multicast) {
          uids = ((Multicast)channelInfo).getCastUsers();
        }

        //DirectionalUnicast需单独指定castType
        if(channelInfo instanceof DirectionalUnicast) {
          castType = CastType.MOBSRV_DIRECTIONAL_UNICAST.getValue();
          uid = ((DirectionalUnicast)channelInfo).getUid();
        } else {
          castType = cast.sendType();
        }

        this.payload = (T)cast.getContent();
      }
    }
  }
}
