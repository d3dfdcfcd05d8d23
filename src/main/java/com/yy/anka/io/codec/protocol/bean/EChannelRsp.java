/*
 * Encodes and decodes a response envelope made of a routing header, a size-prefixed body and a
 * list of target user ids. The header holds the app, channel, sub-channel, user and cast type. The
 * body holds module and sub-type numbers, a generic payload and two string maps. marshal fills
 * defaults through initDefValue and writes everything in one pass. unmarshal reads the fields but
 * keeps the payload as a size-prefixed block in sizeContet, so convertToObj must be called
 * afterwards with the target type to build payload and, for Cast targets, to pick the wrapper from
 * castType. convertFromObj goes the other way, copying fields from another EChannelRsp or from a
 * Cast.
 */
package com.yy.anka.io.codec.protocol.bean;

import com.yy.anka.io.codec.Convertable;
import com.yy.anka.io.codec.URIUtils;
import com.yy.anka.io.codec.protocol.bean.cast.Broadcast;
import com.yy.anka.io.codec.protocol.bean.cast.Cast;
import com.yy.anka.io.codec.protocol.bean.cast.CastType;
import com.yy.anka.io.codec.protocol.bean.cast.DirectionalUnicast;
import com.yy.anka.io.codec.protocol.bean.cast.Multicast;
import com.yy.anka.io.codec.protocol.bean.cast.Unicast;
import com.yy.anka.io.marshal.YypObjectMarshal;
import com.yy.anka.io.marshal.YypTypeBuildMarshal;
import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.marshal.ShortSizeMarshal;
import com.yy.ent.commons.protopack.util.MarshallUtils;
import com.yy.ent.commons.protopack.util.Uint;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *     通用的Channel通道,可用于包含复杂的数据结构,第三方类,如BCData,或者泛型
 * @param <T>  channel的真实体类型
 */
public class EChannelRsp<T> implements Convertable, Marshallable {

    private final static Logger logger = LoggerFactory.getLogger(EChannelRsp.class);
	
	/**
	 * 应用标识
	 */
	public Uint appId;
	/**
	 * 频道ID，主要包含语音频道ID、房间ID、直播间ID，在开放平台上又叫做Topid
	 */
	public long topSid;
	/**
	 * 子频道ID，是在开放平台上提出的Subid，在房间系统中，也代表房间ID
	 */
	public long subSid;
	/**
	 * 客户端用户UID
	 */
	public long uid;
	/**
	 * 主要作用为区分单发还是群发或者广播，或者定点发送
	 * 定义在CastType里面
	 */
	public Uint castType;
	/**
	 * MaxType类型, 默认 300
	 */
	public Uint maxType;
	/**
	 * MinType类型, 默认 123
	 */
	public Uint minType;
	/**
	 * 模块id
	 */
	public Uint moduleId;
	/**
	 * 请求/响应的子类型
	 */
	public int maxType2;
	public int minType2;
	
	/**
	 * 负载 , 可以是BCData这种需要第三方序列化的数据
	 */
	public T payload;
	public Map<Uint, String> info;
	/**
	 * 扩展字段
	 */
	public Map<String, String> extendInfo;

	/**
	 * 定点发送的列表
	 */
	public List<Long> uids;

	public EChannelRsp() {
	}

	/**
	 * payload 反序列
	 */
	private ShortSizeMarshal sizeContet;

	/**
	 * channel 序列化模式:
	 *
	 * 1. channel 不包含 size[0]+b[]
	 * 2. payload 和 extend 做一次序列化, size[0] + b[], 方便动态拆包.
	 *
	 * @param pack
	 */
	@Override
	public void marshal(Pack pack) {
		// Defaults are set first so that every Uint field and map written below has a value, and
		// so that uids exists for the loop at the end.
		initDefValue();

		pack.putUInt(appId);
		// The long ids are wrapped in Uint so they go on the wire in the same unsigned form as
		// appId.
		pack.putUInt(new Uint(topSid));
		pack.putUInt(new Uint(subSid));
		pack.putUInt(new Uint(uid));

		pack.putUInt(castType);

		// ==== payload 一起序列化
        Pack entPack = new Pack();
        {
			// The body is built in a separate Pack so its byte length is known before it is
			// written, which lets a reader skip or split the body by its size.
			entPack.putUInt(moduleId);
			entPack.putUInt(new Uint(maxType2));
			entPack.putUInt(new Uint(minType2));

			// ShortSizeMarshal puts the payload's own short length in front of it, which lets
			// unmarshal hold the bytes until the target type is known.
			entPack.putMarshallable(new ShortSizeMarshal(new YypObjectMarshal(payload)));

			MarshallUtils.packMap(entPack, info, Uint.class, String.class);
			MarshallUtils.packMap(entPack, extendInfo, String.class, String.class);
		}

		// ==== 写入 channel
		short len = (short)entPack.size();

		// pack put size content
		short msgSize = (short)(len + 10); // maxtype(int) + mintype(int) + content.size(short) + content.bytes(array)
		// msgSize counts the bytes that follow it: two 4-byte type fields, the 2-byte body length
		// and the body itself; for a 40-byte body, len is 40 and msgSize is 50.
		pack.putShort(msgSize);
		pack.putUInt(maxType);
		pack.putUInt(minType);
		pack.putShort(len);
		pack.putBuffer(entPack.getBuffer());

		// ==== uids
		List<Uint> uids = new ArrayList<Uint>(this.uids.size());
		// uids holds longs for callers but is packed as a list of Uint, so each entry is converted
		// first; after initDefValue an empty list is packed as an empty list.
		for (long uid : this.uids) {
			uids.add(new Uint(uid));
		}
		MarshallUtils.packList(pack, uids, Uint.class);
	}

