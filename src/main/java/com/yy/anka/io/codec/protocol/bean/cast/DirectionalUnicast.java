/*
 * Holds a payload aimed at one user id within a given top channel and subchannel, with an optional
 * app id in the inherited ChannelInfo fields.
 */
package com.yy.anka.io.codec.protocol.bean.cast;

import com.yy.anka.io.codec.protocol.bean.ChannelInfo;
import com.yy.ent.commons.protopack.util.Uint;

public class DirectionalUnicast<T> extends ChannelInfo implements Cast<T> {

	private T content;
    private long uid;

    /**
     * Uses 0 for the user id and for both channel ids, and does not set the app id.
     */
    public DirectionalUnicast(T content) {
        this(content, 0L, 0L, 0L);
    }

    /**
     * Unlike the five-argument form, this leaves appId as ChannelInfo holds it.
     */
    public DirectionalUnicast(T content, long uid, long topSid, long subSid) {
        this.content = content;
        this.uid = uid;

        this.topSid = topSid;
        this.subSid = subSid;
    }

    public DirectionalUnicast(T content, long uid, long topSid, long subSid, Uint appid) {
        this.content = content;
        this.uid = uid;

        this.topSid = topSid;
        this.subSid = subSid;
        this.appId = appid;
    }

    @Override
    public Uint sendType() {
        return null;
    }

    @Override
    public T getContent() {
        return content;
    }

    public long getUid() {
        return uid;
    }
}
