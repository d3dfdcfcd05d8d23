/*
 * Runtime method annotation holding a slash-separated URI; when it is left blank, its parser uses
 * the declaring class and method names instead.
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
public @interface UriRpc {
    public String value() default "";
}
