/*
 * Integer uri constants that identify packet kinds. PacketUtils.uriCodecMap uses them as keys when
 * decoding, with each REQ/RESP pair mapped to matching request and reply packet classes.
 */
package com.yy.anka.io.codec;

/**
 * 消息URI定义
 */
public class URIUtils {

    public static final int ENT_REQ_URI = 0x1f97;       // EPacketReq


    public static final int ENT_RESP_URI = 0x2aa;       // EPacketRsp
    public static final int MOB_REQ_URI = 0x1D0;        // MPacketReq
    public static final int MOB_RESP_URI = 0x2D0;       // MPacketRsp
    public static final int SERVICE_REQ_URI = 0x164558; // SPacketReq


    public static final int SERVICE_RESP_URI = 0x164658; // SPacketRsp
    /**
     * These two type bounds are not uri keys in PacketUtils.uriCodecMap.
     */
    public static final int ENT_RSP_MAX_TYPE = 0x12C;
    public static final int ENT_RSP_MIN_TYPE = 0x7B;
    /**
     * NEW_UNICAST_URI and NEW_BROADCAST_URI have no uriCodecMap entry, so decode turns them into
     * YYPPacket; only their _RSP_ counterparts are mapped.
     */
    public static final int NEW_UNICAST_URI = 0x164758;
    public static final int NEW_BROADCAST_URI = 0x164958;
    public static final int NEW_UNICAST_RSP_URI = 0x164858;
    public static final int NEW_BROADCAST_RSP_URI = 0x164A58;
    public static final int ANKA_SRV_REQ_URI = 0x1A9158;
    public static final int ANKA_SRV_RESP_URI = 0x1A9258;
}
