package com.yy.anka.io.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yy.anka.io.codec.protocol.YYPHeader;
import com.yy.anka.io.codec.protocol.YYPPacket;
import com.yy.anka.io.rpc.parse.YypRPCInfo;

import java.nio.ByteBuffer;

import org.junit.Test;

public class PacketUtilsTest {

    static byte[] bytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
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
