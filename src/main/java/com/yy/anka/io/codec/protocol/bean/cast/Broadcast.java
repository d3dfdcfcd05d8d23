/*
 * Carries a payload to be broadcast over a channel. It picks the send-type code from one flag:
 * subchannel broadcast when the flag is set, top-level channel broadcast otherwise. The channel
 * ids and the app id sit in the inherited ChannelInfo fields.
 */
package com.yy.anka.io.codec.protocol.bean.cast;

import com.yy.anka.io.codec.protocol.bean.ChannelInfo;
import com.yy.ent.commons.protopack.util.Uint;

public class Broadcast<T> extends ChannelInfo implements Cast<T>{
	
	private T content;
    
	private boolean isBroadcastToSubSid;
	
    public Broadcast(T content, boolean isBroadcastToSubSid, long topSid, long subSid) {
        this(content, isBroadcastToSubSid, topSid, subSid, null);
    }

    public Broadcast(T content, boolean isBroadcastToSubSid, long topSid, long subSid, Uint appid) {
        this.content = content;
        this.isBroadcastToSubSid = isBroadcastToSubSid;
        this.topSid = topSid;
        this.subSid = subSid;
        this.appId = appid;
    }

    /**
     * Sets neither the channel ids nor the app id, and leaves the flag at its default of false, so
     * sendType yields the top-channel code.
     */
    public Broadcast(T content) {
        this.content = content;
    }

    public Broadcast(T content, boolean isBroadcastToSubSid) {
        this.content = content;
        this.isBroadcastToSubSid = isBroadcastToSubSid;
    }

    public long getTopSid() {
        return topSid;
    }

    public long getSubSid() {
        return subSid;
    }

    @Override
    public Uint sendType() {
        if (isBroadcastToSubSid) {
            return CastType.BCSUBCH.getValue();
        } else {
            return CastType.BCTOPCH.getValue();
        }
    }

    @Override
    public T getContent() {
        return content;
    }
}
