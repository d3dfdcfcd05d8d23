/*
 * Separators for RPC annotation values: a double underscore between sections and a single
 * underscore within one.
 */
package com.yy.anka.io.rpc.parse;

public class RpcConstants {

    public static final String BIG_LEVEL_SEPERATOR = "__";
    public static final String SMALL_LEVEL_SEPERATOR = "_";

}
