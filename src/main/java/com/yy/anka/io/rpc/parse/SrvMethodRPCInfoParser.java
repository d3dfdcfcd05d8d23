/*
 * Turns a method's @RPC value, or failing that its protobuf parameter and return types, into a
 * flat list of integers: the uri, the request max and min, and optionally the response max and
 * min, giving three or five entries. parseSrvInfoList builds that list. rpcMethodMatch accepts it
 * only at size three or five with a recognised uri, and the request and response parse methods
 * copy slices of it into SrvRPCInfo. Each call parses the annotation again, and no state is shared
 * apart from the logger.
 */
package com.yy.anka.io.rpc.parse;

import com.google.protobuf.Message;
import com.google.protobuf.ProtocolMessageEnum;
import com.yy.anka.io.codec.URIUtils;
import com.yy.anka.io.codec.protocol.bean.EChannel;
import com.yy.anka.io.codec.protocol.bean.MChannel;
import com.yy.anka.io.rpc.annotation.RPC;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SrvMethodRPCInfoParser implements MethodRPCInfoParser<SrvRPCInfo> {

    private static final Logger logger = LoggerFactory.getLogger(SrvMethodRPCInfoParser.class);


    /*
         @RPC value format:
                [prefix__]Uri__ReqMax_ReqMin[__RespMax_RespMin]
         the uri is one of 0, 8087, 682, 464, 720.
         an empty value falls back to the protobuf request/response types.
     */
    public boolean rpcMethodMatch(Method method) {
        List<Integer> srvList = parseSrvInfoList(method);
        // Sizes 3 and 5 are the two shapes parseSrvInfoList builds: request only, or request plus
        // response. The uri check uses the same set that findUriIndex accepts.
        if(srvList != null && (srvList.size() == 3 || srvList.size() == 5) && uriMatch(srvList.get(0))) {
            return true;
        }

        return false;
    }

    /**
     * Accepts uri 0 or one of four URIUtils constants, the same values findUriIndex checks.
     */
    protected boolean uriMatch(int uri) {
        return uri == 0 || uri == URIUtils.ENT_REQ_URI || uri == URIUtils.ENT_RESP_URI || uri == URIUtils.MOB_REQ_URI || uri == URIUtils.MOB_RESP_URI;
    }


    @Override
    public SrvRPCInfo parseResponseURIInfo(Method method) {
        List<Integer> srvList = parseSrvInfoList(method);
        // Response info needs the five-entry form, so a request-only value such as "0__3_4" (list
        // [0,3,4]) yields null.
        if(srvList == null || srvList.size() != 5) {
            return null;
        }

        SrvRPCInfo srvURIInfo = new SrvRPCInfo();
        // The response uri is always stored as 0, whatever the request uri was.
        srvURIInfo.setUri(0);
        srvURIInfo.setMax(srvList.get(3));
        srvURIInfo.setMin(srvList.get(4));

        return srvURIInfo;
    }

    @Override
    public SrvRPCInfo parseRequestURIInfo(Method method) {
        List<Integer> srvList = parseSrvInfoList(method);
        if(srvList == null || (srvList.size() != 3 && srvList.size() != 5)) {
            return null;
        }

        // Entry 0 is the uri and entries 1 and 2 are the request max and min; any response pair is
        // ignored here.
        SrvRPCInfo srvURIInfo = new SrvRPCInfo();
        int uri = srvList.get(0);
        srvURIInfo.setUri(uri);
        srvURIInfo.setMax(srvList.get(1));
        srvURIInfo.setMin(srvList.get(2));

        return srvURIInfo;
    }

    /**
     * Worked example: "p__0__3_4__5_6" splits on "__" into four sections. "p" fails as a uri, so
     * index 1 is tried, which gives uri 0, the request pair 3,4 from section 2 and the response
     * pair 5,6 from section 3. The result is [0,3,4,5,6].
     */
    protected List<Integer> parseSrvInfoList(Method method) {
        RPC rpcAnnotation = method.getAnnotation(RPC.class);
        if(rpcAnnotation == null) {
            return null;
        }
        String value = rpcAnnotation.value();
        // A missing or blank value switches to deriving everything from the protobuf generic
        // parameter and the return type.
        if(value == null || "".equals(value.trim()) ) {
            return findFromPBRequest(method);
        }

        String[] doubleLineSplitValues = value.split(RpcConstants.BIG_LEVEL_SEPERATOR);
        int doubleLineSplitValuesLength = doubleLineSplitValues.length;
        // Two to four sections are allowed: the uri and the request, optionally preceded by one
        // prefix and followed by the response pair.
        if(doubleLineSplitValues == null || (doubleLineSplitValuesLength != 2 && doubleLineSplitValuesLength != 3 && doubleLineSplitValuesLength != 4)) {
            return  null;
        }
        List<Integer> list = new ArrayList<>();
        // The uri is searched for only in section 0 and then section 1, so at most one prefix
        // section can come before it.
        int uriIndex = findUriIndex(doubleLineSplitValues, 0);
        if(uriIndex == -1 ) {
            uriIndex = findUriIndex(doubleLineSplitValues, 1);
        }

        if(uriIndex == -1) {
            logger.debug("Can not match uri in first or second index: " + value);
            return null;
        }

        int reqIndex = uriIndex + 1;
        int resIndex = uriIndex + 2;
        try {
            int uri = Integer.parseInt(doubleLineSplitValues[uriIndex]);
            list.add(uri);
        } catch (Exception e) {
            logger.debug("find uri error: " + doubleLineSplitValues[uriIndex]);
            return null;
        }

        // The request section must be the last or second-to-last one, which rejects extra trailing
        // sections. For example, "0__3_4__5_6__7_8" has its request at index 1 of 4 and yields
        // null.
        if((reqIndex != doubleLineSplitValuesLength - 1) && (reqIndex != doubleLineSplitValuesLength - 2)) {
            return null;
        }

        // Each request or response section must hold exactly two underscore-separated integers;
        // "3_4_5" or "3" gives null.
        List<Integer> requestSrv = YYPUriParserUtil.parseUriList(doubleLineSplitValues[reqIndex], RpcConstants.SMALL_LEVEL_SEPERATOR);
        if(requestSrv == null || requestSrv.size() != 2){
            return null;
        }

        list.addAll(requestSrv);

        // When the request is the last section there is no response pair, and the list ends at
        // three entries.
        if(resIndex == doubleLineSplitValuesLength - 1) {
            List<Integer> responseSrv = YYPUriParserUtil.parseUriList(doubleLineSplitValues[resIndex], RpcConstants.SMALL_LEVEL_SEPERATOR);
            if(responseSrv == null || responseSrv.size() != 2){
                return null;
            }
            list.addAll(responseSrv);
        }

        return list;
    }

    /**
     * Fallback for a method with exactly one parameter of a parameterized type whose raw class
     * extends EChannel or MChannel and whose single type argument is a protobuf Message. The
     * channel kind picks the uri, and the max/min values come from the nested Type enums of the
     * request and return types.
     */
    private List<Integer> findFromPBRequest(Method method) {
        try {
            Type[] types = method.getGenericParameterTypes();
            if(types == null || types.length != 1) {
                return null;
            }
            Type type = types[0];
            if(!(type instanceof ParameterizedType)) {
                return null;
            }
            ParameterizedType pt = (ParameterizedType) type;
            Class<?> cls = method.getParameterTypes()[0];
            Type[] innerTypes = pt.getActualTypeArguments();
            if(innerTypes == null || innerTypes.length != 1) {
                return null;
            }
            // A type argument that is not a plain class makes this cast throw, which the catch
            // turns into null.
            Class<?> msgCls = (Class<?>) innerTypes[0];
            List<Integer> list = new ArrayList<>();
            if(!Message.class.isAssignableFrom(msgCls)) {
                return null;
            }

            // EChannel picks ENT_REQ_URI and MChannel picks MOB_REQ_URI. No separate response uri
            // is added, so a successful result always has five entries.
            if(EChannel.class.isAssignableFrom(cls)) {
                list.add(URIUtils.ENT_REQ_URI);
            } else if(MChannel.class.isAssignableFrom(cls)) {
                list.add(URIUtils.MOB_REQ_URI);
            } else {
                return null;
            }
            /**
             * request max and min
             */
            List<Integer> reqMaxMin = findMaxAndMin(msgCls);
            if(reqMaxMin == null) {
                return null;
            }
            list.addAll(reqMaxMin);

            // The return type must also be a Message with its own Type enum, otherwise the whole
            // fallback yields null.
            Class<?> rspCls = method.getReturnType();
            if(!Message.class.isAssignableFrom(rspCls)) {
                return null;
            }
            List<Integer> rspMaxMin = findMaxAndMin(rspCls);
            if(rspMaxMin == null) {
                return null;
            }
            list.addAll(rspMaxMin);

            return list;
        }catch (Exception e) {
            logger.warn( "findFromPBRequest fail:" + method.getName(), e);
            return null;
        }
    }


    /**
     * Looks for a nested enum named exactly Type that implements ProtocolMessageEnum, and reads
     * the numbers of its constants named max and min. Returns [max, min], or null if either
     * constant is absent.
     */
    private List<Integer> findMaxAndMin(Class<?> msgCls) {
        List<Integer> list = new ArrayList<>();

        Class<?>[] innerClasses = msgCls.getDeclaredClasses();
        Integer max = null;
        Integer min = null;
        for(Class<?> enumCls : innerClasses) {
            if(ProtocolMessageEnum.class.isAssignableFrom(enumCls) && enumCls.getSimpleName().equals("Type") ) {
                Object[] vals = enumCls.getEnumConstants();
                for(Object object: vals) {
                    ProtocolMessageEnum msgEnum = (ProtocolMessageEnum)object;
                    String eName = ((Enum<?>) object).name();
                    if("max".equals(eName)) {
                        max = msgEnum.getNumber();
                    } else if("min".equals(eName)) {
                        min = msgEnum.getNumber();
                    }
                }
                // Only the first nested enum named Type is examined, even if it lacks max or min.
                break;
            }
        }

        if(max == null || min == null) {
            return null;
        }

        list.add(max);
        list.add(min);

        return list;
    }


    /**
     * Returns index when values[index] parses to an accepted uri, and -1 otherwise. A non-numeric
     * section such as a prefix gives -1 rather than an exception.
     */
    private int findUriIndex(String []values, int index) {
        try {
            int uri = Integer.parseInt(values[index]);
            if(uri == 0 || uri == URIUtils.ENT_REQ_URI || uri == URIUtils.ENT_RESP_URI || uri == URIUtils.MOB_REQ_URI || uri == URIUtils.MOB_RESP_URI) {
                return index;
            } else {
                return -1;
            }
        }catch (NumberFormatException e) {
            return  -1;
        }
    }

}