	/**
	 * Only null fields are replaced and values set by the caller are kept; castType defaults to
	 * CAST, and maxType and minType default to the response constants in URIUtils.
	 */
	private void initDefValue() {
		if (appId == null) {
			appId = new Uint(0);
		}
		if (castType == null) {
            castType = CastType.CAST.getValue();
        }
		if (maxType == null) {
			maxType = new Uint(URIUtils.ENT_RSP_MAX_TYPE);
		}
		if (minType == null) {
			minType = new Uint(URIUtils.ENT_RSP_MIN_TYPE);
		}
		if (moduleId == null) {
			moduleId = new Uint(0);
		}

		if (info == null) {
			info = new HashMap<Uint, String>(0);
		}
		if (extendInfo == null) {
			extendInfo = new HashMap<String, String>(0);

		}
		// The app id is copied into extendInfo unless that key is already present, so a value the
		// caller put there wins over appId.
		if (!extendInfo.containsKey(EChannel.APPID_KEY)) {
			extendInfo.put(EChannel.APPID_KEY, appId.toString());
		}


		if(uids == null){
			uids = new ArrayList<Long>();
		}
	}

   
	/**
	 * Fields are read in exactly the order marshal writes them; changing either side means
	 * changing the other.
	 */
	@Override
	public void unmarshal(Unpack unpack) {
		appId = unpack.popUInt();
		topSid = unpack.popUInt().longValue();
		subSid = unpack.popUInt().longValue();
		uid = unpack.popUInt().longValue();
        castType = unpack.popUInt();

		// ==== payload 一起解序列化
		{
			// The total size written by marshal is read and discarded.
			unpack.popShort();
			maxType = unpack.popUInt();
			minType = unpack.popUInt();
			// The body length is discarded too, since the body fields follow directly.
			unpack.popShort();

			moduleId = unpack.popUInt();
			maxType2 = unpack.popUInt().intValue();
			minType2 = unpack.popUInt().intValue();

			// dynamic payload unmarshal.
			sizeContet = (ShortSizeMarshal) unpack.popMarshallable(new ShortSizeMarshal(new YypObjectMarshal(payload)));

			// At this point the payload has only been read as a size-prefixed block held in
			// sizeContet; convertToObj builds the object from it later.
			info = MarshallUtils.unpackMap(unpack, Uint.class, String.class, false);
			extendInfo = MarshallUtils.unpackMap(unpack, String.class, String.class, false);
		}

		// ==== 读取 uids
		List<Uint> uids = MarshallUtils.unpackList(unpack,Uint.class);
		// The unpacked Uint list is turned back into longs to match the field type that marshal
		// reads from.
		this.uids = new ArrayList<Long>(uids.size());
		for (Uint uid : uids) {
			this.uids.add(uid.longValue());
		}
	}

    /**
     * Unchecked cast: any object is accepted and stored as T with no type check here.
     */
    public void setPayload(Object payload) {
    	this.payload = (T) payload;
    }

	@Override
	public String toString() {
		return "EChannelRsp{" +
				"appId=" + appId +
				", topSid=" + topSid +
				", subSid=" + subSid +
				", uid=" + uid +
				", castType=" + castType +
				", maxType=" + maxType +
				", minType=" + minType +
				", moduleId=" + moduleId +
				", maxType2=" + maxType2 +
				", minType2=" + minType2 +
				", payload=" + payload +
				", info=" + info +
				", extendInfo=" + extendInfo +
				", uids=" + uids +
				'}';
	}

