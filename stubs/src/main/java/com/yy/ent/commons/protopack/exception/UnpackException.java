/*
 * Stand-in for the packing library com.yy.ent.commons.protopack, which no registry serves:
 * own code written from the callers in this project, members they call only.
 */
package com.yy.ent.commons.protopack.exception;

/**
 * Raised when bytes cannot be read back from an Unpack.
 */
public class UnpackException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnpackException(String message) {
        super(message);
    }

    public UnpackException(String message, Throwable cause) {
        super(message, cause);
    }
}
