package com.yy.anka.io.codec;

import static com.yy.anka.io.codec.PacketUtilsTest.bytes;
import static org.junit.Assert.assertEquals;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.junit.Test;

public class ThriftCodecUtilsTest {

    @Test
    public void exceptionReplyIsReadByAStandardThriftClient() throws Exception {
        TMessage call = new TMessage("echo", TMessageType.CALL, 7);
        byte[] reply = bytes(ThriftCodecUtils.marshalException(call, "boom", TApplicationException.INTERNAL_ERROR));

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
