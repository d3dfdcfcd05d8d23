/*
 * Runtime method annotation that names the service and function a method handles, with optional r_
 * attributes for the response that default to the empty NULL marker.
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
public @interface ServiceRpc {
	public static final String NULL = "";

	String serviceName();

	String functionName();

	String r_serviceName() default NULL;

	String r_functionName() default NULL;
}
