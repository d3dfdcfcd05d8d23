/*
 * Static entry points that turn Thrift-style messages into bytes and back, each building a fresh
 * MarshalCore over an auto-expanding buffer transport. Writers emit a message header and then the
 * body, and return a ByteBuffer that spans only the written bytes. Readers copy the input array
 * into a read buffer, consume the header, and then fill a caller-supplied object. Client requests
 * marshal a whole bean, service replies wrap one value as field 0, and errors are sent as an
 * AnkaException under an EXCEPTION header.
 */
package com.yy.anka.io.codec.thrift;

import com.yy.anka.io.rpc.exception.AnkaException;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.transport.AutoExpandingBuffer;
import org.apache.thrift.transport.AutoExpandingBufferReadTransport;
import org.apache.thrift.transport.AutoExpandingBufferWriteTransport;
import org.apache.thrift.transport.TTransport;

public class AnkaMarshalUitl {

	public static ByteBuffer clientMarshal(TMessage reqHead, Object reqContent) throws TException, IllegalAccessException{
		// Starts with 512 bytes and passes 1.5 as the growth coefficient for when writes exceed
		// capacity.
		AutoExpandingBufferWriteTransport tran = new AutoExpandingBufferWriteTransport(512,1.5);
		MarshalCore core = new MarshalCore(tran, true, true);
		core.writeMesBegin(reqHead);
		ABeanMarshal.marshal(core, reqContent);
		AutoExpandingBuffer buff = tran.getBuf();
		// The backing array is usually larger than the data, so the wrap is bounded by the write
		// position rather than by the array length.
		return ByteBuffer.wrap(buff.array(),0,tran.getPos());
	}

	public static ByteBuffer serviceMarshal(TMessage reqHead, Object reqContent,Type type) throws TException, IllegalAccessException{
		AutoExpandingBufferWriteTransport tran = new AutoExpandingBufferWriteTransport(512,1.5);
		MarshalCore core = new MarshalCore(tran, true, true);
		// Keeps the request's name and sequence id but marks the message as a REPLY.
		TMessage myHead = new TMessage(reqHead.name, TMessageType.REPLY, reqHead.seqid);
		core.writeMesBegin(myHead);
		// The single result value goes out as field id 0, followed by the stop marker that closes
		// the struct.
		core.marshalByFieldType((short) 0,type,reqContent);
		core.writeFieldStop();
		AutoExpandingBuffer buff = tran.getBuf();
		return ByteBuffer.wrap(buff.array(),0,tran.getPos());
	}

	public static TMessage getMessageBegin(byte[] array) throws TException{
		TTransport fillTran =  new ByteArrayTranport(array);
		// Sized to the whole input and filled from it in one step, so the read buffer holds every
		// received byte before decoding starts.
		AutoExpandingBufferReadTransport tran = new AutoExpandingBufferReadTransport(array.length,1.5);
		tran.fill(fillTran, array.length);
		MarshalCore core = new MarshalCore(tran, true,true);
		// Only the header is read here; the body is left unread.
		return core.readMesBegin();
	}

	public static void serviceUnMarshal(byte[] array, Object res, AnkaContextBean context)
			throws TException, IllegalAccessException, InstantiationException {
		TTransport fillTran =  new ByteArrayTranport(array);
		AutoExpandingBufferReadTransport tran = new AutoExpandingBufferReadTransport(array.length,1.5);
		tran.fill(fillTran, array.length);
		MarshalCore core = new MarshalCore(tran, true,true);
		core.readMesBegin();
		ABeanMarshal.unMarshal(core, res, context);
	}

	public static void clientUnMarshal(byte[] array, Object res)
			throws TException, IllegalAccessException, InstantiationException {
		TTransport fillTran =  new ByteArrayTranport(array);
		AutoExpandingBufferReadTransport tran = new AutoExpandingBufferReadTransport(array.length,1.5);
		tran.fill(fillTran, array.length);
		MarshalCore core = new MarshalCore(tran, true,true);
		// The client side passes no context, unlike serviceUnMarshal.
		core.readMesBegin();
		ABeanMarshal.unMarshal(core, res);
	}

	public static ByteBuffer marshalException(TMessage reqHead, String message,int type) throws TException, IllegalAccessException {
		AutoExpandingBufferWriteTransport tran = new AutoExpandingBufferWriteTransport(512,1.5);
		MarshalCore core = new MarshalCore(tran, true, true);
		// Same name and sequence id as the request, but typed EXCEPTION; the body is an
		// AnkaException built from the message and type code.
		TMessage myHead = new TMessage(reqHead.name, TMessageType.EXCEPTION, reqHead.seqid);
		core.writeMesBegin(myHead);
		AnkaException ankaException = new AnkaException(message,type);
		ABeanMarshal.marshal(core, ankaException);
		AutoExpandingBuffer buff = tran.getBuf();
		return ByteBuffer.wrap(buff.array(),0,tran.getPos());
	}

}
