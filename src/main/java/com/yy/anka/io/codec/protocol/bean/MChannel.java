/*
 * Encodes and decodes a channel envelope laid out as two short type codes, a Ushort-keyed
 * extension map, a size-prefixed payload, eight unsigned header fields and two string maps. The
 * payload codec comes from ContentTypeMarshalMapper, keyed by the content type stored in
 * mobileExtend, so that one entry decides both encoding in marshal and decoding in convertToObj.
 * unmarshal keeps the payload bytes in sizeContet. convertToObj, called after it with a
 * parameterized type, builds the payload and returns this channel. convertFromObj copies fields
 * from an MChannel or a plain Channel.
 */
package com.yy.anka.io.codec.protocol.bean;

import com.yy.anka.io.codec.Convertable;
import com.yy.anka.io.codec.content.ContentTypeAvailable;
import com.yy.anka.io.codec.content.ContentTypeMarshalMapper;
import com.yy.anka.io.marshal.TypeBuildMarshal;
import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.exception.UnpackException;
import com.yy.ent.commons.protopack.marshal.ShortSizeMarshal;
import com.yy.ent.commons.protopack.util.MarshallUtils;
import com.yy.ent.commons.protopack.util.Uint;
import com.yy.ent.commons.protopack.util.Ushort;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据包结构:
 *    [maxType, minType, 扩展字段, content]
 *    [uid, topSid, subSid, ..., appId, 扩展字段2]
 */
public class MChannel<T> extends Channel<T> implements Convertable, Marshallable , ContentTypeAvailable{

	private final static Logger logger = LoggerFactory.getLogger(MChannel.class);

	/**
	 * 封包类型
	 */
	
	public short maxType;
	
	/**
	 * 封包类型
	 */
	public short minType;

	/**
	 * 手机扩展字段：K - V
	 * CONTENT_TYPE_INDEX 存放 contentType
	 */
	public Map<Ushort, String> mobileExtend;
	
	/**
	 * 携带业务层信息，K - V
	 */
	public Map<String, String> mobileExtendInfo;
	
	/**
	 * 携带业务层信息，K - V
	 */
	public Map<String, String> mobileExtendInfo2;
	
	public MChannel() {}

	/**
	 * payload 反序列
	 */
	private ShortSizeMarshal sizeContet;

	/**
	 * channel 序列化, payload 写入 size[0] + b[], 方便动态拆包.
	 *
	 * @param pack
	 */
	@Override
	public void marshal(Pack pack) {
		// Null header fields and maps get zero or empty defaults first, so every field written
		// below has a value.
		initDefValue();

		pack.putShort(maxType);
		pack.putShort(minType);
		MarshallUtils.packMap(pack, mobileExtend, Ushort.class, String.class);

		// ==== payload 序列化
		// 便于动态拆包, 写入 size, content.length, bytes....
		TypeBuildMarshal typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(getContentType());
		// The codec is looked up by the content type in mobileExtend; because that map is written
		// just above, a reader has the content type before it reaches the payload.
		typeBuildMarshal.setObject(payload);
		// ShortSizeMarshal puts the payload's length in front of it, so a reader can hold the
		// bytes without knowing the payload class.
		pack.putMarshallable(new ShortSizeMarshal(typeBuildMarshal));

		// The header fields follow the payload, and their order here must match unmarshal exactly.
		pack.putUInt(new Uint(uid));
		pack.putUInt(new Uint(topSid));
		pack.putUInt(new Uint(subSid));
		pack.putUInt(serverId);
		pack.putUInt(clientType);
		pack.putUInt(userIp);
		pack.putUInt(serviceProxyIp);
		pack.putUInt(appId);
		
		MarshallUtils.packMap(pack, mobileExtendInfo,  String.class, String.class);
		MarshallUtils.packMap(pack, mobileExtendInfo2,  String.class, String.class);
	}

	/**
	 * Only null values are filled; uid, topSid and subSid are primitives and need no default, and
	 * fields such as appId and serverId are inherited.
	 */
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

