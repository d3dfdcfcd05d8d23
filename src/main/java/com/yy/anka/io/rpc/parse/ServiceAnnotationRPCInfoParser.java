/*
 * Reads @ServiceRpc from a reflected method and turns it into a ServiceRPCInfo holding a service
 * and function name. rpcMethodMatch decides whether the method qualifies: the annotation must be
 * present and the first parameter must be a ChannelInfo subtype or exactly SChannelRsp. The two
 * parse methods then build request and response info from that same annotation. No state is kept
 * between calls.
 */
package com.yy.anka.io.rpc.parse;

import com.yy.anka.io.codec.protocol.bean.ChannelInfo;
import com.yy.anka.io.codec.protocol.bean.SChannelRsp;
import com.yy.anka.io.rpc.ServiceRpc;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;

public class ServiceAnnotationRPCInfoParser implements MethodRPCInfoParser<ServiceRPCInfo> {

    /**
     * Returns false when the annotation is absent, when the method takes no parameters, or when
     * the first parameter type fits neither rule.
     */
    public boolean rpcMethodMatch(Method method) {
        ServiceRpc serviceRpc = method.getAnnotation(ServiceRpc.class);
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
        ServiceRpc serviceRpc = method.getAnnotation(ServiceRpc.class);
        if (serviceRpc != null) {
            String serviceName = serviceRpc.r_serviceName();
            String functionName = serviceRpc.r_functionName();
            ServiceRPCInfo serviceRPCInfo = new ServiceRPCInfo();
            // Response info uses the r_ pair only when both values are non-blank. If either is
            // blank, as with the empty NULL default, it falls back to the request service and
            // function, and those are not checked for blankness on this path.
            if (StringUtils.isNotBlank(serviceName) && StringUtils.isNotBlank(functionName)) {
                serviceRPCInfo.setServiceName(serviceName);
                serviceRPCInfo.setFunctionName(functionName);
                return serviceRPCInfo;
            }
            serviceRPCInfo.setServiceName(serviceRpc.serviceName());
            serviceRPCInfo.setFunctionName(serviceRpc.functionName());

            return serviceRPCInfo;
        }

        return null;
    }

    @Override
    public ServiceRPCInfo parseRequestURIInfo(Method method) {
        ServiceRpc serviceRpc = method.getAnnotation(ServiceRpc.class);

        if (serviceRpc != null) {
            String serviceName = serviceRpc.serviceName();
            String functionName = serviceRpc.functionName();
            // Unlike the response path, a blank name here yields null rather than a partly filled
            // info.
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
