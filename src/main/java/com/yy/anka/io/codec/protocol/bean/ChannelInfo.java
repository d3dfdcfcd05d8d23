/*
 * Holds the appId and the topSid and subSid values shared by channel messages.
 */
package com.yy.anka.io.codec.protocol.bean;

import com.yy.ent.commons.protopack.util.Uint;

public class ChannelInfo {
  /**
   * 服务appId
   */
  public Uint appId;

  /**
   * 服务Sid
   */
  public long topSid;

  /**
   * 服务subSid
   */
  public long subSid;
}
