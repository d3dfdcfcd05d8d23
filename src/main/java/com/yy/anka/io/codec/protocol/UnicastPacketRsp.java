/*
 * Unicast variant of CastPacketRsp that changes nothing but toString.
 */
package com.yy.anka.io.codec.protocol;

public class UnicastPacketRsp extends CastPacketRsp {

    @Override
    public String toString() {
        return "UnicastPacketRsp{" +
                "} " + super.toString();
    }
}
