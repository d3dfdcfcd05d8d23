package com.yy.anka.io.rpc.exception;

import com.yy.anka.io.rpc.annotation.AnkaField;

/**
 * Written as a Thrift exception reply: field 1 the message, field 2 the type.
 */
public class AnkaException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    @AnkaField(1)
    private String message;

    @AnkaField(2)
    private int type;

    public AnkaException(String message) {
        super(message);
        this.message = message;
    }

    public AnkaException(String message, int type) {
        this(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
