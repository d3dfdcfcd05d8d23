package com.yy.anka.io.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yy.anka.io.codec.protocol.YYPHeader;
import com.yy.anka.io.codec.protocol.YYPPacket;
import com.yy.anka.io.rpc.annotation.AnkaField;
import com.yy.anka.io.rpc.parse.YypRPCInfo;

import java.nio.ByteBuffer;

import org.junit.Test;

public class PacketUtilsTest {

    /**
     * A yyp body with its fields in @AnkaField order.
     */
    public static class Body {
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
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * Encodes the packet and decodes its bytes, as a peer would.
     */
    public static AnkaPacket roundTrip(AnkaPacket packet) throws Exception {
        return PacketUtils.decode(bytes(PacketUtils.encode(packet, PacketUtils.DEFAULT_PACKET_LIMIT_SIZE)));
    }

    @Test
    public void encodedPacketDecodesWithItsUriAndBody() throws Exception {
        YypRPCInfo info = new YypRPCInfo();
        info.setUri(0x1234);
        AnkaPacket packet = PacketUtils.parsePacket(null, "hi", info);

        AnkaPacket decoded = PacketUtils.decode(bytes(PacketUtils.encode(packet, 1024)));

        assertTrue(decoded instanceof YYPPacket);
        assertEquals(0x1234, ((YYPHeader) decoded.header).uri);
        assertEquals(200, ((YYPHeader) decoded.header).code);
        assertEquals("hi", decoded.convertToObj(String.class));
    }
}
