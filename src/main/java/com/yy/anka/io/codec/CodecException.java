/*
 * Checked exception for failures while encoding or decoding, carrying a message and optionally its
 * cause.
 */
package com.yy.anka.io.codec;

/**
 * 编解码异常
 */
public class CodecException extends Exception {
    private static final long serialVersionUID = 1L;

    public CodecException(String message) {
        super(message);
    }

    public CodecException(String message, Throwable cause) {
        super(message, cause);
    }
}
