/*
 * One SrvMethodRPCInfoParser reads greet's @RPC for both the request route and the response route.
 * The request is encoded under PacketUtils.DEFAULT_PACKET_LIMIT_SIZE and decoded from plain bytes.
 * Its route then picks the Handler method to invoke, and the answer becomes a reply that is
 * encoded under PacketUtils.MOB_PACKET_LIMIT_SIZE, decoded again and printed.
 */
package com.yy.anka.io.example;

import com.yy.anka.io.codec.AnkaPacket;
import com.yy.anka.io.codec.PacketUtils;
import com.yy.anka.io.codec.protocol.bean.EChannel;
import com.yy.anka.io.rpc.annotation.AnkaField;
import com.yy.anka.io.rpc.annotation.RPC;
import com.yy.anka.io.rpc.parse.SrvMethodRPCInfoParser;
import com.yy.anka.io.rpc.parse.SrvRPCInfo;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * Plays a caller: a request made from the input is decoded, routed to the handler whose @RPC
 * matches it, answered, and the reply is encoded and read back.
 */
public class Example {

    public static class Greeting {
        @AnkaField(1)
        public String text;

        @Override
        public String toString() {
            return "Greeting{text='" + text + "'}";
        }
    }

    public static class Handler {
        /**
         * Following the parser tests, this value gives request uri 8087 with max 100 and min 1,
         * and a response pair of max 100 and min 2.
         */
        @RPC("8087__100_1__100_2")
        public Greeting greet(EChannel<Greeting> request) {
            Greeting reply = new Greeting();
            reply.text = "hello, " + request.payload.text + " (uid " + request.uid + ")";
            return reply;
        }
    }

    public static void main(String[] args) throws Exception {
        SrvMethodRPCInfoParser parser = new SrvMethodRPCInfoParser();
        Method greet = Handler.class.getMethod("greet", EChannel.class);

        // The client side: the input becomes the body of a request on the handler's route.
        EChannel<Greeting> channel = new EChannel<Greeting>();
        channel.uid = 1001;
        channel.payload = new Greeting();
        // All arguments joined by single spaces become the greeting text; with no arguments it is
        // "world".
        channel.payload.text = args.length > 0 ? String.join(" ", args) : "world";
        byte[] wire = bytes(PacketUtils.encode(
                PacketUtils.parsePacket(null, channel, parser.parseRequestURIInfo(greet)),
                PacketUtils.DEFAULT_PACKET_LIMIT_SIZE));

        // The server side: decode, find the handler by its annotation, answer.
        AnkaPacket request = PacketUtils.decode(wire);
        SrvRPCInfo route = (SrvRPCInfo) request.generatorRPCInfo();
        for (Method method : Handler.class.getMethods()) {
            // Methods the parser does not accept are skipped, and so are methods whose parsed
            // request route is not equal to the decoded one.
            if (!parser.rpcMethodMatch(method) || !route.equals(parser.parseRequestURIInfo(method))) {
                continue;
            }
            // The generic parameter type EChannel<Greeting> is passed so that the conversion knows
            // the payload's type.
            EChannel<Greeting> in = (EChannel<Greeting>) request.convertToObj(method.getGenericParameterTypes()[0]);
            System.out.println("request: " + route + " " + in);
            Object answer = method.invoke(new Handler(), in);
            AnkaPacket reply = PacketUtils.parsePacket(request, answer, parser.parseResponseURIInfo(method));

            AnkaPacket readBack = PacketUtils.decode(bytes(PacketUtils.encode(reply, PacketUtils.MOB_PACKET_LIMIT_SIZE)));
            System.out.println("reply:   " + readBack.generatorRPCInfo() + " " + readBack.convertToObj(Greeting.class));
        }
    }

    /**
     * Copies the buffer's remaining bytes and leaves its position at the limit.
     */
    private static byte[] bytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }
}
