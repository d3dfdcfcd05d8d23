package com.yy.anka.io.rpc.parse;

/**
 * A packet produces its routing info and is addressed from one.
 */
public interface MsgRPCInfoGenerator<T extends RPCInfo> {

    T generatorRPCInfo();

    void parseFromRPCInfo(T rpcInfo);
}
