package com.yy.anka.io.rpc.parse;

/**
 * Marker for the routing info that a handler method declares and a packet generates.
 */
public interface RPCInfo {
}
