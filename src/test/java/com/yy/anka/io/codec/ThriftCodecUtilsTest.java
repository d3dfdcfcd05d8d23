/*
 * Checks the Thrift binary path between the client side (AnkaMarshalUitl) and the service side
 * (ThriftCodecUtils). A client call whose context bean sits at field 1000 is read by the service,
 * and a service reply is read by the client. The tests also cover containers whose element types
 * differ from the reader's, and an exception reply read by a stock TApplicationException. The
 * shared CALL message supplies the name, type and seqid 7 that are checked on the receiving side.
 */
package com.yy.anka.io.codec;

import static com.yy.anka.io.codec.PacketUtilsTest.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yy.anka.io.codec.thrift.AnkaContextBean;
import com.yy.anka.io.codec.thrift.AnkaMarshalUitl;
import com.yy.anka.io.rpc.annotation.AnkaField;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.junit.Test;

public class ThriftCodecUtilsTest {

    public static class Args {
        @AnkaField(1)
        public String name;
        @AnkaField(2)
        public int count;
        @AnkaField(3)
        public List<String> tags;
        @AnkaField(4)
        public Map<String, Long> scores;
    }

    /**
     * Adds the context bean as field 1000, the id the client writes and the service side reads as
     * the call context.
     */
    public static class Call extends Args {
        @AnkaField(1000)
        public AnkaContextBean context;
    }

    /**
     * Uses the ids of Args but declares Long elements for tags and Integer values for scores,
     * while the sender writes String and Long; it has no field 2, so count is left unread.
     */
    public static class Mismatched {
        @AnkaField(1)
        public String name;
        @AnkaField(3)
        public List<Long> tags;
        @AnkaField(4)
        public Map<String, Integer> scores;
    }

    /**
     * The seqid 7 is asserted in the replies to show that the sequence id is carried back.
     */
    static final TMessage CALL = new TMessage("echo", TMessageType.CALL, 7);

    static <T extends Args> T fill(T args) {
        args.name = "anka";
        args.count = 3;
        args.tags = Arrays.asList("a", "b");
        args.scores = Collections.singletonMap("x", 9L);
        return args;
    }

    static byte[] clientCall() throws Exception {
        Call call = fill(new Call());
        call.context = new AnkaContextBean();
        call.context.setTrace(5L);
        call.context.setColor(6L);
        return bytes(AnkaMarshalUitl.clientMarshal(CALL, call));
    }

    @Test
    public void clientCallIsReadByTheServiceWithItsContext() throws Exception {
        byte[] wire = clientCall();

        // Reads only the message header; the body is read separately by unmarshal below.
        TMessage head = ThriftCodecUtils.getMessageBegin(wire);
        Args args = new Args();
        AnkaContextBean context = new AnkaContextBean();
        // Args has no field 1000, so trace 5 and color 6 go into the separate context bean.
        ThriftCodecUtils.unmarshal(wire, args, context);

        assertEquals("echo", head.name);
        assertEquals(TMessageType.CALL, head.type);
        assertEquals(7, head.seqid);
        assertEquals("anka", args.name);
        assertEquals(3, args.count);
        assertEquals(Arrays.asList("a", "b"), args.tags);
        assertEquals(Collections.singletonMap("x", 9L), args.scores);
        assertEquals(Long.valueOf(5), context.getTrace());
        assertEquals(Long.valueOf(6), context.getColor());

        // a bean with its own field 1000 takes the context there first
        Call call = new Call();
        AnkaContextBean unused = new AnkaContextBean();
        ThriftCodecUtils.unmarshal(wire, call, unused);
        assertEquals(Long.valueOf(5), call.context.getTrace());
        // The bean passed alongside is left untouched because Call received the context itself.
        assertNull(unused.getTrace());
    }

    @Test
    public void serviceReplyIsReadByTheClient() throws Exception {
        // Given the CALL message, marshal still writes a REPLY header, as asserted below.
        byte[] wire = bytes(ThriftCodecUtils.marshal(CALL, fill(new Args()), Args.class));

        Args result = new Args();
        AnkaMarshalUitl.clientUnMarshal(wire, result);

        assertEquals(TMessageType.REPLY, ThriftCodecUtils.getMessageBegin(wire).type);
        assertEquals("anka", result.name);
        assertEquals(Arrays.asList("a", "b"), result.tags);
    }

    @Test
    public void containersWhoseWireTypesDifferReadAsEmpty() throws Exception {
        Mismatched read = new Mismatched();
        // A null context is accepted here.
        ThriftCodecUtils.unmarshal(clientCall(), read, null);

        assertEquals("anka", read.name);
        // Mismatched element types give empty containers, not null and not an exception.
        assertTrue(read.tags.isEmpty());
        assertTrue(read.scores.isEmpty());
    }

    @Test
    public void exceptionReplyIsReadByAStandardThriftClient() throws Exception {
        byte[] reply = bytes(ThriftCodecUtils.marshalException(CALL, "boom", TApplicationException.INTERNAL_ERROR));

        // Reading with plain Thrift classes shows that the exception reply matches what a standard
        // client expects.
        TBinaryProtocol in = new TBinaryProtocol(new TMemoryInputTransport(reply));
        TMessage head = in.readMessageBegin();
        TApplicationException read = new TApplicationException();
        read.read(in);

        assertEquals(TMessageType.EXCEPTION, head.type);
        assertEquals(7, head.seqid);
        assertEquals("boom", read.getMessage());
        assertEquals(TApplicationException.INTERNAL_ERROR, read.getType());
    }
}
