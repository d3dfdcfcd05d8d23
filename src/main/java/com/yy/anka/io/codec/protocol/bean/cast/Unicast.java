/*
 * Sends a payload straight to one user id and always reports the direct-to-client send-type code.
 */
package com.yy.anka.io.codec.protocol.bean.cast;

import com.yy.anka.io.codec.protocol.bean.ChannelInfo;
import com.yy.ent.commons.protopack.util.Uint;

public class Unicast<T> extends ChannelInfo implements Cast<T> {

	private T content;
	private long uid;

	public Unicast(T content) {
		// A missing user id becomes 0, the channel ids become 0 and the app id becomes null.
		this(content, 0L);
	}

	public Unicast(T content, long uid) {
		this(content, uid, 0, 0, null);
	}

	/**
	 * Marked deprecated, yet both shorter constructors still route through it.
	 */
	@Deprecated
	public Unicast(T content, long uid, long topSid, long subSid, Uint appid) {
		this.content = content;
		this.uid = uid;

		this.topSid = topSid;
		this.subSid = subSid;
		this.appId = appid;
	}

	@Override
	public Uint sendType() {
		return CastType.CAST.getValue();
	}

	@Override
	public T getContent() {
		return content;
	}

	public long getUid() {
		return uid;
	}

}
