/*
 * Tests push packets. Broadcast and unicast replies are decoded from bytes laid out by hand, and
 * broadcast and unicast requests carry BroadcastInfo and UnicastInfo through encode and decode.
 * Both push request types refuse content that is not their own info. The send helper puts a header
 * on a request directly and round trips it without any RPC info.
 */
package com.yy.anka.io.codec.protocol;

import static com.yy.anka.io.codec.PacketUtilsTest.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.reflect.TypeToken;
import com.yy.anka.io.codec.AnkaPacket;
import com.yy.anka.io.codec.PacketUtils;
import com.yy.anka.io.codec.PacketUtilsTest.Body;
import com.yy.anka.io.codec.URIUtils;
import com.yy.anka.io.codec.protocol.bean.BroadcastInfo;
import com.yy.anka.io.codec.protocol.bean.UnicastInfo;
import com.yy.anka.io.codec.protocol.bean.UserGroupIdType;
import com.yy.anka.io.codec.protocol.bean.UserInstIdType;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Packet;
import com.yy.ent.commons.protopack.exception.PackException;
import com.yy.ent.commons.protopack.util.Uint;

import java.util.Arrays;

import org.junit.Test;

public class PushTest {

    /**
     * Lays a reply out by hand: header with the uri and code 200, varbin context {1, 2}, uint
     * result code, varstr message. decode must accept exactly this order.
     */
    static byte[] castReply(int uri, long rescode, String resMsg) {
        Pack pack = new Pack();
        new YYPHeader(uri).marshal(pack);
        pack.putVarbin(new byte[]{1, 2});
        pack.putUInt(new Uint(rescode));
        pack.putVarstr(resMsg);
        return bytes(pack.getBuffer());
    }

    @Test
    public void pushRepliesDecodeWithTheirResultAndName() throws Exception {
        // The two byte layouts differ only in uri, result code and message, yet decode yields
        // BroadcastPacketRsp for one and UnicastPacketRsp for the other.
        AnkaPacket broadcast = PacketUtils.decode(castReply(URIUtils.NEW_BROADCAST_RSP_URI, 0, "sent"));
        AnkaPacket unicast = PacketUtils.decode(castReply(URIUtils.NEW_UNICAST_RSP_URI, 3, "offline"));

        assertEquals(new Uint(0), ((BroadcastPacketRsp) broadcast).rescode);
        assertEquals("sent", ((BroadcastPacketRsp) broadcast).resMsg);
        // toString prints the subclass part first, then the CastPacketRsp part beginning with the
        // context.
        assertTrue(broadcast.toString().startsWith("BroadcastPacketRsp{} CastPacketRsp{context='AQI='"));
        assertEquals("offline", ((UnicastPacketRsp) unicast).resMsg);
        assertTrue(unicast.toString().startsWith("UnicastPacketRsp{} "));
    }

    static AnkaPacket send(Packet request, int uri) throws Exception {
        // The header is set directly because no RPC info is involved.
        request.setHeader(new YYPHeader(uri));
        return PacketUtils.decode(bytes(PacketUtils.encode(request, PacketUtils.DEFAULT_PACKET_LIMIT_SIZE)));
    }

    @Test
    public void broadcastRequestCarriesItsGroupAndData() throws Exception {
        BroadcastInfo<Body> info = new BroadcastInfo<Body>();
        info.appId = 7;
        info.ugid = new UserGroupIdType(1, 2002);
        info.serviceName = "svc";
        info.data = new Body("to all", 3);
        BroadcastReq request = new BroadcastReq();
        request.convertFromObj(info);

        AnkaPacket received = send(request, URIUtils.NEW_BROADCAST_URI);

        assertEquals(URIUtils.NEW_BROADCAST_URI, ((YYPPacket) received).generatorRPCInfo().getUri());
        // Reading as the raw BroadcastInfo recovers the plain fields; data needs a second
        // convertToObj with a TypeToken to become a Body.
        BroadcastInfo<Body> read = (BroadcastInfo<Body>) received.convertToObj(BroadcastInfo.class);
        assertEquals(7, read.appId);
        // The second constructor argument, 2002, comes back as userGroupId.
        assertEquals(2002, read.ugid.userGroupId);
        assertEquals("svc", read.serviceName);
        read = (BroadcastInfo<Body>) read.convertToObj(new TypeToken<BroadcastInfo<Body>>() {}.getType());
        assertEquals("to all", read.data.text);
    }

    @Test
    public void unicastRequestCarriesItsUsersAndData() throws Exception {
        UnicastInfo<Body> info = new UnicastInfo<Body>();
        info.uidInstids = Arrays.asList(new UserInstIdType(1001, 3), new UserInstIdType(1002, 4));
        info.uids = Arrays.asList(1001L, 1002L);
        info.data = new Body("to you", 4);
        UnicastReq request = new UnicastReq();
        request.convertFromObj(info);

        UnicastInfo<Body> read = (UnicastInfo<Body>) send(request, URIUtils.NEW_UNICAST_URI).convertToObj(UnicastInfo.class);

        // Each entry keeps its uid and instId, and the list keeps its order.
        assertEquals(1002, read.uidInstids.get(1).uid);
        assertEquals(4, read.uidInstids.get(1).instId);
        assertEquals(Arrays.asList(1001L, 1002L), read.uids);
        // The decoded UnicastInfo converts its own data to Body.
        assertEquals("to you", ((Body) read.convertToObj(Body.class)).text);
    }

    @Test
    public void pushRequestsTakeOnlyTheirOwnInfo() {
        Packet[] requests = {new BroadcastReq(), new UnicastReq()};
        for (Packet request : requests) {
            try {
                ((com.yy.anka.io.codec.Convertable) request).convertFromObj(new Body());
                fail("a push request took a plain body");
            } catch (PackException expected) {
            }
        }
    }
}
