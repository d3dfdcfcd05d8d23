/*
 * Stand-in for the packing library com.yy.ent.commons.protopack, which no registry serves:
 * own code written from the callers in this project, members they call only.
 */
package com.yy.ent.commons.protopack.marshal;

import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.exception.PackException;
import com.yy.ent.commons.protopack.exception.UnpackException;
import com.yy.ent.commons.protopack.util.Uint;
import com.yy.ent.commons.protopack.util.Ulong;
import com.yy.ent.commons.protopack.util.Ushort;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes and reads an object field by field, in the order getFields gives, each by its declared
 * type. Containers carry a 32-bit count; a null value is written as zero, empty or a default
 * instance. A null object writes and reads nothing.
 */
public class ObjectMarshal implements Marshallable {

    private Object obj;

    public ObjectMarshal(Object obj) {
        this.obj = obj;
    }

    public Object getObj() {
        return obj;
    }

    /**
     * Every non-static, non-transient field, the topmost superclass's first.
     */
    public Field[] getFields(Object vo) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = vo.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            List<Field> own = new ArrayList<Field>();
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                    f.setAccessible(true);
                    own.add(f);
                }
            }
            fields.addAll(0, own);
        }
        return fields.toArray(new Field[0]);
    }

    /**
     * A String, a number or an unsigned value is written as itself; read back, it replaces obj.
     */
    @Override
    public void marshal(Pack pack) {
        if (obj != null) {
            if (isValue(obj.getClass())) {
                packValue(pack, obj, obj.getClass());
            } else {
                packFields(pack, obj);
            }
        }
    }

    @Override
    public void unmarshal(Unpack unpack) {
        if (obj != null) {
            if (isValue(obj.getClass())) {
                obj = unpackValue(unpack, obj.getClass(), obj);
            } else {
                unpackFields(unpack, obj);
            }
        }
    }

    private static boolean isValue(Class<?> clazz) {
        return clazz == String.class || clazz == byte[].class || Number.class.isAssignableFrom(clazz)
                || clazz == Boolean.class || clazz == Character.class
                || clazz == Uint.class || clazz == Ulong.class || clazz == Ushort.class;
    }

    private void packFields(Pack pack, Object vo) {
        try {
            for (Field f : getFields(vo)) {
                packValue(pack, f.get(vo), f.getGenericType());
            }
        } catch (IllegalAccessException e) {
            throw new PackException("cannot read a field of " + vo.getClass().getName(), e);
        }
    }

    private void unpackFields(Unpack unpack, Object vo) {
        try {
            for (Field f : getFields(vo)) {
                f.set(vo, unpackValue(unpack, f.getGenericType(), f.get(vo)));
            }
        } catch (IllegalAccessException e) {
            throw new UnpackException("cannot set a field of " + vo.getClass().getName(), e);
        }
    }

    public void packValue(Pack pack, Object value, Type type) {
        Class<?> raw = rawClass(type);
        if (raw == int.class || raw == Integer.class) {
            pack.putInt(value == null ? 0 : (Integer) value);
        } else if (raw == long.class || raw == Long.class) {
            pack.putLong(value == null ? 0L : (Long) value);
        } else if (raw == short.class || raw == Short.class) {
            pack.putShort(value == null ? 0 : (Short) value);
        } else if (raw == byte.class || raw == Byte.class) {
            pack.putByte(value == null ? 0 : (Byte) value);
        } else if (raw == boolean.class || raw == Boolean.class) {
            pack.putByte((byte) (Boolean.TRUE.equals(value) ? 1 : 0));
        } else if (raw == char.class || raw == Character.class) {
            pack.putShort((short) (value == null ? 0 : (Character) value));
        } else if (raw == float.class || raw == Float.class) {
            pack.putInt(Float.floatToIntBits(value == null ? 0f : (Float) value));
        } else if (raw == double.class || raw == Double.class) {
            pack.putLong(Double.doubleToLongBits(value == null ? 0d : (Double) value));
        } else if (raw == String.class) {
            pack.putVarstr((String) value);
        } else if (raw == byte[].class) {
            pack.putVarbin((byte[]) value);
        } else if (raw == Uint.class) {
            pack.putUInt((Uint) value);
        } else if (raw == Ulong.class) {
            pack.putUlong((Ulong) value);
        } else if (raw == Ushort.class) {
            pack.putShort(value == null ? 0 : ((Ushort) value).shortValue());
        } else if (Collection.class.isAssignableFrom(raw)) {
            packCollection(pack, (Collection<?>) value, typeArgument(type, 0));
        } else if (Map.class.isAssignableFrom(raw)) {
            packMap(pack, (Map<?, ?>) value, typeArgument(type, 0), typeArgument(type, 1));
        } else if (Marshallable.class.isAssignableFrom(raw)) {
            pack.putMarshallable((Marshallable) (value != null ? value : newInstance(raw)));
        } else if (raw != Object.class && !raw.isInterface()) {
            packFields(pack, value != null ? value : newInstance(raw));
        } else {
            throw new PackException("unsupported type: " + type);
        }
    }

    /**
     * Reads a value of the given type; a Marshallable or plain object already in current is
     * filled in place.
     */
    public Object unpackValue(Unpack unpack, Type type, Object current) {
        Class<?> raw = rawClass(type);
        if (raw == int.class || raw == Integer.class) {
            return unpack.popInt();
        } else if (raw == long.class || raw == Long.class) {
            return unpack.popLong();
        } else if (raw == short.class || raw == Short.class) {
            return unpack.popShort();
        } else if (raw == byte.class || raw == Byte.class) {
            return unpack.popByte();
        } else if (raw == boolean.class || raw == Boolean.class) {
            return unpack.popByte() != 0;
        } else if (raw == char.class || raw == Character.class) {
            return (char) unpack.popShort();
        } else if (raw == float.class || raw == Float.class) {
            return Float.intBitsToFloat(unpack.popInt());
        } else if (raw == double.class || raw == Double.class) {
            return Double.longBitsToDouble(unpack.popLong());
        } else if (raw == String.class) {
            return unpack.popVarstr();
        } else if (raw == byte[].class) {
            return unpack.popVarbin();
        } else if (raw == Uint.class) {
            return unpack.popUInt();
        } else if (raw == Ulong.class) {
            return unpack.popUlong();
        } else if (raw == Ushort.class) {
            return new Ushort(unpack.popShort());
        } else if (Collection.class.isAssignableFrom(raw)) {
            Collection<Object> target = raw.isAssignableFrom(ArrayList.class)
                    ? new ArrayList<Object>() : raw.isAssignableFrom(LinkedHashSet.class)
                    ? new LinkedHashSet<Object>() : (Collection<Object>) newInstance(raw);
            return unpackCollection(unpack, typeArgument(type, 0), target);
        } else if (Map.class.isAssignableFrom(raw)) {
            Map<Object, Object> target = raw.isAssignableFrom(HashMap.class)
                    ? new HashMap<Object, Object>() : (Map<Object, Object>) newInstance(raw);
            return unpackMap(unpack, typeArgument(type, 0), typeArgument(type, 1), target);
        } else if (Marshallable.class.isAssignableFrom(raw)) {
            return unpack.popMarshallable((Marshallable) (current != null ? current : newInstance(raw)));
        } else if (raw != Object.class && !raw.isInterface()) {
            Object vo = current != null ? current : newInstance(raw);
            unpackFields(unpack, vo);
            return vo;
        }
        throw new UnpackException("unsupported type: " + type);
    }

    public void packCollection(Pack pack, Collection<?> values, Type elementType) {
        pack.putInt(values == null ? 0 : values.size());
        if (values != null) {
            for (Object value : values) {
                packValue(pack, value, elementType);
            }
        }
    }

    public <T extends Collection<Object>> T unpackCollection(Unpack unpack, Type elementType, T target) {
        int count = unpack.popInt();
        for (int i = 0; i < count; i++) {
            target.add(unpackValue(unpack, elementType, null));
        }
        return target;
    }

    public void packMap(Pack pack, Map<?, ?> map, Type keyType, Type valueType) {
        pack.putInt(map == null ? 0 : map.size());
        if (map != null) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                packValue(pack, entry.getKey(), keyType);
                packValue(pack, entry.getValue(), valueType);
            }
        }
    }

    public <T extends Map<Object, Object>> T unpackMap(Unpack unpack, Type keyType, Type valueType, T target) {
        int count = unpack.popInt();
        for (int i = 0; i < count; i++) {
            Object key = unpackValue(unpack, keyType, null);
            target.put(key, unpackValue(unpack, valueType, null));
        }
        return target;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            return ((ParameterizedType) type).getActualTypeArguments()[index];
        }
        return Object.class;
    }

    /**
     * Uses the no-arg constructor, or else the one with the fewest parameters, given zeros and
     * nulls (UserInstIdType has only a (long, int) constructor).
     */
    private static Object newInstance(Class<?> clazz) {
        try {
            Constructor<?> chosen = null;
            for (Constructor<?> c : clazz.getDeclaredConstructors()) {
                if (chosen == null || c.getParameterTypes().length < chosen.getParameterTypes().length) {
                    chosen = c;
                }
            }
            if (chosen == null) {
                throw new UnpackException("no constructor: " + clazz.getName());
            }
            Class<?>[] types = chosen.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = defaultValue(types[i]);
            }
            chosen.setAccessible(true);
            return chosen.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new UnpackException("cannot build " + clazz.getName(), e);
        }
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return (char) 0;
        }
        if (type.isPrimitive()) {
            return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0);
        }
        return null;
    }
}
