/*
 * Checks each method parser in this package against handler methods that carry the routing
 * annotations. The first test builds a request packet and a reply packet on each parser's routes
 * and checks that generatorRPCInfo on each decoded packet gives back the parsed route. The later
 * tests go through annotation values and parameter shapes one at a time. They record which ones
 * are accepted, how the parts of a value map to uri, max and min or to service and function names,
 * and where null is returned.
 */
package com.yy.anka.io.rpc.parse;

import static com.yy.anka.io.codec.PacketUtilsTest.roundTrip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yy.anka.io.codec.AnkaPacket;
import com.yy.anka.io.codec.PacketUtils;
import com.yy.anka.io.codec.PacketUtilsTest.Body;
import com.yy.anka.io.codec.protocol.bean.AChannel;
import com.yy.anka.io.codec.protocol.bean.EChannel;
import com.yy.anka.io.codec.protocol.bean.MChannel;
import com.yy.anka.io.codec.protocol.bean.SChannel;
import com.yy.anka.io.rpc.ServiceRpc;
import com.yy.anka.io.rpc.ServiceUriRpc;
import com.yy.anka.io.rpc.UriRpc;
import com.yy.anka.io.rpc.YypRpc;
import com.yy.anka.io.rpc.annotation.RPC;
import com.yy.anka.io.rpc.parse.PingProto.PingReq;
import com.yy.anka.io.rpc.parse.PingProto.PingRsp;

import java.lang.reflect.Method;

import org.junit.Test;

public class ParserTest {

    /**
     * Each method carries a different annotation form for one case below; the bodies are empty
     * because only annotations and signatures are read.
     */
    public static class Handlers {
        @RPC("8087__100_1__100_2")
        public void srv(EChannel<Body> request) {
        }

        @YypRpc(reqMax = 30, reqMin = 1, respMax = 30, respMin = 2)
        public void yypChannel(MChannel<Body> request) {
        }

        @ServiceRpc(serviceName = "svc", functionName = "ping", r_serviceName = "svc", r_functionName = "pong")
        public void service(SChannel<Body> request) {
        }

        @ServiceUriRpc("/api/svc/echo")
        public void serviceUri(SChannel<Body> request) {
        }

        @UriRpc("/api/anka/call")
        public void uri(AChannel<Body> request) {
        }

        @RPC("echo__4660_4661")
        public void yyp(Body request) {
        }

        @YypRpc(reqMax = 3, reqMin = 4, respMax = 3, respMin = 5)
        public void yypPlain(Body request) {
        }
    }

    /**
     * Returns the first public method with the given name, inherited ones included; names here are
     * unique, so the result is fixed, and an unknown name throws IllegalArgumentException carrying
     * that name.
     */
    static Method method(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        throw new IllegalArgumentException(name);
    }

    @Test
    public void routeReadFromTheAnnotationEqualsTheRouteOfThePacket() throws Exception {
        // Each row holds a parser, a handler name and a request object; the two yyp rows send a
        // plain Body instead of a channel.
        Object[][] cases = {
                {new SrvMethodRPCInfoParser(), "srv", new EChannel<Body>()},
                {new SrvAnnotationRPCInfoParser(), "yypChannel", new MChannel<Body>()},
                {new ServiceAnnotationRPCInfoParser(), "service", new SChannel<Body>()},
                {new ServiceUriRPCInfoParser(), "serviceUri", new SChannel<Body>()},
                {new UriRPCInfoParser(), "uri", new AChannel<Body>()},
                {new YypMethodRPCInfoParser(), "yyp", new Body("x", 1)},
                {new YypAnnotationRPCInfoParser(), "yypPlain", new Body("x", 1)}};
        for (Object[] c : cases) {
            MethodRPCInfoParser<RPCInfo> parser = (MethodRPCInfoParser<RPCInfo>) c[0];
            Method handler = method(Handlers.class, (String) c[1]);
            AnkaPacket request = roundTrip(PacketUtils.parsePacket(null, c[2], parser.parseRequestURIInfo(handler)));
            // The decoded request is passed as the first argument, so parsePacket builds a reply
            // on the handler's response route.
            AnkaPacket reply = roundTrip(PacketUtils.parsePacket(request, new Body("y", 2), parser.parseResponseURIInfo(handler)));

            // Each assertion message is the handler name, so a failing row can be identified.
            assertTrue(c[1].toString(), parser.rpcMethodMatch(handler));
            assertEquals(c[1].toString(), parser.parseRequestURIInfo(handler), request.generatorRPCInfo());
            assertEquals(c[1].toString(), parser.parseResponseURIInfo(handler), reply.generatorRPCInfo());
        }
    }

