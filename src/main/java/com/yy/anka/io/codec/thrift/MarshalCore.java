/*
 * Encodes Java values and beans into the Thrift binary protocol and decodes them back, using one
 * TBinaryProtocol built over the supplied transport. Each value's Thrift type code comes from
 * BeanFieldTTypeMarshal.getTType, and doMarshal and doUnMarshal dispatch on that code. Scalars go
 * straight to the protocol, containers recurse element by element, and structs are handed to
 * ABeanMarshal, which calls back into this instance. On the read side, unMarshalRes pulls field
 * headers until STOP, maps each field id to a bean Field, and skips values it cannot place, so the
 * stream stays aligned.
 */
package com.yy.anka.io.codec.thrift;

import com.yy.ent.commons.protopack.util.Uint;
import com.yy.ent.commons.protopack.util.Ulong;
import com.yy.ent.commons.protopack.util.Ushort;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TSet;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TTransport;

public class MarshalCore {

	/**
	 * Shared by every read and write call, so one MarshalCore serves one message stream at a time.
	 */
	private TProtocol protocol;
	/**
	 * Kept so that unMarshalRes can ask how many bytes are still buffered.
	 */
	private TTransport tran;

	/**
	 * strictRead and strictWrite are passed straight to TBinaryProtocol and control whether
	 * message headers carry a version word.
	 */
	public MarshalCore(TTransport tran, boolean strictRead, boolean strictWrite) {
		this.tran = tran;
		protocol = new TBinaryProtocol(tran, strictRead, strictWrite);

	}

	public TProtocol getProtocol() {
		return protocol;
	}

	public void writeMesBegin(TMessage message) throws TException {
		protocol.writeMessageBegin(message);
	}

	public void writeMesEnd(TMessage message) throws TException {
		protocol.writeMessageEnd();
	}

	public TMessage readMesBegin() throws TException {
		return protocol.readMessageBegin();
	}

	public void readMesEnd() throws TException {
		protocol.readMessageEnd();
	}

	public void writeStructBegin(TStruct struct) throws TException {
		protocol.writeStructBegin(struct);

	}

	public void writeFieldBegin(TField field) throws TException {
		protocol.writeFieldBegin(field);
		
	}

	public void writeFieldStop() throws TException {
		protocol.writeFieldStop();
	}
	
	

	/**
	 * Writes one field header carrying id seq, then the value, then the field end; the Thrift type
	 * is derived from the declared fieldType rather than from the runtime class of value.
	 */
	public void marshalByFieldType(short seq, Type fieldType, Object value) throws TException, IllegalAccessException {
		// A null value writes nothing, not even a header, so the field is simply absent on the
		// wire.
		if (value == null) { return; }

		byte type = BeanFieldTTypeMarshal.getTType(fieldType);

		TField tfield = new TField("", type, seq);
		protocol.writeFieldBegin(tfield);

		// Thrift numbers STRUCT as 12 and MAP, SET and LIST as 13 to 15, so the middle branch
		// covers exactly the containers, which need the generic type to resolve element types.
		if (type < TType.STRUCT) {
			doMarshal(type, value);
		} else if (type > TType.STRUCT && type < 16) {
			doMarshal(type, value, fieldType);
		} else if (type == TType.STRUCT) {
			ABeanMarshal.marshal(this, value);
		}

		protocol.writeFieldEnd();
	}

	/**
	 * Same sequence as marshalByFieldType, except that the raw class picks the Thrift type and the
	 * generic type drives container elements.
	 */
	public void marshalField(short seq, Field field, Object value) throws TException, IllegalAccessException {
		if (value == null) { return; }

		byte type = BeanFieldTTypeMarshal.getTType(field.getType());

		TField tfield = new TField("", type, seq);
		protocol.writeFieldBegin(tfield);

		if (type < TType.STRUCT) {
			doMarshal(type, value);
		} else if (type > TType.STRUCT && type < 16) {
			doMarshal(type, value, field.getGenericType());
		} else if (type == TType.STRUCT) {
			ABeanMarshal.marshal(this, value);
		}

		protocol.writeFieldEnd();
	}

