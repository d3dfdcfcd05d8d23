/*
 * Carries one payload addressed to a list of user ids, and always reports the multi-user send-type
 * code.
 */
package com.yy.anka.io.codec.protocol.bean.cast;

import com.yy.anka.io.codec.protocol.bean.ChannelInfo;
import com.yy.ent.commons.protopack.util.Uint;

import java.util.List;

public class Multicast<T> extends ChannelInfo implements Cast<T>{

	private T content;

    private List<Long> userList;

    public Multicast(T content, List<Long> userList) {
        // Without channel context, both channel ids are 0 and the app id is null.
        this(content, userList, 0L, 0L, null);
    }

    public Multicast(T content, List<Long> userList, long topSid, long subSid, Uint appid) {
        this.content = content;
        // The caller's list is kept by reference, so later changes to it show through
        // getCastUsers.
        this.userList = userList;
        this.topSid = topSid;
        this.subSid = subSid;
        this.appId = appid;
    }

    @Override
    public Uint sendType() {
        return CastType.MUlTIUSERS.getValue();
    }

    @Override
    public T getContent() {
        return content;
    }

    public List<Long> getCastUsers() {
        return userList;
    }
}