		if (mobileExtend == null) {
			mobileExtend = new HashMap<Ushort, String>(0);
		}
		if (mobileExtendInfo == null) {
			mobileExtendInfo = new HashMap<String, String>(0);
		}
		if (mobileExtendInfo2 == null) {
			mobileExtendInfo2 = new HashMap<String, String>(0);
		}
	}

	@Override
	public void unmarshal(Unpack unpack) {
		maxType = unpack.popShort();
		minType = unpack.popShort();
		mobileExtend = MarshallUtils.unpackMap(unpack, Ushort.class, String.class, false);

		// When a payload object is already set, the content-type codec is given that object;
		// otherwise null is passed and the payload object is built later in convertToObj.
		TypeBuildMarshal typeBuildMarshal = null;
		if (payload != null) {
			typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(getContentType());
			typeBuildMarshal.setObject(payload);
		}

		// dynamic payload unmarshal.
		sizeContet = (ShortSizeMarshal) unpack.popMarshallable(new ShortSizeMarshal(typeBuildMarshal));

		// The remaining fields are read in the same order marshal wrote them, after the
		// size-prefixed payload.
		uid = unpack.popUInt().longValue();
		topSid = unpack.popUInt().longValue();
		subSid = unpack.popUInt().longValue();
		serverId = unpack.popUInt();
		clientType = unpack.popUInt();
		userIp = unpack.popUInt();
		serviceProxyIp = unpack.popUInt();
		appId = unpack.popUInt();

		mobileExtendInfo = MarshallUtils.unpackMap(unpack, String.class,
				String.class, false);
		mobileExtendInfo2 = MarshallUtils.unpackMap(unpack, String.class,
				String.class, false);

        // Logs the whole channel, payload included, through toString at debug level.
        logger.debug("mchannel unmarshal: {}", this);
	}

    public void setPayload(Object payload) {
    	this.payload = (T) payload;
    }
    
	@Override
	public String toString() {
		return "MChannel{" +
				"maxType=" + maxType +
				", minType=" + minType +
				", payload=" + payload +
				", mobileExtend=" + mobileExtend +
				", uid=" + uid +
				", topSid=" + topSid +
				", subSid=" + subSid +
				", serverId=" + serverId +
				", clientType=" + clientType +
				", userIp=" + userIp +
				", serviceProxyIp=" + serviceProxyIp +
				", appId=" + appId +
				", mobileExtendInfo=" + mobileExtendInfo +
				", mobileExtendInfo2=" + mobileExtendInfo2 +
				'}';
	}

	@Override
	public String getContentType() {
		// Returns null when mobileExtend is absent or has no entry at CONTENT_TYPE_INDEX; marshal
		// and convertToObj then pass that null to ContentTypeMarshalMapper.getMarshal.
		return mobileExtend != null?mobileExtend.get(CONTENT_TYPE_INDEX):null;
	}

	@Override
	public void setContentType(String contentType) {
		if(mobileExtend == null){
			mobileExtend = new HashMap<Ushort, String>();
		}
		// The map is created on first use so the content type can be set before marshal, which
		// later writes this same map.
		mobileExtend.put(CONTENT_TYPE_INDEX, contentType);
	}

	@Override
	public Object convertToObj(Type objType) {
		// Only parameterized targets are accepted, because the type argument gives the payload
		// class; a plain Class or null throws UnpackException.
		if (objType == null || !(objType instanceof ParameterizedType)) {
			throw new UnpackException("invalid objType, objType: " + objType);
		}

		ParameterizedType aType = (ParameterizedType)objType;
		// For MChannel<Foo>, contentClazz is Foo and wrapperClazz is MChannel.
		Class contentClazz = (Class)aType.getActualTypeArguments()[0];
		Class wrapperClazz = (Class)aType.getRawType();

		// 1. 动态创建 typeBuild
		TypeBuildMarshal typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(getContentType());
		typeBuildMarshal.setType(contentClazz);

		// 2. 触发class类型
		sizeContet.popObjectAfterUnmarshal(typeBuildMarshal);
		// unmarshal must have run first, since the bytes come from sizeContet; the codec is picked
		// by the content type read with mobileExtend, so it matches the one the sender used.
		payload = (T)typeBuildMarshal.getObject();

		// MChannel and Channel targets both get this object; any other wrapper is logged and
		// returns null.
		if (wrapperClazz == MChannel.class || wrapperClazz == Channel.class) {
			return this;  // just return channel self.
		}else{
			//==== 不支持
			logger.error("invalid wrapperClazz, wrapperClazz: {}", wrapperClazz.getName());
			return null;
		}
	}

	/**
	 * References are copied, so the maps and the payload are shared with the source.
	 */
	@Override
	public void convertFromObj(Object obj) {
		if (obj == null) { return; }

		Class clazz = obj.getClass();
		// Classes are compared exactly, so any subclass matches neither branch and leaves this
		// object unchanged.
		if (clazz == MChannel.class) {
			MChannel channel = (MChannel)obj;

			appId = channel.appId;

			topSid = channel.topSid;
			subSid = channel.subSid;

			uid = channel.uid;
			
			serverId = channel.serverId;
			clientType = channel.clientType;
			userIp = channel.userIp;
			serviceProxyIp = channel.serviceProxyIp;
			
			payload = (T)channel.payload;
			
			maxType = channel.maxType;
			minType = channel.minType;
			mobileExtend = channel.mobileExtend;
			mobileExtendInfo = channel.mobileExtendInfo;
			mobileExtendInfo2 = channel.mobileExtendInfo2;

		}else if (clazz == Channel.class) {
			// From a plain Channel only the inherited fields are copied; maxType, minType and the
			// three extension maps keep their current values.
			Channel channel = (Channel)obj;

			appId = channel.appId;

			topSid = channel.topSid;
			subSid = channel.subSid;

			uid = channel.uid;
			
			serverId = channel.serverId;
			clientType = channel.clientType;
			userIp = channel.userIp;
			serviceProxyIp = channel.serviceProxyIp;
			payload = (T)channel.payload;

		}
	}
}
