package com.yy.anka.io.rpc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD})
public @interface RPC {
    // Empty means the request and reply are taken from the protobuf types of the method.
    public String value() default "";
}
