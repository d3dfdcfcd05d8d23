/*
 * Picks and caches, per class, the reflective fields used for serialization, and otherwise defers
 * to the protopack ObjectMarshal. Classes with @AnkaField annotations use only those fields,
 * ordered by annotation index. Classes without them use every non-static, non-transient field,
 * including inherited ones. Objects that implement Marshallable bypass the reflective path
 * entirely.
 */
package com.yy.anka.io.marshal;

import com.google.common.collect.Lists;
import com.yy.anka.io.codec.ClassInfoUtil;
import com.yy.anka.io.rpc.annotation.AnkaField;
import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.exception.PackException;
import com.yy.ent.commons.protopack.marshal.ObjectMarshal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TypeMarshal辅助类，负责对象序列化反序列化
 *
 */
public class YypObjectMarshal extends ObjectMarshal {

    /**
     * Keyed by Class and shared across instances; getFields and getAllFields both read and fill
     * it, so whichever runs first for a class fixes the array both return afterwards.
     */
    private static final Map<Object, Field[]> classFields = new ConcurrentHashMap<Object, Field[]>();

    public YypObjectMarshal(Object obj){
        super(obj);
    }

    /**
     * 获取需要序列化字段
     */
    public Field[] getFields(Object vo) {
        if(vo == null){
            return null;
        }
        // A null result means the class has not been resolved yet.
        Field[] fields = classFields.get(vo.getClass());
        if (fields == null) {
            List<Field> declaredFields = Lists.newArrayList();
            ClassInfoUtil.getFieldWithParent(declaredFields, vo.getClass());
            // The TreeMap sorts by annotation index, so indices 3, 1 and 2 give the field order 1,
            // 2, 3 whatever order the fields were declared in.
            TreeMap<Short, Field> indexFields = new TreeMap<Short, Field>();
            for (Field f : declaredFields) {
                AnkaField fieldAnn = f.getAnnotation(AnkaField.class);
                if (fieldAnn != null) {
                    short index = fieldAnn.value();
                    Field preField = indexFields.get(index);
                    if (preField == null) {
                        f.setAccessible(true);
                        indexFields.put(index, f);
                    } else {
                        // Two fields with the same index abort the resolution, and nothing is
                        // cached for that class.
                        throw new PackException("Duplicate index in @AnkaField annotation between field: " + f + ", " + preField);
                    }
                }
            }
            // Without any @AnkaField, every non-static, non-transient field is used.
            if (indexFields.size() == 0) {
                Field[] fieldsSuper = getAllFields(vo);
                classFields.put(vo.getClass(), fieldsSuper);
                return fieldsSuper;
            } else {
                Field[] result = new Field[indexFields.size()];
                int i = 0;
                for (Map.Entry<Short, Field> entry : indexFields.entrySet()) {
                    result[i] = entry.getValue();
                    i++;
                }
                classFields.put(vo.getClass(), result);
                return result;
            }
        } else {
            return fields;
        }
    }

    /**
     * Includes inherited fields through ClassInfoUtil.getFieldWithParent and makes each one
     * accessible.
     */
    public Field[] getAllFields(Object vo) {
        Field[] fields = classFields.get(vo.getClass());
        if (fields == null) {
            List<Field> tmpFields = Lists.newArrayList();
            ClassInfoUtil.getFieldWithParent(tmpFields, vo.getClass());
            List<Field> mshFields = new ArrayList<Field>();
            for (Field f : tmpFields) {
                if (!Modifier.isTransient(f.getModifiers()) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    mshFields.add(f);
                }
            }
            fields = mshFields.toArray(new Field[]{});
            classFields.put(vo.getClass(), fields);
        }
        return fields;
    }

    @Override
    public void marshal(Pack pack) {
        // Objects with their own Marshallable implementation control their own wire format.
        if (getObj() instanceof Marshallable) {
            ((Marshallable) getObj()).marshal(pack);
        } else {
            super.marshal(pack);
        }
    }

    @Override
    public void unmarshal(Unpack unpack) {
        if (getObj() instanceof Marshallable) {
            ((Marshallable) getObj()).unmarshal(unpack);
        } else {
            super.unmarshal(unpack);
        }
    }
}
