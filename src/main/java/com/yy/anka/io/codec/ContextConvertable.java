/*
 * Receives the request packet that a reply packet answers.
 */
package com.yy.anka.io.codec;

public interface ContextConvertable<T> {
    void withContext(T context);
}
