/*
 * Builds UriRPCInfo service and function names for @UriRpc methods that take at least one
 * parameter of any type. Request and response parsing share one routine, so both return the same
 * names, and the uri is left unset.
 */
package com.yy.anka.io.rpc.parse;

import com.yy.anka.io.rpc.UriRpc;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;

public class UriRPCInfoParser implements MethodRPCInfoParser<UriRPCInfo> {

	/**
	 * Unlike the other annotation parsers, this one does not check the first parameter type.
	 */
	public boolean rpcMethodMatch(Method method) {
		UriRpc uriRpc = method.getAnnotation(UriRpc.class);
		if (uriRpc != null) {
			Class[] classes = method.getParameterTypes();
			if (classes != null && classes.length > 0) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	@Override
	public UriRPCInfo parseResponseURIInfo(Method method) {
		UriRpc uriRpc = method.getAnnotation(UriRpc.class);
		return parseRequestURIInfo(uriRpc, method);
	}

	@Override
	public UriRPCInfo parseRequestURIInfo(Method method) {
		UriRpc uriRpc = method.getAnnotation(UriRpc.class);

		return parseRequestURIInfo(uriRpc, method);
	}

	private UriRPCInfo parseRequestURIInfo(UriRpc uriRpc, Method method) {
		if (uriRpc != null) {
			String uri = uriRpc.value();
			String serviceName = null;
			String functionName = null;
			if( StringUtils.isBlank(uri) ) {
				//如果注解没有指定service和function则取java接口
				serviceName = method.getDeclaringClass().getSimpleName();
				functionName = method.getName();
			} else {
				// "/user/get" gives service user and function get; with fewer than two segments
				// the result is null.
				String[] serviceFunction = uri.split("/");
				if (serviceFunction.length < 2) {
					return null;
				}
				serviceName = serviceFunction[serviceFunction.length - 2];
				functionName = serviceFunction[serviceFunction.length - 1];
			}


			// Blank names yield null, for example "/get", whose first segment is empty.
			if (StringUtils.isNotBlank(serviceName) && StringUtils.isNotBlank(functionName)) {
				UriRPCInfo uriRPCInfo = new UriRPCInfo();
				uriRPCInfo.setServiceName(serviceName);
				uriRPCInfo.setFunctionName(functionName);
				return uriRPCInfo;
			}
		}

		return null;
	}
}
