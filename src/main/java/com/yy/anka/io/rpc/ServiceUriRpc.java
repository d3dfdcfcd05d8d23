/*
 * Runtime method annotation holding one URI string; its parser reads the last two slash-separated
 * segments as the service and function.
 */
package com.yy.anka.io.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD})
public @interface ServiceUriRpc {
    public String value() default "";
}
