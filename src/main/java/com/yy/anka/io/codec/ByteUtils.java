package com.yy.anka.io.codec;

import java.nio.ByteBuffer;

/**
 * 字节工具类
 */
public class ByteUtils {

    /**
     * The 8 bytes of the value, high byte first.
     */
    public static byte[] longToBytes(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }
}
