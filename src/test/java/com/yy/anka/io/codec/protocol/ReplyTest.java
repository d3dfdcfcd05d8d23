/*
 * Checks how PacketUtils.parsePacket builds a reply when it is given an earlier request packet. In
 * each case a request is built with a null first argument and passed through roundTrip. A reply is
 * then built from that request, an answer object and a route, and its decoded fields are compared
 * with the request's. The helpers srv and requester fix the route numbers and the requester's ids,
 * so each assertion can be traced to either the request or the answer.
 */
package com.yy.anka.io.codec.protocol;

import static com.yy.anka.io.codec.PacketUtilsTest.roundTrip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.common.reflect.TypeToken;
import com.yy.anka.io.codec.AnkaPacket;
import com.yy.anka.io.codec.PacketUtils;
import com.yy.anka.io.codec.PacketUtilsTest.Body;
import com.google.protobuf.StringValue;
import com.yy.anka.io.codec.protocol.bean.AChannel;
import com.yy.anka.io.codec.protocol.bean.AChannelRsp;
import com.yy.anka.io.codec.protocol.bean.EChannel;
import com.yy.anka.io.codec.protocol.bean.EChannelRsp;
import com.yy.anka.io.codec.protocol.bean.MChannel;
import com.yy.anka.io.codec.protocol.bean.MChannelRsp;
import com.yy.anka.io.codec.protocol.bean.SChannel;
import com.yy.anka.io.codec.protocol.bean.SChannelRsp;
import com.yy.anka.io.codec.protocol.bean.cast.Cast;
import com.yy.anka.io.codec.protocol.bean.cast.DirectionalUnicast;
import com.yy.anka.io.rpc.parse.ServiceRPCInfo;
import com.yy.anka.io.rpc.parse.SrvRPCInfo;
import com.yy.anka.io.rpc.parse.UriRPCInfo;
import com.yy.ent.commons.protopack.util.Uint;
import com.yy.ent.commons.protopack.util.Ulong;
import com.yy.ent.commons.protopack.util.Ushort;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ReplyTest {

    /**
     * Leaves the uri unset and fills only max and min; the tests use max 100 with min 1 for
     * request routes and min 2 for reply routes.
     */
    static SrvRPCInfo srv(int max, int min) {
        SrvRPCInfo info = new SrvRPCInfo();
        info.setMax(max);
        info.setMin(min);
        return info;
    }

    /**
     * Fills the fields the tests read back (uid 1001, topSid 11, subSid 22, appId 7 and a Body
     * payload) and returns the same object typed as its own channel class, so callers can go on
     * setting fields.
     */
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
            // The cast names uid 2002, not the requester's 1001, so the assertion below shows that
            // the reply keeps the cast's user instead of copying the request's.
            DirectionalUnicast<Body> target = new DirectionalUnicast<Body>(new Body("to you", 2), 2002L, 11, 22, new Uint(7));
            AnkaPacket reply = roundTrip(PacketUtils.parsePacket(request, target, srv(100, 2)));

            // The anonymous TypeToken subclass carries the generic Cast<Body> type into
            // convertToObj; the cast to DirectionalUnicast means the test expects that concrete
            // subtype back.
            DirectionalUnicast<Body> cast = (DirectionalUnicast<Body>) reply.convertToObj(new TypeToken<Cast<Body>>() {}.getType());
            assertEquals(2002L, cast.getUid());
            assertEquals("to you", cast.getContent().text);
        }
    }

    /**
     * When second is null only the first entry is put and b is ignored, so map(k, "own-1", null,
     * null) gives a one-entry map that shows which keys a reply adds.
     */
    static <K> Map<K, String> map(K first, String a, K second, String b) {
        Map<K, String> map = new HashMap<K, String>();
        map.put(first, a);
        if (second != null) {
            map.put(second, b);
        }
        return map;
    }

    @Test
    public void serviceReplyCarriesIdsTraceContextAndContentTypeOfTheRequest() throws Exception {
        SChannel<StringValue> channel = new SChannel<StringValue>();
        channel.uid = 1001;
        channel.appId = new Uint(7);
        channel.instid = new Uint(3);
        channel.serverId = new Ulong(44);
        channel.context = new byte[]{9, 8};
        channel.traceId = "trace-1";
        channel.setContentType("protobuf");
        channel.payload = StringValue.of("ping");
        ServiceRPCInfo route = new ServiceRPCInfo();
        route.setServiceName("svc");
        route.setFunctionName("ping");
        AnkaPacket request = roundTrip(PacketUtils.parsePacket(null, channel, route));

        // The answer is a bare StringValue with no channel of its own, so each id asserted below
        // can only come from the request.
        AnkaPacket reply = roundTrip(PacketUtils.parsePacket(request, StringValue.of("pong"), route));

        SChannelRsp<?> rsp = ((SPacketRsp) reply).sChannelRsp;
        assertEquals(1001, rsp.uid);
        assertEquals(new Uint(7), rsp.appId);
        assertEquals(new Uint(3), rsp.instid);
        assertEquals(new Ulong(44), rsp.serverId);
        assertArrayEquals(new byte[]{9, 8}, rsp.context);
        assertEquals("trace-1", rsp.traceId);
        // The content type given to setContentType on the request is expected back in the reply's
        // protoType field.
        assertEquals("protobuf", rsp.protoType);
        assertEquals(StringValue.of("pong"), reply.convertToObj(StringValue.class));
    }

    @Test
    public void ankaReplyTakesTheRequestValuesOverItsOwnButKeepsItsAppId() throws Exception {
        UriRPCInfo route = new UriRPCInfo();
        route.setServiceName("svc");
        route.setFunctionName("fn");
        AChannel<Body> channel = requester(new AChannel<Body>());
        channel.traceId = "from-request";
        APacketReq request = (APacketReq) roundTrip(PacketUtils.parsePacket(null, channel, route));
        AChannelRsp<Body> own = new AChannelRsp<Body>();
        own.uid = 5;
        own.appId = new Uint(9);
        own.traceId = "own";
        own.payload = new Body("answer", 2);

        // The answer sets uid 5, appId 9 and traceId "own"; the assertions expect uid and traceId
        // from the request but appId kept from the answer.
        APacketRsp reply = (APacketRsp) roundTrip(PacketUtils.parsePacket(request, own, route));

        assertEquals(1001, reply.aChannelRsp.uid);
        assertEquals(new Uint(9), reply.aChannelRsp.appId);
        assertEquals("from-request", reply.aChannelRsp.traceId);
        assertArrayEquals(request.aChannel.context, reply.aChannelRsp.context);
        assertEquals("answer", ((Body) reply.convertToObj(Body.class)).text);
    }

    @Test
    public void entAndMobileRepliesKeepTheirOwnValuesAndAddOnlyMissingKeys() throws Exception {
        EChannel<Body> ent = requester(new EChannel<Body>());
        ent.info = map(new Uint(1), "request-1", new Uint(2), "request-2");
        AnkaPacket entRequest = roundTrip(PacketUtils.parsePacket(null, ent, srv(100, 1)));
        EChannelRsp<Body> entOwn = new EChannelRsp<Body>();
        entOwn.topSid = 99;
        entOwn.info = map(new Uint(1), "own-1", null, null);

        // entOwn sets only topSid 99 and info key 1, so the reply keeps those, takes subSid, uid
        // and appId from the request, and gains info key 2 from the request while key 1 stays
        // "own-1".
        EChannelRsp<?> entReply = ((EPacketRsp) roundTrip(PacketUtils.parsePacket(entRequest, entOwn, srv(100, 2)))).eChannelRsp;

        assertEquals(99, entReply.topSid);
        assertEquals(22, entReply.subSid);
        assertEquals(1001, entReply.uid);
        assertEquals(new Uint(7), entReply.appId);
        assertEquals(map(new Uint(1), "own-1", new Uint(2), "request-2"), entReply.info);

        MChannel<Body> mobile = requester(new MChannel<Body>());
        mobile.mobileExtend = map(new Ushort(1), "request-1", new Ushort(2), "request-2");
        AnkaPacket mobileRequest = roundTrip(PacketUtils.parsePacket(null, mobile, srv(100, 1)));
        MChannelRsp<Body> mobileOwn = new MChannelRsp<Body>();
        mobileOwn.uid = 5;
        mobileOwn.mobileExtend = map(new Ushort(1), "own-1", null, null);

        // Unlike the AChannel case, the MChannel answer's uid 5 survives; topSid, which the answer
        // leaves unset, comes from the request as 11, and mobileExtend merges the same way info
        // does above.
        MChannelRsp<?> mobileReply = ((MPacketRsp) roundTrip(PacketUtils.parsePacket(mobileRequest, mobileOwn, srv(100, 2)))).mChannelRsp;

        assertEquals(5, mobileReply.uid);
        assertEquals(11, mobileReply.topSid);
        assertEquals(map(new Ushort(1), "own-1", new Ushort(2), "request-2"), mobileReply.mobileExtend);
    }
}
