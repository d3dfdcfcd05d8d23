/*
 * Converts between raw bytes, body objects and AnkaPacket subclasses using four static lookup
 * tables that the static blocks fill. parsePacket builds a reply packet by trying three tables in
 * turn, the request packet's class, then the body's class, then the reply RPCInfo's class, and
 * falls back to YYPPacket. It then loads the body, the RPC info and the request context into the
 * packet. decode reads a uri and code header and picks the packet class by uri. encode marshals a
 * packet and caps the size of two reply types.
 */
package com.yy.anka.io.codec;

import com.yy.anka.io.codec.protocol.APacketReq;
import com.yy.anka.io.codec.protocol.APacketRsp;
import com.yy.anka.io.codec.protocol.BroadcastPacketRsp;
import com.yy.anka.io.codec.protocol.EPacketReq;
import com.yy.anka.io.codec.protocol.EPacketRsp;
import com.yy.anka.io.codec.protocol.MPacketReq;
import com.yy.anka.io.codec.protocol.MPacketRsp;
import com.yy.anka.io.codec.protocol.SPacketReq;
import com.yy.anka.io.codec.protocol.SPacketRsp;
import com.yy.anka.io.codec.protocol.UnicastPacketRsp;
import com.yy.anka.io.codec.protocol.YYPHeader;
import com.yy.anka.io.codec.protocol.YYPPacket;
import com.yy.anka.io.codec.protocol.bean.AChannel;
import com.yy.anka.io.codec.protocol.bean.AChannelRsp;
import com.yy.anka.io.codec.protocol.bean.EChannel;
import com.yy.anka.io.codec.protocol.bean.EChannelRsp;
import com.yy.anka.io.codec.protocol.bean.MChannel;
import com.yy.anka.io.codec.protocol.bean.MChannelRsp;
import com.yy.anka.io.codec.protocol.bean.SChannel;
import com.yy.anka.io.codec.protocol.bean.SChannelRsp;
import com.yy.anka.io.rpc.parse.RPCInfo;
import com.yy.anka.io.rpc.parse.UriRPCInfo;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Packet;
import com.yy.ent.commons.protopack.base.Unpack;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/*接收字节数组，转Packet*/
public class PacketUtils {

    /**
     * Maps a body bean class to its packet class, for parsePacket's second lookup; keys match the
     * exact runtime class only, so a subclass of EChannel finds nothing.
     */
    public static final Map<Class, Class<? extends AnkaPacket>> classCodecMap = new HashMap<>();
    /**
     * Maps an RPCInfo class to a packet class, for parsePacket's third lookup.
     */
    public static final Map<Class, Class<? extends AnkaPacket>> rpcCodecMap = new HashMap<>();
    /**
     * Maps a header uri to the packet class that decode instantiates.
     */
    public static final Map<Integer, Class<? extends AnkaPacket>> uriCodecMap = new HashMap<>();
    /**
     * Maps a request packet class to its reply packet class, for parsePacket's first lookup; a
     * MPacketReq context yields a new MPacketRsp whatever the content is.
     */
    public static final Map<Class, Class<? extends AnkaPacket>> contextCodecMap = new HashMap<>();

    /**
     * Mob协议的最大包体
     */
    public static final int MOB_PACKET_LIMIT_SIZE = 64 * 1024;

    /**
     * Default协议的最大包体
     */
    public static final int DEFAULT_PACKET_LIMIT_SIZE = 5 * 1024 * 1024;

    /**
     * 类<-->类 的Map
     * 说明：
     *  1.影响： parsePacket() 中按包体类型选择packet
     */
    static {
        classCodecMap.put(EChannel.class, EPacketReq.class);
        classCodecMap.put(EChannelRsp.class, EPacketRsp.class);

        classCodecMap.put(MChannel.class, MPacketReq.class);
        classCodecMap.put(MChannelRsp.class, MPacketRsp.class);

        classCodecMap.put(SChannel.class, SPacketReq.class);
        classCodecMap.put(SChannelRsp.class, SPacketRsp.class);

        classCodecMap.put(AChannelRsp.class, APacketRsp.class);
        classCodecMap.put(AChannel.class, APacketReq.class);
    }

    /**
     * URI(整型) <-->类 的Map
     * 说明：
     *  1.影响： decode()中根据uri解析结果转换为对应packet的类型
     */
    static {
        uriCodecMap.put(URIUtils.ENT_REQ_URI, EPacketReq.class);
        uriCodecMap.put(URIUtils.ENT_RESP_URI, EPacketRsp.class);

        uriCodecMap.put(URIUtils.MOB_REQ_URI, MPacketReq.class);
        uriCodecMap.put(URIUtils.MOB_RESP_URI, MPacketRsp.class);

        uriCodecMap.put(URIUtils.SERVICE_REQ_URI, SPacketReq.class);
        uriCodecMap.put(URIUtils.SERVICE_RESP_URI, SPacketRsp.class);

        uriCodecMap.put(URIUtils.NEW_BROADCAST_RSP_URI, BroadcastPacketRsp.class);
        uriCodecMap.put(URIUtils.NEW_UNICAST_RSP_URI, UnicastPacketRsp.class);

        uriCodecMap.put(URIUtils.ANKA_SRV_REQ_URI, APacketReq.class);
        uriCodecMap.put(URIUtils.ANKA_SRV_RESP_URI, APacketRsp.class);
    }

