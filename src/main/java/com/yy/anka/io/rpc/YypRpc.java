/*
 * Runtime method annotation giving request max and min numbers and optional response ones; NULL
 * (-1) marks an absent response pair, which parsers reject as negative.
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
public @interface YypRpc {
	public static final int NULL = -1;

	int reqMax();

	int reqMin();

	int respMax() default NULL;

	int respMin() default NULL;
}
