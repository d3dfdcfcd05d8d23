/*
 * Stand-in for the packing library com.yy.ent.commons.protopack, which no registry serves:
 * own code written from the callers in this project, members they call only.
 */
package com.yy.ent.commons.protopack.util;

import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.marshal.ObjectMarshal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps and lists: a 32-bit count, then the elements, written as ObjectMarshal writes a value of
 * the given class.
 */
public class MarshallUtils {

    private static final ObjectMarshal ELEMENTS = new ObjectMarshal(null);

    public static void packMap(Pack pack, Map<?, ?> map, Class<?> keyClass, Class<?> valueClass) {
        ELEMENTS.packMap(pack, map, keyClass, valueClass);
    }

    /**
     * The callers all pass false for the flag; the map returned is a HashMap.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> unpackMap(Unpack unpack, Class<K> keyClass, Class<V> valueClass, boolean flag) {
        return (Map<K, V>) ELEMENTS.unpackMap(unpack, keyClass, valueClass, new HashMap<Object, Object>());
    }

    public static void packList(Pack pack, List<?> list, Class<?> elementClass) {
        ELEMENTS.packCollection(pack, list, elementClass);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> unpackList(Unpack unpack, Class<T> elementClass) {
        return (List<T>) ELEMENTS.unpackCollection(unpack, elementClass, new ArrayList<Object>());
    }
}
