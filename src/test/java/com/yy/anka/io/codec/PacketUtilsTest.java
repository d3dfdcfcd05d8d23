/*
 * Exercises PacketUtils from object to packet to bytes and back. parsePacket picks a packet class
 * from the content and the RPC info, encode serializes the packet under a size limit, and decode
 * rebuilds a packet from the raw bytes. The helpers bytes and roundTrip are shared with the
 * protocol tests. The tests check the packet class, the header uri and code, the body contents,
 * and which oversized packets are refused and with which exception.
 */
package com.yy.anka.io.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.yy.anka.io.codec.protocol.APacketReq;
import com.yy.anka.io.codec.protocol.APacketRsp;
import com.yy.anka.io.codec.protocol.EPacketReq;
import com.yy.anka.io.codec.protocol.EPacketRsp;
import com.yy.anka.io.codec.protocol.MPacketReq;
import com.yy.anka.io.codec.protocol.MPacketRsp;
import com.yy.anka.io.codec.protocol.SPacketReq;
import com.yy.anka.io.codec.protocol.SPacketRsp;
import com.yy.anka.io.codec.protocol.YYPHeader;
import com.yy.anka.io.codec.protocol.YYPPacket;
import com.yy.anka.io.codec.protocol.bean.AChannel;
import com.yy.anka.io.codec.protocol.bean.AChannelRsp;
import com.yy.anka.io.codec.protocol.bean.EChannel;
import com.yy.anka.io.codec.protocol.bean.EChannelRsp;
import com.yy.anka.io.codec.protocol.bean.MChannel;
import com.yy.anka.io.codec.protocol.bean.MChannelRsp;
import com.yy.anka.io.codec.protocol.bean.SChannel;
import com.yy.anka.io.codec.protocol.bean.SChannelRsp;
import com.yy.anka.io.rpc.annotation.AnkaField;
import com.yy.anka.io.rpc.parse.RPCInfo;
import com.yy.anka.io.rpc.parse.ServiceRPCInfo;
import com.yy.anka.io.rpc.parse.SrvRPCInfo;
import com.yy.anka.io.rpc.parse.UriRPCInfo;
import com.yy.anka.io.rpc.parse.YypRPCInfo;
import com.yy.ent.commons.protopack.exception.PackException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PacketUtilsTest {

    /**
     * A yyp body with its fields in @AnkaField order.
     */
    public static class Body {
        /**
         * Declared before text but annotated 2, so it is written after text: wire order follows
         * the annotation, not the declaration.
         */
        @AnkaField(2)
        public long n;
        @AnkaField(1)
        public String text;

        public Body() {
        }

        public Body(String text, long n) {
            this.text = text;
            this.n = n;
        }
    }

    public static byte[] bytes(ByteBuffer buffer) {
        // Copies from position to limit and advances the position, so a given buffer can be
        // drained this way only once.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * Encodes the packet and decodes its bytes, as a peer would.
     */
    public static AnkaPacket roundTrip(AnkaPacket packet) throws Exception {
        // Uses the default limit, so only oversized packets fail here; the bytes reach decode just
        // as a peer would receive them.
        return PacketUtils.decode(bytes(PacketUtils.encode(packet, PacketUtils.DEFAULT_PACKET_LIMIT_SIZE)));
    }

    @Test
    public void encodedPacketDecodesWithItsUriAndBody() throws Exception {
        YypRPCInfo info = new YypRPCInfo();
        info.setUri(0x1234);
        // With a null first argument, the packet class comes from the content and the RPC info;
        // here the result is a YYPPacket with uri 0x1234.
        AnkaPacket packet = PacketUtils.parsePacket(null, "hi", info);

        AnkaPacket decoded = PacketUtils.decode(bytes(PacketUtils.encode(packet, 1024)));

        assertTrue(decoded instanceof YYPPacket);
        assertEquals(0x1234, ((YYPHeader) decoded.header).uri);
        // The code was never set, so it comes out as YYPHeader.SUCCESS_CODE, 200.
        assertEquals(200, ((YYPHeader) decoded.header).code);
        assertEquals("hi", decoded.convertToObj(String.class));
    }

    @Test
    public void eachChannelBuildsItsPacketWithTheDefaultUriAndDecodesBackToIt() throws Exception {
        // Each row holds the channel object, the RPC info type it pairs with, the packet class
        // expected both before and after decoding, and the header uri expected from URIUtils.
        Object[][] cases = {
                {new EChannel<Body>(), new SrvRPCInfo(), EPacketReq.class, URIUtils.ENT_REQ_URI},
                {new EChannelRsp<Body>(), new SrvRPCInfo(), EPacketRsp.class, URIUtils.ENT_RESP_URI},
                {new MChannel<Body>(), new SrvRPCInfo(), MPacketReq.class, URIUtils.MOB_REQ_URI},
                {new MChannelRsp<Body>(), new SrvRPCInfo(), MPacketRsp.class, URIUtils.MOB_RESP_URI},
                {new SChannel<Body>(), new ServiceRPCInfo(), SPacketReq.class, URIUtils.SERVICE_REQ_URI},
                {new SChannelRsp<Body>(), new ServiceRPCInfo(), SPacketRsp.class, URIUtils.SERVICE_RESP_URI},
                {new AChannel<Body>(), new UriRPCInfo(), APacketReq.class, URIUtils.ANKA_SRV_REQ_URI},
                {new AChannelRsp<Body>(), new UriRPCInfo(), APacketRsp.class, URIUtils.ANKA_SRV_RESP_URI}};
        for (Object[] c : cases) {
            AnkaPacket built = PacketUtils.parsePacket(null, c[0], (RPCInfo) c[1]);
            AnkaPacket decoded = roundTrip(built);

            // The decoded class is checked as well, because decode has only the bytes to choose
            // the class from, with no RPC info.
            assertEquals(c[2], built.getClass());
            assertEquals(c[2], decoded.getClass());
            assertEquals(c[3], ((YYPHeader) decoded.header).uri);
        }
    }

    @Test
    public void plainObjectTakesItsPacketFromTheRpcInfo() throws Exception {
        UriRPCInfo route = new UriRPCInfo();
        route.setServiceName("svc");
        route.setFunctionName("fn");
        AnkaPacket anka = roundTrip(PacketUtils.parsePacket(null, new Body("x", 1), route));

        assertTrue(anka instanceof APacketReq);
        // Equal RPC info after the round trip shows that the service and function names survive
        // encoding.
        assertEquals(route, anka.generatorRPCInfo());
        assertEquals("x", ((Body) anka.convertToObj(Body.class)).text);
        // only UriRPCInfo itself is mapped; an unmapped context with no content gives no packet
        assertTrue(PacketUtils.parsePacket(null, new Body(), new ServiceRPCInfo()) instanceof YYPPacket);
        assertNull(PacketUtils.parsePacket(new YYPPacket(), null, route));
    }

    @Test
    public void mobileAndEntRepliesOver64KiBAreRefusedOtherPacketsOnlyPastTheirLimit() throws Exception {
        // 60000 text bytes plus 2000 eight-byte uids (16000 bytes) come to about 76000 bytes, past
        // the 65536 of 64 KiB.
        char[] text = new char[60000];
        Arrays.fill(text, 'x');
        List<Long> uids = new ArrayList<Long>();
        for (long uid = 0; uid < 2000; uid++) {
            uids.add(uid);
        }
        MChannelRsp<Body> mobile = new MChannelRsp<Body>();
        mobile.payload = new Body(new String(text), 1);
        mobile.uids = uids;
        EChannelRsp<Body> ent = new EChannelRsp<Body>();
        ent.payload = mobile.payload;
        ent.uids = uids;
        for (Object reply : new Object[]{mobile, ent}) {
            try {
                // The default limit is passed, yet mobile and ent replies still fail with
                // CodecException, so a tighter check on these replies applies whatever limit the
                // caller gives.
                PacketUtils.encode(PacketUtils.parsePacket(null, reply, new SrvRPCInfo()), PacketUtils.DEFAULT_PACKET_LIMIT_SIZE);
                fail("a reply over 64 KiB was encoded");
            } catch (CodecException expected) {
                assertTrue(expected.getMessage().startsWith("yy packet size to long"));
            }
        }

        // A plain YYPPacket with the same content escapes that check. It encodes past
        // MOB_PACKET_LIMIT_SIZE under the default limit, and fails only when that smaller limit is
        // passed, with PackException rather than CodecException.
        YYPPacket other = new YYPPacket();
        other.convertFromObj(mobile);
        other.parseFromRPCInfo(new YypRPCInfo());
        assertTrue(PacketUtils.encode(other, PacketUtils.DEFAULT_PACKET_LIMIT_SIZE).remaining() > PacketUtils.MOB_PACKET_LIMIT_SIZE);
        try {
            PacketUtils.encode(other, PacketUtils.MOB_PACKET_LIMIT_SIZE);
            fail("a packet past maxPackSize was encoded");
        } catch (PackException expected) {
        }
    }
}