    /**
     * Values read as a uri, then a request pair and an optional response pair, each written
     * max_min; the test below records which forms pass.
     */
    public static class SrvForms {
        @RPC("8087__1_2")
        public void requestOnly(EChannel<Body> request) {
        }

        @RPC("name__720__1_2__3_4")
        public void prefixed(EChannel<Body> request) {
        }

        @RPC("0__1_2__3_4")
        public void zeroUri(EChannel<Body> request) {
        }

        @RPC("1234__1_2")
        public void unknownUri(EChannel<Body> request) {
        }

        @RPC("8087__1_2_3")
        public void threeNumbers(EChannel<Body> request) {
        }

        @RPC("8087__1_2__3_4__5_6")
        public void trailingPair(EChannel<Body> request) {
        }

        @RPC("8087__a_2")
        public void notANumber(EChannel<Body> request) {
        }

        @RPC
        public PingRsp ping(EChannel<PingReq> request) {
            return null;
        }

        @RPC
        public PingRsp mobilePing(MChannel<PingReq> request) {
            return null;
        }

        @RPC
        public String notProtobuf(EChannel<PingReq> request) {
            return null;
        }
    }

    static SrvRPCInfo srv(int uri, int max, int min) {
        SrvRPCInfo info = new SrvRPCInfo();
        info.setUri(uri);
        info.setMax(max);
        info.setMin(min);
        return info;
    }

    @Test
    public void rpcValueNeedsAnAcceptedUriAndPairsOrFallsBackToProtobufTypes() {
        SrvMethodRPCInfoParser parser = new SrvMethodRPCInfoParser();
        for (Method method : SrvForms.class.getDeclaredMethods()) {
            // Accepted are uri 8087, 720 or 0 with one or two pairs, a leading name, and an empty
            // value over these ping types; rejected are uri 1234, three numbers in a pair, a third
            // pair, a non-digit, and an empty value with a String return.
            boolean accepted = method.getName().matches("requestOnly|prefixed|zeroUri|ping|mobilePing");
            assertEquals(method.getName(), accepted, parser.rpcMethodMatch(method));
        }
        Method requestOnly = method(SrvForms.class, "requestOnly");
        // "8087__1_2" gives uri 8087, max 1 and min 2; with no second pair there is no response
        // route, so the result is null.
        assertEquals(srv(8087, 1, 2), parser.parseRequestURIInfo(requestOnly));
        assertNull(parser.parseResponseURIInfo(requestOnly));
        assertEquals(720, parser.parseRequestURIInfo(method(SrvForms.class, "prefixed")).getUri());
        // In "name__720__1_2__3_4" the leading name is dropped, 720 is the request uri, and the
        // response route is uri 0 with max 3 and min 4.
        assertEquals(srv(0, 3, 4), parser.parseResponseURIInfo(method(SrvForms.class, "prefixed")));

        Method ping = method(SrvForms.class, "ping");
        // An empty @RPC takes its route from the method's types; the response differs from the
        // request only in uri 0 and min 2.
        assertEquals(srv(8087, 3100, 1), parser.parseRequestURIInfo(ping));
        assertEquals(srv(0, 3100, 2), parser.parseResponseURIInfo(ping));
        // Swapping EChannel for MChannel changes the uri that the empty value yields.
        assertEquals(464, parser.parseRequestURIInfo(method(SrvForms.class, "mobilePing")).getUri());
    }

    /**
     * Only prefixed and requestOnly are accepted: a prefix starting with a digit, two prefixes,
     * three uris and an empty value are all refused.
     */
    public static class YypForms {
        @RPC("abc1__1_2")
        public void prefixed(Body request) {
        }

        @RPC("7")
        public void requestOnly(Body request) {
        }

        @RPC("1abc__1_2")
        public void digitPrefix(Body request) {
        }

        @RPC("a__b__1")
        public void twoPrefixes(Body request) {
        }

        @RPC("1_2_3")
        public void threeUris(Body request) {
        }

        @RPC
        public void empty(Body request) {
        }
    }

    @Test
    public void yypRpcValueIsALetterPrefixThenOneOrTwoUris() {
        YypMethodRPCInfoParser parser = new YypMethodRPCInfoParser();
        for (Method method : YypForms.class.getDeclaredMethods()) {
            assertEquals(method.getName(), method.getName().matches("prefixed|requestOnly"), parser.rpcMethodMatch(method));
        }
        // In "abc1__1_2" the second number is the response uri; a lone "7" is a request uri with
        // no response route.
        assertEquals(2, parser.parseResponseURIInfo(method(YypForms.class, "prefixed")).getUri());
        assertEquals(7, parser.parseRequestURIInfo(method(YypForms.class, "requestOnly")).getUri());
        assertNull(parser.parseResponseURIInfo(method(YypForms.class, "requestOnly")));
    }

