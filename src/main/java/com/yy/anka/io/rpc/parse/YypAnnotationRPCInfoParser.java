/*
 * Reads the YypRpc annotation of a method to decide whether the method is an RPC endpoint and to
 * build request and response URI info. The two parse methods read their own max/min pair
 * independently. Each returns null when the annotation is absent or either number is negative, and
 * otherwise passes the pair to YYPUriParserUtil.parseUri to form the URI.
 */
package com.yy.anka.io.rpc.parse;

import com.yy.anka.io.codec.protocol.bean.ChannelInfo;
import com.yy.anka.io.codec.protocol.bean.EChannelRsp;
import com.yy.anka.io.codec.protocol.bean.MChannelRsp;
import com.yy.anka.io.rpc.YypRpc;

import java.lang.reflect.Method;

public class YypAnnotationRPCInfoParser implements MethodRPCInfoParser<YypRPCInfo> {
    public boolean rpcMethodMatch(Method method) {
        YypRpc yypRpc = method.getAnnotation(YypRpc.class);
        if (yypRpc != null) {
            Class<?>[] classes = method.getParameterTypes();
            // Methods with no parameters are rejected even when annotated.
            if (classes != null && classes.length > 0) {
                Class<?> reqClazz = classes[0];
                // A first parameter of a ChannelInfo subtype, or exactly EChannelRsp or
                // MChannelRsp, rules the method out.
                if (ChannelInfo.class.isAssignableFrom(reqClazz)
                        || reqClazz == EChannelRsp.class
                        || reqClazz == MChannelRsp.class) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public YypRPCInfo parseResponseURIInfo(Method method) {
        YypRpc yypRpc = method.getAnnotation(YypRpc.class);
        if (yypRpc != null) {
            int respMax = yypRpc.respMax();
            int respMin = yypRpc.respMin();
            // For example respMax 2 with respMin -1 yields null rather than an info object.
            if (respMax < 0 || respMin < 0) {
                return null;
            }
            YypRPCInfo yypRPCInfo = new YypRPCInfo();
            yypRPCInfo.setUri(YYPUriParserUtil.parseUri(respMax, respMin));
            return yypRPCInfo;
        }
        return null;
    }

    @Override
    public YypRPCInfo parseRequestURIInfo(Method method) {
        YypRpc yypRpc = method.getAnnotation(YypRpc.class);
        if (yypRpc != null) {
            int reqMax = yypRpc.reqMax();
            int reqMin = yypRpc.reqMin();
            if (reqMax < 0 || reqMin < 0) {
                return null;
            }
            YypRPCInfo yypRPCInfo = new YypRPCInfo();
            yypRPCInfo.setUri(YYPUriParserUtil.parseUri(reqMax, reqMin));
            return yypRPCInfo;
        }
        return null;
    }
}
