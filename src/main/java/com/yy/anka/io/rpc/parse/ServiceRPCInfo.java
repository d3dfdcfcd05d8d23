package com.yy.anka.io.rpc.parse;

/**
 * Routing info of the S packets: the uri with service and function names, as UriRPCInfo.
 */
public class ServiceRPCInfo extends UriRPCInfo {
}
