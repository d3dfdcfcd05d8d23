package com.yy.anka.io.codec;

import com.yy.anka.io.rpc.parse.MsgRPCInfoGenerator;
import com.yy.anka.io.rpc.parse.RPCInfo;
import com.yy.ent.commons.protopack.base.Packet;

/**
 * 整个yyp包次级抽象基类,任何yyp包都需要继承该类
 */
public abstract class AnkaPacket<T extends RPCInfo> extends Packet implements Convertable, MsgRPCInfoGenerator<T> {

}
