/*
 * Codec error that carries the RPCInfo whose packet mapping failed. The first constructor also
 * keeps a context object; the cause-taking constructor leaves context null.
 */
package com.yy.anka.io.codec;

import com.yy.anka.io.rpc.parse.RPCInfo;

/**
 * 对应的AnkaPacket未找到
 */
public class MappingNotFoundException extends CodecException {
    private static final long serialVersionUID = 1L;
    public RPCInfo rpcInfo;
    public Object context;

    public MappingNotFoundException(String message, RPCInfo rpcInfo, Object context) {
        super(message);
        this.rpcInfo = rpcInfo;
        this.context = context;
    }

    public MappingNotFoundException(String message, Throwable cause, RPCInfo rpcInfo) {
        super(message, cause);
        this.rpcInfo = rpcInfo;
    }
}
