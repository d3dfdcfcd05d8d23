/*
 * Names the three protocol kinds: yyp, thrift and protobuf.
 */
package com.yy.anka.io.codec.protocol;

public enum  ProtocolEnum {
    yyp,
    thrift,
    protobuf
}
