/*
 * Derives request and response URIs from the string value of a method's RPC annotation. The value
 * is either a bare URI list, or a name followed by the big-level separator and a list; the list is
 * split by the small-level separator through YYPUriParserUtil. A list of one number gives only a
 * request URI, two give request then response, and any other count fails the match. Each public
 * method re-reads and re-parses the annotation on every call, so nothing is cached.
 */
package com.yy.anka.io.rpc.parse;

import com.yy.anka.io.rpc.annotation.RPC;

import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Pattern;

public class YypMethodRPCInfoParser implements MethodRPCInfoParser<YypRPCInfo> {
    /**
     * matches() needs the whole name prefix to fit, so a1 passes while 1a or a_b fails.
     */
    private static final Pattern startPattern = Pattern.compile("([a-z]|[A-Z])+([a-z]|[A-Z]|[0-9])*");

    public boolean rpcMethodMatch(Method method) {
        List<Integer> uriList = parseUriList(method);
        if (uriList == null || (uriList.size() != 1 && uriList.size() != 2)) {
            return false;
        }
        return true;
    }

    @Override
    public YypRPCInfo parseResponseURIInfo(Method method) {
        List<Integer> uriList = parseUriList(method);
        if (uriList == null || uriList.size() != 2) {
            return null;
        }
        int responseUri = uriList.get(1);
        YypRPCInfo yypRPCInfo = new YypRPCInfo();
        yypRPCInfo.setUri(responseUri);
        return yypRPCInfo;
    }

    @Override
    public YypRPCInfo parseRequestURIInfo(Method method) {
        List<Integer> uriList = parseUriList(method);
        if (uriList == null || (uriList.size() != 1 && uriList.size() != 2)) {
            return null;
        }
        int requestUri = uriList.get(0);
        YypRPCInfo yypRPCInfo = new YypRPCInfo();
        yypRPCInfo.setUri(requestUri);
        return yypRPCInfo;
    }

    private List<Integer> parseUriList(Method method) {
        RPC rpcAnnotation = method.getAnnotation(RPC.class);
        if (rpcAnnotation != null) {
            String value = rpcAnnotation.value();//用户提供的uri
            if (value != null && !"".equals(value.trim())) {
                String[] doubleLineSplitValues = value.split(RpcConstants.BIG_LEVEL_SEPERATOR);
                if (doubleLineSplitValues != null && doubleLineSplitValues.length == 2) {
                    if (!startPattern.matcher(doubleLineSplitValues[0]).matches()) {
                        return null;
                    }
                    return YYPUriParserUtil.parseUriList(doubleLineSplitValues[1], RpcConstants.SMALL_LEVEL_SEPERATOR);
                } else if (doubleLineSplitValues != null && doubleLineSplitValues.length == 1 && value.equals(doubleLineSplitValues[0])) {
                    return YYPUriParserUtil.parseUriList(value, RpcConstants.SMALL_LEVEL_SEPERATOR);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
