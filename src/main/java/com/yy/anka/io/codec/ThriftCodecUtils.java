/*
 * Static facade over AnkaMarshalUitl for Thrift service messages. Each method passes its arguments
 * straight through: reading the message header, unmarshalling a request into an object with its
 * Anka context, marshalling a result by return type, and marshalling an error reply.
 */
package com.yy.anka.io.codec;

import com.yy.anka.io.codec.thrift.AnkaContextBean;
import com.yy.anka.io.codec.thrift.AnkaMarshalUitl;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;

import org.apache.thrift.protocol.TMessage;

/**
 * Thrift序列化工具类
 */
public class ThriftCodecUtils {

    /**
     * Returns the Thrift TMessage (name, type, sequence id) read from the start of the bytes.
     */
    public static TMessage getMessageBegin(byte[] bytes) throws Exception {
        return AnkaMarshalUitl.getMessageBegin(bytes);
    }

    public static void unmarshal(byte[] bytes, Object object, AnkaContextBean ankaContextBean) throws Exception{
        AnkaMarshalUitl.serviceUnMarshal(bytes, object, ankaContextBean);
    }

    /**
     * req is the incoming message header the reply is built for; returnType guides how the object
     * is written.
     */
    public static ByteBuffer marshal(TMessage req, Object object, Type returnType) throws Exception {
        return AnkaMarshalUitl.serviceMarshal(req, object, returnType);
    }

    /**
     * Builds an error reply for req from a message text and an integer error type.
     */
    public static ByteBuffer marshalException(TMessage req, String message, int type) throws Exception {
        return AnkaMarshalUitl.marshalException(req, message, type);
    }
}
