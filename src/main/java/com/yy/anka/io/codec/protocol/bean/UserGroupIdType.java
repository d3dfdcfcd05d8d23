/*
 * Carries a pair of values, userGroupType and userGroupId, written and read as two 64-bit longs in
 * that fixed order; the order in marshal and unmarshal must stay the same.
 */
package com.yy.anka.io.codec.protocol.bean;

import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;

public class UserGroupIdType implements Marshallable {

    public long userGroupType;
    public long userGroupId;

    public UserGroupIdType(long userGroupType, long userGroupId) {
        this.userGroupType = userGroupType;
        this.userGroupId = userGroupId;
    }

    @Override
    public void marshal(Pack pack) {
        pack.putLong(userGroupType);
        pack.putLong(userGroupId);
    }

    @Override
    public void unmarshal(Unpack unpack) {
        userGroupType = unpack.popLong();
        userGroupId = unpack.popLong();
    }
}