    /**
     * 请求包类 <-->应答包类 的Map
     */
    static {
        contextCodecMap.put(EPacketReq.class, EPacketRsp.class);
        contextCodecMap.put(MPacketReq.class, MPacketRsp.class);
        contextCodecMap.put(SPacketReq.class, SPacketRsp.class);
        contextCodecMap.put(APacketReq.class, APacketRsp.class);
    }

    /**
     * RPCInfo类 <-->类 的Map
     */
    static {
        rpcCodecMap.put(UriRPCInfo.class, APacketReq.class);
    }

    /**
     * 输入：请求包context(MPacketReq/EPacketReq等)、包体content、应答RPC信息
     * 输出：MPacketRsp/EPacketRsp等句柄
     */
    public static AnkaPacket parsePacket(Packet context, Object content, RPCInfo resRPCInfo) throws Exception {
        // Each newInstance call below needs an accessible no-arg constructor on the mapped class
        // and throws otherwise.
        AnkaPacket packet = null;

        /* 按照请求包类型查找对应的应答包类型 */
        if (context != null) {
            Class<? extends AnkaPacket> aClass = contextCodecMap.get(context.getClass());
            if (aClass != null) {
                packet = aClass.newInstance();
            }
        }

        /* 未找到,进入此解析路径 */
        if (packet == null && content != null) {

            /* 按包体类型查找 */
            Class<? extends AnkaPacket> aClass = classCodecMap.get(content.getClass());
            // Reached only when the context lookup found nothing and content is non-null.
            if (aClass != null) {
                packet = aClass.newInstance();   //反射生成Packet实例
            } else {

                /* 包体类型不存在则按RPCInfo类型查找 */
                aClass = rpcCodecMap.get(resRPCInfo.getClass());
                if (aClass != null) {
                    packet = aClass.newInstance();
                } else {
                    /* 新包类型 不存在使用默认实现 */
                    packet = new YYPPacket();
                }
            }
        }
        // The packet stays null when the context has no mapping and content is null; nothing is
        // loaded, and null is returned.
        if (packet != null) {
            // Content may be null here when the packet came from the context lookup; the body is
            // loaded first and the RPC info is applied second.
            packet.convertFromObj(content);
            packet.parseFromRPCInfo(resRPCInfo);

            // The request packet is attached last, and only to packet classes that implement
            // ContextConvertable.
            if (context != null
                    && packet instanceof ContextConvertable) {
                ((ContextConvertable) packet).withContext(context);
            }
        }

        return packet;
    }


    /**
     * 将字节数组解码为AnkaPacket
     * 动作解析：
     *    1.读取uri和code，生成YYPHeader
     *    2.按uri新建对应的AnkaPacket，找不到则使用YYPPacket
     *    3.AnkaPacket.setHeader(header) ;
     *    4.AnkaPacket.unmarshalContent(unpack) ;
     */
    public static AnkaPacket decode(byte[] buffer) throws IllegalAccessException, InstantiationException {
        // The buffer is read in order: first an int uri, then a short code, and the rest is left
        // for the chosen packet's unmarshalContent.
        Unpack unpack = new Unpack(buffer);

        //根据收包格式解析
        int uri = unpack.popInt();
        short code = unpack.popShort();
        YYPHeader header = new YYPHeader(uri, code);

        AnkaPacket packet;
        // A uri with no entry, such as NEW_UNICAST_URI, falls back to YYPPacket.
        Class<? extends AnkaPacket> aClass = uriCodecMap.get(uri);
        if (aClass != null) {
            packet = aClass.newInstance();
        } else {
            packet = new YYPPacket();
        }

        // The header is set before the body is unmarshalled, so the packet already holds its uri
        // and code while it reads the rest.
        packet.setHeader(header);
        packet.unmarshalContent(unpack);
        return packet;
    }

    /**
     * 将Packet编码为ByteBuffer
     * 动作解析：
     *    1.Packet.marshal(pack);
     *    2.MPacketRsp/EPacketRsp 超过 MOB_PACKET_LIMIT_SIZE 时抛出异常
     */
    public static ByteBuffer encode(Packet message, int maxPackSize) throws Exception {
        // maxPackSize is passed to Pack as its second constructor argument; this method does not
        // check DEFAULT_PACKET_LIMIT_SIZE.
        Pack pack = new Pack(512, maxPackSize);
        message.marshal(pack);

        // The cap is checked after marshalling and applies only to MPacketRsp and EPacketRsp,
        // including subclasses through instanceof. For example, a 70,000-byte MPacketRsp throws
        // because 70,000 > 65,536, while an SPacketRsp of the same size is returned.
        if (pack.size() > MOB_PACKET_LIMIT_SIZE && (message instanceof MPacketRsp || message instanceof EPacketRsp)) {
            throw new CodecException("yy packet size to long,size=" + pack.size());
        }

        return pack.getBuffer();
    }
}
