package com.yy.anka.io.codec.protocol;

import static com.yy.anka.io.codec.PacketUtilsTest.roundTrip;
import static org.junit.Assert.assertEquals;

import com.google.common.reflect.TypeToken;
import com.yy.anka.io.codec.AnkaPacket;
import com.yy.anka.io.codec.PacketUtils;
import com.yy.anka.io.codec.PacketUtilsTest.Body;
import com.yy.anka.io.codec.protocol.bean.EChannel;
import com.yy.anka.io.codec.protocol.bean.MChannel;
import com.yy.anka.io.codec.protocol.bean.cast.Cast;
import com.yy.anka.io.codec.protocol.bean.cast.DirectionalUnicast;
import com.yy.anka.io.rpc.parse.SrvRPCInfo;
import com.yy.ent.commons.protopack.util.Uint;

import org.junit.Test;

public class ReplyTest {

    static SrvRPCInfo srv(int max, int min) {
        SrvRPCInfo info = new SrvRPCInfo();
        info.setMax(max);
        info.setMin(min);
        return info;
    }

    static <C extends com.yy.anka.io.codec.protocol.bean.Channel<Body>> C requester(C channel) {
        channel.uid = 1001;
        channel.topSid = 11;
        channel.subSid = 22;
        channel.appId = new Uint(7);
        channel.payload = new Body("ask", 1);
        return channel;
    }

    @Test
    public void directionalUnicastReplyKeepsItsUser() throws Exception {
        AnkaPacket[] requests = {
                roundTrip(PacketUtils.parsePacket(null, requester(new EChannel<Body>()), srv(100, 1))),
                roundTrip(PacketUtils.parsePacket(null, requester(new MChannel<Body>()), srv(100, 1)))};
        for (AnkaPacket request : requests) {
            DirectionalUnicast<Body> target = new DirectionalUnicast<Body>(new Body("to you", 2), 2002L, 11, 22, new Uint(7));
            AnkaPacket reply = roundTrip(PacketUtils.parsePacket(request, target, srv(100, 2)));

            DirectionalUnicast<Body> cast = (DirectionalUnicast<Body>) reply.convertToObj(new TypeToken<Cast<Body>>() {}.getType());
            assertEquals(2002L, cast.getUid());
            assertEquals("to you", cast.getContent().text);
        }
    }
}
