/*
 * Reflection helpers for codec classes. One method collects every declared field of a class and
 * its superclasses, from the top ancestor down. The other tests whether a class counts as a base
 * type.
 */
package com.yy.anka.io.codec;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

/**
 * 类相关工具类
 */
public class ClassInfoUtil {
    /**
     * 视为基础类型的类
     */
    static Set<Class> baseTypes = Sets.newHashSet();

    static {
        baseTypes.add(Object.class);
        baseTypes.add(String.class);
        baseTypes.add(Integer.class);
        baseTypes.add(Long.class);
        baseTypes.add(Double.class);
        baseTypes.add(Float.class);
    }

    /**
     * 获取field 递归从父类开始拿
     */
    public static void getFieldWithParent(List<Field> allFields, Class classType) {
        // The recursion stops at Object or null, so Object's fields are never collected and an
        // interface (whose superclass is null) adds nothing.
        if (Object.class.equals(classType) || classType == null) {
            return;
        }

        // The recursion runs before this class adds its own fields, so for C extends B extends A
        // the list holds A's fields, then B's, then C's.
        getFieldWithParent(allFields, classType.getSuperclass());

        Field[] fields = classType.getDeclaredFields();
        allFields.addAll(Lists.newArrayList(fields));
    }

    /**
     * 查看是否是基础类型
     */
    public static boolean isBasetype(Class clazz) {
        // Primitives such as int.class also match; boxed types outside the set, such as Boolean,
        // do not.
        return baseTypes.contains(clazz) || clazz.isPrimitive();
    }
}
