package com.yy.anka.io.rpc.parse;

import java.lang.reflect.Method;

/**
 * Reads the request and response routing info from a handler method's annotation.
 */
public interface MethodRPCInfoParser<T extends RPCInfo> {

    boolean rpcMethodMatch(Method method);

    T parseRequestURIInfo(Method method);

    T parseResponseURIInfo(Method method);
}
