/*
 * Builds SrvRPCInfo max/min pairs from the @YypRpc annotation of a reflected method. A method
 * matches when it is annotated and its first parameter is a ChannelInfo subtype or exactly
 * EChannelRsp or MChannelRsp. The request parse reads reqMax/reqMin and the response parse reads
 * respMax/respMin. The uri field is never set here.
 */
package com.yy.anka.io.rpc.parse;

import com.yy.anka.io.codec.protocol.bean.ChannelInfo;
import com.yy.anka.io.codec.protocol.bean.EChannelRsp;
import com.yy.anka.io.codec.protocol.bean.MChannelRsp;
import com.yy.anka.io.rpc.YypRpc;

import java.lang.reflect.Method;

public class SrvAnnotationRPCInfoParser implements MethodRPCInfoParser<SrvRPCInfo> {

    public boolean rpcMethodMatch(Method method) {
        YypRpc yypRpc = method.getAnnotation(YypRpc.class);
        if (yypRpc != null) {
            Class[] classes = method.getParameterTypes();
            if (classes != null && classes.length > 0) {
                Class reqClazz = classes[0];
                //如果请求的第一个参数是ChannelInfo、EChannelRsp或者MChannelRsp类型，则是yyp rpc
                if (ChannelInfo.class.isAssignableFrom(reqClazz) || reqClazz == EChannelRsp.class
                        || reqClazz == MChannelRsp.class) {
                    return true;
                }
            } else {
                return false;
            }
        }

        return false;
    }

    @Override
    public SrvRPCInfo parseResponseURIInfo(Method method) {
        YypRpc yypRpc = method.getAnnotation(YypRpc.class);
        if (yypRpc != null) {
            int respMax = yypRpc.respMax();
            int respMin = yypRpc.respMin();
            // respMax and respMin default to NULL (-1), so a method that omits either one gets
            // null response info; both values must be zero or more.
            if (respMax >= 0 && respMin >= 0) {
                SrvRPCInfo srvRPCInfo = new SrvRPCInfo();
                srvRPCInfo.setMax(respMax);
                srvRPCInfo.setMin(respMin);

                return srvRPCInfo;
            }
        }

        return null;
    }

    @Override
    public SrvRPCInfo parseRequestURIInfo(Method method) {
        YypRpc yypRpc = method.getAnnotation(YypRpc.class);
        if (yypRpc != null) {
            int reqMax = yypRpc.reqMax();
            int reqMin = yypRpc.reqMin();
            // reqMax and reqMin have no default, but an explicit negative value still yields null.
            if (reqMax >= 0 && reqMin >= 0) {
                SrvRPCInfo srvRPCInfo = new SrvRPCInfo();
                srvRPCInfo.setMax(reqMax);
                srvRPCInfo.setMin(reqMin);

                return srvRPCInfo;
            }
        }

        return null;
    }
}
