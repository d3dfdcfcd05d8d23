package com.yy.anka.io.codec.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yy.anka.io.codec.AnkaPacket;
import com.yy.anka.io.codec.PacketUtils;
import com.yy.anka.io.codec.URIUtils;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.util.Uint;

import org.junit.Test;

public class PushTest {

    static byte[] castReply(int uri, long rescode, String resMsg) {
        Pack pack = new Pack();
        new YYPHeader(uri).marshal(pack);
        pack.putVarbin(new byte[]{1, 2});
        pack.putUInt(new Uint(rescode));
        pack.putVarstr(resMsg);
        return com.yy.anka.io.codec.PacketUtilsTest.bytes(pack.getBuffer());
    }

    @Test
    public void pushRepliesDecodeWithTheirResultAndName() throws Exception {
        AnkaPacket broadcast = PacketUtils.decode(castReply(URIUtils.NEW_BROADCAST_RSP_URI, 0, "sent"));
        AnkaPacket unicast = PacketUtils.decode(castReply(URIUtils.NEW_UNICAST_RSP_URI, 3, "offline"));

        assertEquals(new Uint(0), ((BroadcastPacketRsp) broadcast).rescode);
        assertEquals("sent", ((BroadcastPacketRsp) broadcast).resMsg);
        assertTrue(broadcast.toString().startsWith("BroadcastPacketRsp{} CastPacketRsp{context='AQI='"));
        assertEquals("offline", ((UnicastPacketRsp) unicast).resMsg);
        assertTrue(unicast.toString().startsWith("UnicastPacketRsp{} "));
    }
}
