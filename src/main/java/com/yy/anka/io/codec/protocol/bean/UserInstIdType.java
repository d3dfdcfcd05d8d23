/*
 * Carries a user uid and an instId; marshal writes the uid as a long and then the instId as an
 * int, and unmarshal reads them back in that same order.
 */
package com.yy.anka.io.codec.protocol.bean;

import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;

public class UserInstIdType implements Marshallable {
	
	public long uid;
	public int instId;
	
	public UserInstIdType(long uid, int instId){
		this.uid = uid;
		this.instId = instId;
	}

	@Override
	public void marshal(Pack pack) {
		pack.putLong(uid);
		pack.putInt(instId);
	}

	@Override
	public void unmarshal(Unpack unpack) {
		uid = unpack.popLong();
		instId = unpack.popInt();
	}

}
