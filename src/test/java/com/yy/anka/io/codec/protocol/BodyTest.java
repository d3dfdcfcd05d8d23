/*
 * Tests how packet bodies are written and read: protobuf or yyp content chosen by content type,
 * channel wrappers around payloads, @AnkaField field order, failed replies raising AnkaException,
 * cast wrappers rebuilt as their concrete Cast class, and protobuf messages inside yyp bodies.
 * Most tests build a packet with PacketUtils.parsePacket, pass it through roundTrip, and read it
 * with convertToObj, using a TypeToken where the target type is generic. The route helper srv
 * comes from ReplyTest.
 */
package com.yy.anka.io.codec.protocol;

import static com.yy.anka.io.codec.PacketUtilsTest.bytes;
import static com.yy.anka.io.codec.PacketUtilsTest.roundTrip;
import static com.yy.anka.io.codec.protocol.ReplyTest.srv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.reflect.TypeToken;
import com.google.protobuf.Int64Value;
import com.google.protobuf.StringValue;
import com.yy.anka.io.codec.AnkaPacket;
import com.yy.anka.io.codec.PacketUtils;
import com.yy.anka.io.codec.PacketUtilsTest.Body;
import com.yy.anka.io.codec.content.ContentTypeAvailable;
import com.yy.anka.io.codec.content.ContentTypeMarshalMapper;
import com.yy.anka.io.codec.protobuf.PBMarshallable;
import com.yy.anka.io.codec.protocol.bean.AChannel;
import com.yy.anka.io.codec.protocol.bean.AChannelRsp;
import com.yy.anka.io.codec.protocol.bean.Channel;
import com.yy.anka.io.codec.protocol.bean.EChannelRsp;
import com.yy.anka.io.codec.protocol.bean.MChannel;
import com.yy.anka.io.codec.protocol.bean.MChannelRsp;
import com.yy.anka.io.codec.protocol.bean.ProtobufObject;
import com.yy.anka.io.codec.protocol.bean.ProtobufObject32;
import com.yy.anka.io.codec.protocol.bean.SChannel;
import com.yy.anka.io.codec.protocol.bean.SChannelRsp;
import com.yy.anka.io.codec.protocol.bean.cast.Broadcast;
import com.yy.anka.io.codec.protocol.bean.cast.Cast;
import com.yy.anka.io.codec.protocol.bean.cast.CastType;
import com.yy.anka.io.codec.protocol.bean.cast.Multicast;
import com.yy.anka.io.codec.protocol.bean.cast.Unicast;
import com.yy.anka.io.marshal.ProtobufMarshal;
import com.yy.anka.io.marshal.YypObjectMarshal;
import com.yy.anka.io.marshal.YypTypeBuildMarshal;
import com.yy.anka.io.rpc.annotation.AnkaField;
import com.yy.anka.io.rpc.exception.AnkaException;
import com.yy.anka.io.rpc.parse.RPCInfo;
import com.yy.anka.io.rpc.parse.ServiceRPCInfo;
import com.yy.anka.io.rpc.parse.UriRPCInfo;
import com.yy.anka.io.rpc.parse.YypRPCInfo;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.exception.PackException;
import com.yy.ent.commons.protopack.util.Uint;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BodyTest {

    /**
     * Annotated 3, 1, 2 with an unannotated field between them; the expected wire order is 1, 2,
     * 3, with notAnnotated left out.
     */
    static class Ordered {
        @AnkaField(3)
        int third = 3;
        int notAnnotated = 9;
        @AnkaField(1)
        int first = 1;
        @AnkaField(2)
        int second = 2;
    }

    /**
     * With no annotations at all, the plain instance fields are written in declaration order;
     * transient and static ones are skipped.
     */
    static class Unannotated {
        int first = 1;
        transient int skipped = 5;
        static int shared = 6;
        long second = 2;
    }

    /**
     * Two fields share index 1, which marshal must reject.
     */
    static class Duplicate {
        @AnkaField(1)
        int one;
        @AnkaField(1)
        int again;
    }

    /**
     * Carries its own protobuf-style bytes, as a PBMarshallable does.
     */
    public static class Note implements PBMarshallable<Note> {
        public String text;

        @Override
        public ByteBuffer marshal() {
            // Writes the text's UTF-8 bytes as the whole payload, and unmarshal reads every
            // remaining byte, so the payload carries no length of its own.
            return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void unmarshal(ByteBuffer buffer) {
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            text = new String(bytes, StandardCharsets.UTF_8);
        }
    }

    public static class Holder {
        /**
         * Each wrapper is constructed with the protobuf message class it parses into, which it
         * needs on the reading side.
         */
        @AnkaField(1)
        public ProtobufObject name = new ProtobufObject(StringValue.class);
        @AnkaField(2)
        public ProtobufObject32 count = new ProtobufObject32(Int64Value.class);
    }

    static ServiceRPCInfo serviceRoute() {
        // A ServiceRPCInfo with service and function names, the route that S packets are built
        // from.
        ServiceRPCInfo route = new ServiceRPCInfo();
        route.setServiceName("svc");
        route.setFunctionName("fn");
        return route;
    }

    @Test
    public void channelWrapperReadsItsPayloadInTheContentTypeItNames() throws Exception {
        MChannel<StringValue> channel = new MChannel<StringValue>();
        channel.uid = 5;
        // Setting "protobuf" sends the payload through ProtobufMarshal; the decoded channel keeps
        // that type in mobileExtend at CONTENT_TYPE_INDEX.
        channel.setContentType("protobuf");
        channel.payload = StringValue.of("pb");
        AnkaPacket packet = roundTrip(PacketUtils.parsePacket(null, channel, srv(1, 2)));

        // A TypeToken carries the StringValue payload type that a bare Class cannot.
        MChannel<StringValue> read = (MChannel<StringValue>) packet.convertToObj(new TypeToken<MChannel<StringValue>>() {}.getType());

        assertEquals(5, read.uid);
        assertEquals(StringValue.of("pb"), read.payload);
        assertEquals("protobuf", read.mobileExtend.get(com.yy.anka.io.codec.content.ContentTypeAvailable.CONTENT_TYPE_INDEX));

        // a content type set on a fresh packet keeps its channel in the body, built or read; a
        // whole channel given afterwards takes its place
        SChannel<StringValue> service = new SChannel<StringValue>();
        service.setContentType("protobuf");
        service.payload = StringValue.of("pb");
        // Four parallel arrays indexed together: the fresh packet, its body, its route, and the
        // type to read back. The S and M requests take whole channels, and the others take bare
        // messages.
        AnkaPacket[] fresh = {new APacketReq(), new APacketRsp(), new SPacketReq(), new SPacketRsp(), new MPacketReq(), new MPacketRsp()};
        Object[] bodies = {StringValue.of("pb"), StringValue.of("pb"), service, StringValue.of("pb"), channel, StringValue.of("pb")};
        RPCInfo[] routes = {new UriRPCInfo(), new UriRPCInfo(), serviceRoute(), serviceRoute(), srv(1, 2), srv(1, 2)};
        Type[] readAs = {StringValue.class, StringValue.class, new TypeToken<SChannel<StringValue>>() {}.getType(),
                StringValue.class, new TypeToken<MChannel<StringValue>>() {}.getType(), StringValue.class};
        for (int i = 0; i < fresh.length; i++) {
            ((ContentTypeAvailable) fresh[i]).setContentType("protobuf");
            fresh[i].convertFromObj(bodies[i]);
            fresh[i].parseFromRPCInfo(routes[i]);
            byte[] wire = bytes(PacketUtils.encode(fresh[i], PacketUtils.DEFAULT_PACKET_LIMIT_SIZE));
            Object built = PacketUtils.decode(wire).convertToObj(readAs[i]);
            // The two request channels read back as Channel, so their payload is compared; the
            // others read straight to StringValue.
            assertEquals(StringValue.of("pb"), built instanceof Channel ? ((Channel<?>) built).payload : built);

            // A second check reads the same wire through a new instance of the same class, with
            // the content type set before unpacking.
            AnkaPacket reader = fresh[i].getClass().newInstance();
            ((ContentTypeAvailable) reader).setContentType("protobuf");
            // Skips the 6 header bytes, the 4-byte uri and the 2-byte code, so only the body
            // reaches unmarshalContent.
            reader.unmarshalContent(new Unpack(Arrays.copyOfRange(wire, 6, wire.length)));
            Object unpacked = reader.convertToObj(readAs[i]);
            assertEquals(StringValue.of("pb"), unpacked instanceof Channel ? ((Channel<?>) unpacked).payload : unpacked);
        }
    }

    @Test
    public void contentTypeChoosesProtobufOnlyByItsExactNameAndYypOtherwise() throws Exception {
        assertTrue(ContentTypeMarshalMapper.getMarshal("protobuf") instanceof ProtobufMarshal);
        // The match is exact and case-sensitive, with no trimming; null and any other name fall
        // back to yyp.
        for (String other : new String[]{null, " ", "Protobuf", " protobuf", "thrift"}) {
            assertTrue(ContentTypeMarshalMapper.getMarshal(other) instanceof YypTypeBuildMarshal);
        }
        // an A channel given a protobuf message switches to protobuf content by itself
        AChannel<StringValue> channel = new AChannel<StringValue>();
        // No content type is set on this channel, yet the decoded packet reports "protobuf".
        channel.convertFromObj(StringValue.of("auto"));
        UriRPCInfo route = new UriRPCInfo();
        AnkaPacket packet = roundTrip(PacketUtils.parsePacket(null, channel, route));
        assertEquals("protobuf", ((APacketReq) packet).getContentType());
        assertEquals(StringValue.of("auto"), packet.convertToObj(StringValue.class));
        // an S channel with no content type reads yyp
        SChannel<Body> yyp = new SChannel<Body>();
        yyp.payload = new Body("yyp", 3);
        SChannel<Body> read = (SChannel<Body>) roundTrip(PacketUtils.parsePacket(null, yyp, serviceRoute()))
                .convertToObj(new TypeToken<SChannel<Body>>() {}.getType());
        assertEquals("yyp", read.payload.text);
        assertEquals(3, read.payload.n);
    }

    @Test
    public void ankaFieldOrdersYypFieldsAndRejectsDuplicates() {
        Pack ordered = new Pack();
        new YypObjectMarshal(new Ordered()).marshal(ordered);
        Unpack unpack = new Unpack(bytes(ordered.getBuffer()));
        // 12 bytes are three 4-byte ints. notAnnotated, with value 9, is absent: once a class has
        // annotated fields, only those fields are written.
        assertEquals(12, ordered.size());
        assertEquals(1, unpack.popInt());
        assertEquals(2, unpack.popInt());
        assertEquals(3, unpack.popInt());

        Pack all = new Pack();
        new YypObjectMarshal(new Unannotated()).marshal(all);
        // The 4-byte int first plus the 8-byte long second; the transient and static fields add
        // nothing.
        assertEquals(4 + 8, all.size());

        try {
            // The duplicate is found when marshal runs and is reported as a PackException.
            new YypObjectMarshal(new Duplicate()).marshal(new Pack());
            fail("a duplicate @AnkaField index was accepted");
        } catch (PackException expected) {
            assertTrue(expected.getMessage().startsWith("Duplicate index in @AnkaField"));
        }
    }

    @Test
    public void failedServiceAndAnkaRepliesThrowOnRead() throws Exception {
        SChannelRsp<Body> service = new SChannelRsp<Body>();
        // A resCode of 500 with a message makes convertToObj throw an AnkaException whose message
        // ends with that code and text.
        service.resCode = new Uint(500);
        service.resMsg = "boom";
        AChannelRsp<Body> anka = new AChannelRsp<Body>();
        anka.resCode = new Uint(500);
        anka.resMsg = "boom";
        AnkaPacket[] replies = {
                roundTrip(PacketUtils.parsePacket(null, service, new ServiceRPCInfo())),
                roundTrip(PacketUtils.parsePacket(null, anka, new UriRPCInfo()))};
        for (AnkaPacket reply : replies) {
            try {
                reply.convertToObj(Body.class);
                fail("a failed reply was read");
            } catch (AnkaException expected) {
                assertTrue(expected.getMessage().endsWith("errorCode:500 errorMsg:boom"));
            }
        }
    }

    @Test
    public void castTypeGivesItsCastClassAndOtherWrappersGiveNull() throws Exception {
        Type castOfBody = new TypeToken<Cast<Body>>() {}.getType();
        Body body = new Body("cast", 1);
        // Covers a broadcast with its flag true and one with it false, a multicast to users 1 and
        // 2, and a unicast to uid 5.
        Object[] casts = {
                new Broadcast<Body>(body, true, 11, 22), new Broadcast<Body>(body, false, 11, 22),
                new Multicast<Body>(body, Arrays.asList(1L, 2L)), new Unicast<Body>(body, 5L)};
        for (Object cast : casts) {
            EChannelRsp<Body> ent = new EChannelRsp<Body>();
            ent.convertFromObj(cast);
            MChannelRsp<Body> mobile = new MChannelRsp<Body>();
            mobile.convertFromObj(cast);
            for (Object channel : new Object[]{ent, mobile}) {
                // E and M reply channels alike read back as Cast<Body> of the original concrete
                // class and sendType.
                Cast<Body> read = (Cast<Body>) roundTrip(PacketUtils.parsePacket(null, channel, srv(1, 2))).convertToObj(castOfBody);

                assertSame(cast.getClass(), read.getClass());
                assertEquals(((Cast<?>) cast).sendType(), read.sendType());
                assertEquals("cast", read.getContent().text);
            }
        }
        EChannelRsp<Body> multicast = new EChannelRsp<Body>();
        multicast.convertFromObj(casts[2]);
        assertEquals(Arrays.asList(1L, 2L),
                ((Multicast<?>) roundTrip(PacketUtils.parsePacket(null, multicast, srv(1, 2))).convertToObj(castOfBody)).getCastUsers());
        EChannelRsp<Body> unicast = new EChannelRsp<Body>();
        unicast.convertFromObj(casts[3]);
        assertEquals(5L, ((Unicast<?>) roundTrip(PacketUtils.parsePacket(null, unicast, srv(1, 2))).convertToObj(castOfBody)).getUid());

        // every cast type has a code of its own on the wire
        for (CastType type : CastType.values()) {
            // valueOf(getValue()) returns the same constant for every type, so each code maps back
            // to exactly one type.
            assertSame(type, CastType.valueOf(type.getValue()));
        }
        // the entsrv directional code has no case on the mobile side
        MChannelRsp<Body> noCase = new MChannelRsp<Body>();
        noCase.payload = body;
        noCase.castType = CastType.ENTSRV_DIRECTIONAL_UNICAST.getValue();
        // That code on an M reply gives null when read as a Cast.
        assertNull(roundTrip(PacketUtils.parsePacket(null, noCase, srv(1, 2))).convertToObj(castOfBody));
        Type listOfBody = new TypeToken<List<Body>>() {}.getType();
        // Reading the same packet as a List also gives null.
        assertNull(roundTrip(PacketUtils.parsePacket(null, noCase, srv(1, 2))).convertToObj(listOfBody));
        MChannel<Body> request = new MChannel<Body>();
        request.payload = body;
        // A request channel, which is not a reply, read as a List gives null as well.
        assertNull(roundTrip(PacketUtils.parsePacket(null, request, srv(1, 2))).convertToObj(listOfBody));
    }

    @Test
    public void protobufMessagesRideInYypBodiesAndChannels() throws Exception {
        Holder holder = new Holder();
        holder.name.setObj(StringValue.of("name"));
        holder.count.setObj(Int64Value.of(42));
        YypRPCInfo route = new YypRPCInfo();
        route.setUri(0x3344);

        // Both protobuf wrappers make the round trip inside a plain yyp body addressed to uri
        // 0x3344.
        Holder read = (Holder) roundTrip(PacketUtils.parsePacket(null, holder, route)).convertToObj(Holder.class);

        assertEquals(StringValue.of("name"), read.name.getObj());
        assertEquals(Int64Value.of(42), read.count.getObj());

        Note note = new Note();
        note.text = "noted";
        SChannel<Note> channel = new SChannel<Note>();
        // Note is not a protobuf message class; with the protobuf content type, the channel writes
        // and reads it through its PBMarshallable methods.
        channel.setContentType("protobuf");
        channel.payload = note;
        SChannel<Note> readNote = (SChannel<Note>) roundTrip(PacketUtils.parsePacket(null, channel, serviceRoute()))
                .convertToObj(new TypeToken<SChannel<Note>>() {}.getType());
        assertEquals("noted", readNote.payload.text);

        ProtobufMarshal notProtobuf = new ProtobufMarshal();
        // Body is neither a protobuf message nor a PBMarshallable, so marshal throws
        // PackException.
        notProtobuf.setObject(new Body());
        try {
            notProtobuf.marshal(new Pack());
            fail("a plain object was written as protobuf");
        } catch (PackException expected) {
        }
    }
}