	/**
	 * Only usable for scalars and structs, because containers need the generic type that this
	 * overload passes as null.
	 */
	public void doMarshal(byte type, Object value) throws TException, IllegalAccessException {
		doMarshal(type, value, null);
	}

	/**
	 * For MAP, SET and LIST, fieldType must be a ParameterizedType so the element TTypes can be
	 * resolved. Scalars ignore it.
	 */
	public void doMarshal(byte type, Object value, Type fieldType) throws TException, IllegalAccessException {
		// The casts assume value's runtime class matches type, and a mismatch throws
		// ClassCastException.
		switch (type) {
		case TType.BOOL:
			boolean bool = (Boolean) value;
			protocol.writeBool(bool);
			break;
		case TType.BYTE:
			byte b = (Byte) value;
			protocol.writeByte(b);
			break;
		case TType.I16:
			short s;
			// Ushort is sent as its raw 16-bit value, so the receiver sees the same bits in a
			// signed I16.
			if (value instanceof Ushort) {
				Ushort u=(Ushort) value;
				s=u.shortValue();
			} else {
				s = (Short) value;
			}
			protocol.writeI16(s);
			break;
		case TType.I32:
		// ENUM values travel as plain I32 integers.
		case TType.ENUM:
			int i32 = (Integer) value;
			protocol.writeI32(i32);
			break;
		case TType.I64:
			long l;
			// Uint and Ulong both widen to a Java long and go out as I64.
			if (value instanceof Uint) {
				Uint u=(Uint) value;
				l=u.longValue();
			} else if (value instanceof Ulong) {
				Ulong u=(Ulong) value;
				l=u.longValue();
			} else {
				l = (Long) value;
			}			
			protocol.writeI64(l);
			break;
		case TType.DOUBLE:
			double d = (Double) value;
			protocol.writeDouble(d);
			break;
		case TType.STRING:
			String str = (String) value;
			protocol.writeString(str);
			break;
		case TType.STRUCT:
			ABeanMarshal.marshal(this, value);
			break;
		case TType.MAP:
			Map map = (Map) value;
			writeMap(map, fieldType);
			break;
		case TType.SET:
			Set set = (Set) value;
			writeSet(set, fieldType);
			break;
		case TType.LIST:
			List list = (List) value;
			writeList(list, fieldType);
			break;
		default:
			break;
		}
	}

	/**
	 * Writes the map header with key and value types taken from the declared generic arguments,
	 * then each entry as key followed by value; a null map is written as an empty map.
	 */
	private void writeMap(Map map, Type type) throws TException, IllegalAccessException {
		int size = 0;
		if (map != null) size = map.size();

		// For Map<String, Integer>, types is [String, Integer], giving the STRING and I32 type
		// codes.
		Type[] types = getContainerElementType(type);
		byte kType = BeanFieldTTypeMarshal.getTType(types[0]);
		byte vType = BeanFieldTTypeMarshal.getTType(types[1]);

		TMap tmap = new TMap(kType, vType, size);
		protocol.writeMapBegin(tmap);

		if (size > 0) {
			Set keys = map.keySet();
			for (Object key : keys) {
				doMarshal(kType, key, types[0]);

				Object value = map.get(key);
				doMarshal(vType, value, types[1]);
			}

		}
		protocol.writeMapEnd();
		
	}

	/**
	 * Writes a list header with the element type and size, then each element in iteration order; a
	 * null list becomes an empty list.
	 */
	private void writeList(List list, Type type) throws TException, IllegalAccessException {
		int size = 0;
		if (list != null) size = list.size();

		Type[] types = getContainerElementType(type);
		byte eType = BeanFieldTTypeMarshal.getTType(types[0]);

		TList tlist = new TList(eType, size);
		protocol.writeListBegin(tlist);

		if (size > 0) {
			for (Object value : list) {
				doMarshal(eType, value, types[0]);
			}
		}
		protocol.writeListEnd();

	}

