/*
 * Extends ChannelInfo with user, client and proxy fields and a generic payload, which EChannel
 * encodes and copies.
 */
package com.yy.anka.io.codec.protocol.bean;

import com.yy.ent.commons.protopack.util.Uint;

/**
 * Channel基础信息
 */
public abstract class Channel<T> extends ChannelInfo {

  /**
   * 用户uid
   */
  public long uid;

  public Uint serverId;
  /**
   * 客户端类型
   */
  public Uint clientType;
  /**
   * 用户IP
   */
  public Uint userIp;
  /**
   * 服务代理IP
   */
  public Uint serviceProxyIp;

  /**
   * 消息载体
   */
  public T payload;
}