    /**
     * Edge cases for the annotation parsers, one case per method.
     */
    public static class Annotated {
        @YypRpc(reqMax = 1, reqMin = 2)
        public void channelNoReply(MChannel<Body> request) {
        }

        @YypRpc(reqMax = -1, reqMin = 2)
        public void negative(Body request) {
        }

        @YypRpc(reqMax = 1, reqMin = 2)
        public void noParameters() {
        }

        @ServiceRpc(serviceName = "svc", functionName = "fn", r_serviceName = "other")
        public void halfReplyNames(SChannel<Body> request) {
        }

        @ServiceRpc(serviceName = " ", functionName = "fn")
        public void blankName(SChannel<Body> request) {
        }

        @ServiceRpc(serviceName = "svc", functionName = "fn")
        public void plainParameter(String request) {
        }

        @ServiceUriRpc("svc")
        public void oneSegment(SChannel<Body> request) {
        }

        @ServiceUriRpc("svc/fn/")
        public void trailingSlash(SChannel<Body> request) {
        }

        @UriRpc
        public void blankUri(AChannel<Body> request) {
        }

        @RPC("getUser")
        public void thrift(Body request) {
        }
    }

    @Test
    public void annotationParsersAcceptOnlyTheirFormsAndParameters() {
        SrvAnnotationRPCInfoParser srv = new SrvAnnotationRPCInfoParser();
        YypAnnotationRPCInfoParser yyp = new YypAnnotationRPCInfoParser();
        Method channelNoReply = method(Annotated.class, "channelNoReply");
        // A channel parameter with request values only is accepted by SrvAnnotationRPCInfoParser
        // but not by YypAnnotationRPCInfoParser, and because no response values are given its
        // response route is null.
        assertTrue(srv.rpcMethodMatch(channelNoReply));
        assertFalse(yyp.rpcMethodMatch(channelNoReply));
        assertNull(srv.parseResponseURIInfo(channelNoReply));
        // A negative reqMax still passes the match check, yet no request route is produced.
        assertTrue(yyp.rpcMethodMatch(method(Annotated.class, "negative")));
        assertNull(yyp.parseRequestURIInfo(method(Annotated.class, "negative")));
        assertFalse(srv.rpcMethodMatch(method(Annotated.class, "noParameters")));
        assertFalse(yyp.rpcMethodMatch(method(Annotated.class, "noParameters")));

        ServiceAnnotationRPCInfoParser service = new ServiceAnnotationRPCInfoParser();
        // With a reply service name but no reply function name, the response keeps the request's
        // service name "svc" rather than "other".
        assertEquals("svc", service.parseResponseURIInfo(method(Annotated.class, "halfReplyNames")).getServiceName());
        // A blank service name gives no request route, and a String parameter instead of an
        // SChannel is refused.
        assertNull(service.parseRequestURIInfo(method(Annotated.class, "blankName")));
        assertFalse(service.rpcMethodMatch(method(Annotated.class, "plainParameter")));

        ServiceUriRPCInfoParser serviceUri = new ServiceUriRPCInfoParser();
        // A single path segment gives no route; with a trailing slash the last non-empty segment
        // becomes the function name.
        assertNull(serviceUri.parseRequestURIInfo(method(Annotated.class, "oneSegment")));
        assertEquals("fn", serviceUri.parseRequestURIInfo(method(Annotated.class, "trailingSlash")).getFunctionName());

        // An empty @UriRpc falls back to the declaring class's simple name and the method's name.
        UriRPCInfo blank = new UriRPCInfoParser().parseRequestURIInfo(method(Annotated.class, "blankUri"));
        assertEquals("Annotated", blank.getServiceName());
        assertEquals("blankUri", blank.getFunctionName());

        ThriftMethodRPCInfoParser thrift = new ThriftMethodRPCInfoParser();
        Method getUser = method(Annotated.class, "thrift");
        assertTrue(thrift.rpcMethodMatch(getUser));
        assertFalse(thrift.rpcMethodMatch(channelNoReply));
        // The thrift parser takes its method name from the @RPC value rather than from the Java
        // method name, and gives equal info for the request and the response.
        assertEquals("getUser", thrift.parseRequestURIInfo(getUser).getMethodName());
        assertEquals(thrift.parseRequestURIInfo(getUser), thrift.parseResponseURIInfo(getUser));
    }
}