	/**
	 * Same layout as writeList, with elements in the set's own iteration order.
	 */
	private void writeSet(Set set, Type type) throws TException, IllegalAccessException {
		int size = 0;
		if (set != null) size = set.size();

		Type[] types = getContainerElementType(type);
		byte eType = BeanFieldTTypeMarshal.getTType(types[0]);

		TSet tset = new TSet(eType, size);
		protocol.writeSetBegin(tset);

		if (size > 0) {
			for (Object value : set) {
				doMarshal(eType, value, types[0]);
			}
		}
		protocol.writeSetEnd();

	}

	// res 为已分配好的对象，读取到的字段值写入其中
	public void unMarshalRes(Object res, Map<Short, Field> seqid2Field, AnkaContextBean context) throws TException,
			IllegalAccessException, InstantiationException {

		// Ensures that only the first id-1000 field can go into the result bean; later ones go to
		// the context.
		boolean needReadfield=true;
		// The loop runs only while the transport reports buffered bytes, so it also ends without a
		// STOP once the buffer is drained.
		while (tran.getBytesRemainingInBuffer() > 0) {
			TField tField = protocol.readFieldBegin();
			short id = tField.id;
			byte type = tField.type;

			// STOP marks the end of the current struct.
			if (type == TType.STOP) {
				break;
			}
			// Id 0 is never mapped to a bean field: a struct there is read into the same result,
			// and any other type is read and discarded.
			if(id==0) {
				if(type==TType.STRUCT) {
					unMarshalRes(res, seqid2Field, context);
				}else {
					doUnMarshal(type, null, null);
				}
				continue;
			}
			
			Field field = seqid2Field.get(tField.id);
			
			// 序号 1000 的字段优先读入对应字段一次，其余读入上下文
			if(tField.id==0x03E8) {
				// Without a context, id 1000 is handled like any other field; with one, only the
				// first occurrence that has a mapped field fills the bean.
				if(context!=null) {
					if(field!=null && needReadfield) {
						needReadfield=false;
					}else {
						ABeanMarshal.unMarshal(this, context);
						continue;
					}					
				}			
			}
			
			
			// A null field here means the id is unknown, and unMarshalField then discards the
			// value.
			unMarshalField(type, field, res);

		}

	}

	/**
	 * Always consumes the value from the stream, even when it ends up unused.
	 */
	public void unMarshalField(byte type, Field field, Object res)
			throws TException, IllegalAccessException, InstantiationException {

		if (field != null) {
			// Reading before the type check keeps the stream position correct whether or not the
			// value is kept.
			Object value = doUnMarshal(type, field.getType(), field.getGenericType());

			byte elementType = BeanFieldTTypeMarshal.getTType(field.getType());
			// The value is assigned only when the wire type equals the field's declared type, so
			// for example an I64 arriving for an int field is dropped.
			if (type == elementType) {
				field.setAccessible(true);
				field.set(res, value);
			}
		} else {
			// 未知字段，读取后丢弃
			doUnMarshal(type, null, null);
		}

	}

