/*
 * Stand-in for the packing library com.yy.ent.commons.protopack, which no registry serves:
 * own code written from the callers in this project, members they call only.
 */
package com.yy.ent.commons.protopack.exception;

/**
 * Raised when a value cannot be written to a Pack.
 */
public class PackException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PackException(String message) {
        super(message);
    }

    public PackException(String message, Throwable cause) {
        super(message, cause);
    }
}