	/**
	 * Must run after unmarshal, since it builds the payload from the bytes stored in sizeContet.
	 */
	@Override
	public Object convertToObj(Type objType) {
		// A plain Class target means only the payload is wanted: it is built from the stored bytes
		// and returned with no wrapper.
		if (objType == null || !(objType instanceof ParameterizedType)) {
			// 1. 动态创建 typeBuild
			YypTypeBuildMarshal typeBuildMarshal = new YypTypeBuildMarshal();
			typeBuildMarshal.setType((Class)objType);

			// 2. 触发class类型
			sizeContet.popObjectAfterUnmarshal(typeBuildMarshal);
			payload = (T) typeBuildMarshal.getObject();

			return payload;
		}

		// For a parameterized target such as Cast<Foo>, Foo becomes the payload class and the raw
		// type Cast chooses what is returned.
		ParameterizedType aType = (ParameterizedType)objType;
		Class contentClazz = (Class)aType.getActualTypeArguments()[0];
		Class wrapperClazz = (Class)aType.getRawType();

		// 1. 动态创建 typeBuild
		YypTypeBuildMarshal typeBuildMarshal = new YypTypeBuildMarshal();
		typeBuildMarshal.setType(contentClazz);

		// 2. 触发class类型
		sizeContet.popObjectAfterUnmarshal(typeBuildMarshal);
		payload = (T) typeBuildMarshal.getObject();

		if (wrapperClazz == EChannelRsp.class) {
			return this; // just return channel self.

		} else if (Cast.class.isAssignableFrom(wrapperClazz)) {
			// castType picks the concrete Cast: BCTOPCH gives a Broadcast with flag false, BCSUBCH
			// gives one with flag true, CAST gives a Unicast with zero channel ids, MUlTIUSERS
			// gives a Multicast over uids and ENTSRV_DIRECTIONAL_UNICAST gives a
			// DirectionalUnicast; any other value returns null.
			CastType castType = CastType.valueOf(this.castType);
			switch (castType) {
				case BCTOPCH: {
					return new Broadcast<T>(payload, false, topSid, subSid, appId);
				}
				case BCSUBCH: {
					return new Broadcast<T>(payload, true, topSid, subSid, appId);
				}
				case CAST: {
					return new Unicast<T>(payload, uid, 0L, 0L, appId);
				}
				case MUlTIUSERS: {
					return new Multicast<T>(payload, uids, topSid, subSid, appId);
				}
				case ENTSRV_DIRECTIONAL_UNICAST: {
					return new DirectionalUnicast<T>(payload, uid, topSid, subSid, appId);
				}
				default:{
					return null;
				}
			}

		} else {
			// ==== 不支持
			logger.error("invalid wrapperClazz, wrapperClazz: {}", wrapperClazz.getName());
			// A target that is neither EChannelRsp nor a Cast subtype is logged and yields null.
			return null;
		}

	}

	/**
	 * References are copied, not contents, so the maps, the uids list and the payload are shared
	 * with the source object.
	 */
	@Override
	public void convertFromObj(Object obj) {
		if (obj == null) { return; }

		Class clazz = obj.getClass();
		// The class must match exactly, so a subclass of EChannelRsp falls through to the Cast
		// branch below.
		if (clazz == EChannelRsp.class) {
            EChannelRsp channel = (EChannelRsp)obj;

            this.appId = channel.appId;

            this.topSid = channel.topSid;
			this.subSid = channel.subSid;

            this.uid = channel.uid;

            this.castType = channel.castType ;

            this.maxType = channel.maxType ;
            this.minType = channel.minType ;
            this.moduleId = channel.moduleId;
            this.maxType2 = channel.maxType2 ;
            this.minType2 = channel.minType2 ;

            this.payload = (T)channel.payload;

            this.info = channel.info;
            this.extendInfo = channel.extendInfo;
            this.uids = channel.uids;

		} else {
			Cast cast = null;
			ChannelInfo channelInfo = null;
			// An object that is both ChannelInfo and Cast is used as it is; anything else is
			// treated as a bare payload and wrapped in a Unicast.
			if ((obj instanceof ChannelInfo) && (obj instanceof Cast)) {
				cast = (Cast)obj;
				channelInfo = (ChannelInfo)obj;

			} else {
				cast = new Unicast(obj);
				channelInfo = (Unicast)cast;
			}

			this.appId = channelInfo.appId;

			this.topSid = channelInfo.topSid;
			this.subSid = channelInfo.subSid;

			// uid and uids are overwritten only for the matching cast kinds; other kinds leave
			// their previous values.
			if (channelInfo instanceof Unicast) {
				this.uid = ((Unicast) channelInfo).getUid();
			}

			if (channelInfo instanceof Multicast) {
				this.uids = ((Multicast) channelInfo).getCastUsers();
			}

			// DirectionalUnicast is tested separately and forces its own cast type, while every
			// other cast reports its type through sendType.
			if (channelInfo instanceof DirectionalUnicast) {
				this.castType = CastType.ENTSRV_DIRECTIONAL_UNICAST.getValue();
				this.uid = ((DirectionalUnicast) channelInfo).getUid();

			} else {
				this.castType = cast.sendType();
			}

			this.payload = (T)cast.getContent();
		}
	}
}