	/**
	 * Reads one value of the given wire type; fieldType selects the unsigned wrappers and the
	 * struct class, and fieldGenericType supplies container element types.
	 */
	public Object doUnMarshal(byte type, Type fieldType, Type fieldGenericType)
			throws TException, IllegalAccessException, InstantiationException {

		switch (type) {
		case TType.BOOL:
			return protocol.readBool();
		case TType.BYTE:
			return protocol.readByte();
		case TType.I16:
			// A declared Ushort field gets its I16 wrapped, and other fields get a plain Short.
			if (fieldType != null && Ushort.class.isAssignableFrom((Class) fieldType)) {
				return new Ushort(protocol.readI16());
			} else {
				return protocol.readI16();
			}
			
		case TType.I32:
		case TType.ENUM:
			return protocol.readI32();
		case TType.I64:
			// An I64 becomes Uint or Ulong when the declared field has that type, and a Long
			// otherwise.
			if (fieldType != null && Uint.class.isAssignableFrom((Class) fieldType)) {
				return new Uint(protocol.readI64());
			} else if (fieldType != null && Ulong.class.isAssignableFrom((Class) fieldType)) {
				return new Ulong(protocol.readI64());
			} else {
				return protocol.readI64();
			}
		
		
		case TType.DOUBLE:
			return protocol.readDouble();
		case TType.STRING:
			return protocol.readString();

		case TType.MAP:
			return readMap(fieldGenericType);

		case TType.SET:
			return readSet(fieldGenericType);

		case TType.LIST:
			return readList(fieldGenericType);

		case TType.STRUCT:
			Object value = null;
			// When no struct class is known, null is passed to ABeanMarshal.unMarshal and null is
			// returned.
			if (fieldType != null && TType.STRUCT == BeanFieldTTypeMarshal.getTType(fieldType)) {
				value = ((Class) fieldType).newInstance();
			}
			ABeanMarshal.unMarshal(this, value);
			return value;

		default:
			return null;
		}

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map readMap(Type fieldType) throws TException, InstantiationException, IllegalAccessException {
		Map<Object, Object> map = new HashMap<Object, Object>();

		TMap tMap = protocol.readMapBegin();
		int size = tMap.size;

		byte kType = tMap.keyType;
		byte vType = tMap.valueType;
		Type[] types = getContainerElementType(fieldType);
		
		boolean isRight=true;
		
		// If the declared type has no generic arguments or disagrees with the header, every entry
		// is still read but none is kept, and the result is an empty map.
		if (types == null) {
			types = new Type[2];
			isRight = false;
		} else if (BeanFieldTTypeMarshal.getTType(types[0]) != kType
				|| BeanFieldTTypeMarshal.getTType(types[1]) != vType) {
			isRight = false;
		}

		// Example: a field declared as Map<String, Integer> that receives STRING keys with I64
		// values reads all entries and returns an empty map.
		for (int i = 0; i < size; i++) {
			Object key = doUnMarshal(kType, types[0], types[0]);
			Object value = doUnMarshal(vType, types[1], types[1]);
			
			if(isRight) {
				map.put(key, value);
			}			
		}

		return map;
	}

	/**
	 * Reads every element using the header's element type, and keeps the elements only when the
	 * declared element type matches.
	 */
	private List readList(Type fieldType) throws TException, InstantiationException, IllegalAccessException {
		List<Object> list = new ArrayList<>();

		TList tList = protocol.readListBegin();
		int size = tList.size;
		byte elemType = tList.elemType;

		Type[] types = getContainerElementType(fieldType);
		
		boolean isRight=true;
		
		if (types == null) {
			types = new Type[1];
			isRight = false;
		} else if (BeanFieldTTypeMarshal.getTType(types[0]) != elemType) {
			isRight = false;
		}

		for (int i = 0; i < size; i++) {
			Object value = doUnMarshal(elemType, types[0], types[0]);
			if(isRight) {
			list.add(value);}
		}

		return list;
	}

	/**
	 * Same rules as readList, collecting into a HashSet, so duplicate decoded values collapse.
	 */
	private Set readSet(Type fieldType) throws TException, InstantiationException, IllegalAccessException {
		Set<Object> set = new HashSet<>();

		TSet tSet = protocol.readSetBegin();
		int size = tSet.size;
		byte elemType = tSet.elemType;

		Type[] types = getContainerElementType(fieldType);

		boolean isRight=true;
		
		if (types == null) {
			types = new Type[1];
			isRight = false;
		} else if (BeanFieldTTypeMarshal.getTType(types[0]) != elemType) {
			isRight = false;
		}

		for (int i = 0; i < size; i++) {
			Object value = doUnMarshal(elemType, types[0], types[0]);
			if(isRight) {
			set.add(value);}
		}

		return set;
	}

	/**
	 * Returns the generic arguments, such as [String] for List<String>, or null when type is a raw
	 * Class or null.
	 */
	public static Type[] getContainerElementType(Type type) {
		Type[] argTypes = null;

		if (type instanceof ParameterizedType) {
			ParameterizedType aType = (ParameterizedType) type;
			argTypes = aType.getActualTypeArguments();
		}
		return argTypes;
	}

}
