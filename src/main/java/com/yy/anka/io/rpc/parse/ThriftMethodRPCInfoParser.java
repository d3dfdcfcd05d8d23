/*
 * Produces ThriftRPCInfo for @RPC methods; request and response parsing share one routine, so both
 * return equal info holding the same method name.
 */
package com.yy.anka.io.rpc.parse;

import com.yy.anka.io.rpc.annotation.RPC;

import java.lang.reflect.Method;

public class ThriftMethodRPCInfoParser implements MethodRPCInfoParser<ThriftRPCInfo> {

    /*
       any method annotated with @RPC matches;
       the annotation value is used as the thrift method name.
    */
    public boolean rpcMethodMatch(Method method) {
        RPC rpcAnnotation = method.getAnnotation(RPC.class);
        if(rpcAnnotation == null) {
            return false;
        }

        return true;
    }

    @Override
    public ThriftRPCInfo parseResponseURIInfo(Method method) {
        return parseURIInfo(method);
    }

    @Override
    public ThriftRPCInfo parseRequestURIInfo(Method method) {
        return parseURIInfo(method);
    }

    /**
     * rpcMethodMatch must have been true first, because the annotation is read here without a null
     * check.
     */
    private ThriftRPCInfo parseURIInfo(Method method) {
        RPC rpcAnnotation = method.getAnnotation(RPC.class);
        // An empty or blank value is stored unchanged.
        String methodName = rpcAnnotation.value();

        ThriftRPCInfo thriftURIInfo = new ThriftRPCInfo();
        thriftURIInfo.setMethodName(methodName);

        return thriftURIInfo;
    }
}
