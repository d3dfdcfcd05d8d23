/*
 * Common view of an outbound message: a wire send-type code plus the payload it carries.
 */
package com.yy.anka.io.codec.protocol.bean.cast;

import com.yy.ent.commons.protopack.util.Uint;

public interface Cast<T> {

	Uint sendType();

	T getContent();
}
