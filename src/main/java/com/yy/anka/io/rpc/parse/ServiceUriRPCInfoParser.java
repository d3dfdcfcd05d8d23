/*
 * Derives a ServiceRPCInfo from the @ServiceUriRpc URI string of a reflected method. Matching uses
 * the same rule as the @ServiceRpc parser: the annotation must be present and the first parameter
 * must be a ChannelInfo subtype or exactly SChannelRsp. Request and response parsing both read the
 * one URI, so they return equal service and function names.
 */
package com.yy.anka.io.rpc.parse;

import com.yy.anka.io.codec.protocol.bean.ChannelInfo;
import com.yy.anka.io.codec.protocol.bean.SChannelRsp;
import com.yy.anka.io.rpc.ServiceUriRpc;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;

public class ServiceUriRPCInfoParser implements MethodRPCInfoParser<ServiceRPCInfo> {

    public boolean rpcMethodMatch(Method method) {
        ServiceUriRpc serviceRpc = method.getAnnotation(ServiceUriRpc.class);
        if (serviceRpc != null) {
            Class[] classes = method.getParameterTypes();
            if (classes != null && classes.length > 0) {
                Class reqClazz = classes[0];
                //如果请求的第一个参数是ChannelInfo或者SChannelRsp类型，则匹配
                if (ChannelInfo.class.isAssignableFrom(reqClazz) || reqClazz == SChannelRsp.class) {
                    return true;
                }
            } else {
                return false;
            }
        }

        return false;
    }

    @Override
    public ServiceRPCInfo parseResponseURIInfo(Method method) {
        ServiceUriRpc serviceRpc = method.getAnnotation(ServiceUriRpc.class);
        // The annotation has no separate response URI, so the request parsing is reused.
        return parseRequestURIInfo(serviceRpc);
    }

    @Override
    public ServiceRPCInfo parseRequestURIInfo(Method method) {
        ServiceUriRpc serviceRpc = method.getAnnotation(ServiceUriRpc.class);

        return parseRequestURIInfo(serviceRpc);
    }

    private ServiceRPCInfo parseRequestURIInfo(ServiceUriRpc serviceRpc) {
        if (serviceRpc != null) {
            String uri = serviceRpc.value();
            // Only the last two segments count, so "/a/b/c" gives service b and function c. A
            // value with fewer than two segments, such as "c" or the empty default, yields null.
            String[] serviceFunction = uri.split("/");
            if (serviceFunction.length < 2) {
                return null;
            }
            String serviceName = serviceFunction[serviceFunction.length - 2];
            String functionName = serviceFunction[serviceFunction.length - 1];
            // A blank segment still gives null: "/f" splits into an empty service and f, and is
            // rejected here.
            if (StringUtils.isNotBlank(serviceName) && StringUtils.isNotBlank(functionName)) {
                ServiceRPCInfo serviceRPCInfo = new ServiceRPCInfo();
                serviceRPCInfo.setServiceName(serviceName);
                serviceRPCInfo.setFunctionName(functionName);
                return serviceRPCInfo;
            }
        }

        return null;
    }
}
