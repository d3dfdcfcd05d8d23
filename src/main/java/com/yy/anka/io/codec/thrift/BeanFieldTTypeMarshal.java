/*
 * Maps a Java field type to the Thrift type byte used when that field is written. Primitives and
 * their wrappers share a code. The unsigned wrappers Ushort, Ulong and Uint map to I16, I64 and
 * I64. List, Map and Set map to their container codes.
 */
package com.yy.anka.io.codec.thrift;

import com.yy.ent.commons.protopack.util.Uint;
import com.yy.ent.commons.protopack.util.Ulong;
import com.yy.ent.commons.protopack.util.Ushort;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.protocol.TType;

public class BeanFieldTTypeMarshal {

	public static final Map<Class<?>, Byte> typeMap ;
	static{
		typeMap = new HashMap<Class<?>, Byte>();
		typeMap.put(String.class, TType.STRING);
		typeMap.put(Integer.class, TType.I32);		//I32
		typeMap.put(int.class, TType.I32);
		typeMap.put(Short.class, TType.I16);		//I16
		typeMap.put(short.class, TType.I16);
		typeMap.put(Ushort.class, TType.I16);
		typeMap.put(Long.class, TType.I64);			//I64
		typeMap.put(long.class, TType.I64);
		typeMap.put(Ulong.class, TType.I64);
		typeMap.put(Uint.class, TType.I64);
		typeMap.put(Boolean.class, TType.BOOL);
		typeMap.put(boolean.class, TType.BOOL);
		typeMap.put(Byte.class, TType.BYTE);
		typeMap.put(byte.class, TType.BYTE);
		typeMap.put(Double.class, TType.DOUBLE);
		typeMap.put(double.class, TType.DOUBLE);
		typeMap.put(List.class, TType.LIST);	//LIST
		typeMap.put(Map.class, TType.MAP);		//MAP
		typeMap.put(Set.class, TType.SET);		//SET
	}

    public static byte getTType(Type type){
    	Byte ttype;
        // For a generic type such as List<String>, the raw class List is looked up, giving LIST; a
        // plain Class is looked up as it is.
        Type rawType = type;
        if (type instanceof ParameterizedType) {
            ParameterizedType pType = (ParameterizedType) type;
            rawType = pType.getRawType();
        }
    	// Lookup is by exact class, so ArrayList or HashMap find no entry and fall through to
    	// STRUCT, as does any bean class.
    	ttype = typeMap.get(rawType);
        if(ttype!=null){
        	return ttype;
        }else{
        	return TType.STRUCT;
        }
    }

}
