package com.yy.anka.io.codec.protobuf;

import java.nio.ByteBuffer;

/**
 * Interface for objects that provide <tt>ByteBuffer</tt>-based marshalling and unmarshalling based on protocol buffers operation
 * 
 * @param <T> the message class
 */
public interface PBMarshallable<T> {
    /**
     * Marshal the current object into a <tt>buffer</tt>
     * 
     * @return the buffer holding the marshalled object
     */
    ByteBuffer marshal() throws Exception;

    /**
     * Unmarshal the object from the given <tt>buffer</tt>
     * 
     * @param buffer buffer from which to unmarshal
     */
    void unmarshal(ByteBuffer buffer) throws Exception;
}
