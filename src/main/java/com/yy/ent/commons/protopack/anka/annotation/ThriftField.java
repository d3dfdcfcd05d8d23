/*
 * Runtime-visible annotation for fields carrying a single short value, marked deprecated.
 */
package com.yy.ent.commons.protopack.anka.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 该字段暂时没有使用了
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
@Deprecated
public @interface ThriftField {

    short value();

}
