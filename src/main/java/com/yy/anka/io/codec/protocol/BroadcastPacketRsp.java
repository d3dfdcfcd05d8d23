/*
 * Cast response whose only change is its toString label.
 */
package com.yy.anka.io.codec.protocol;

public class BroadcastPacketRsp extends CastPacketRsp {
    @Override
    public String toString() {
        return "BroadcastPacketRsp{} " + super.toString();
    }
}
