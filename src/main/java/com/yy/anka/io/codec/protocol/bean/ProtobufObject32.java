/*
 * Adapts a protobuf Message to Marshallable using the varbin32 field pair of Pack and Unpack;
 * unmarshal rebuilds the message through the static parseFrom(ByteBuffer) of the class given to
 * the constructor, found by reflection.
 */
package com.yy.anka.io.codec.protocol.bean;

import com.google.protobuf.Message;
import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.exception.PackException;
import com.yy.ent.commons.protopack.exception.UnpackException;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class ProtobufObject32 implements Marshallable {

  Class clazz;
  Message obj;

  public ProtobufObject32(Class<? extends Message> clazz) {
    this.clazz = clazz;
  }

  public Message getObj() {
    return obj;
  }

  public void setObj(Message obj) {
    this.obj = obj;
  }

  @Override
  public void marshal(Pack pack) {
    try {
      byte[] bytes = obj.toByteArray();
      pack.putVarbin32(bytes);
    } catch (Throwable e) {
      throw new PackException("Protobuf marshall error", e);
    }
  }

  @Override
  public void unmarshal(Unpack unpack) {
    try {
      Method method = clazz.getMethod("parseFrom", ByteBuffer.class);
      byte[] bytes = unpack.popVarbin32();
      // The bytes are copied in and flipped, so position is 0 and limit is the length; without
      // flip the position would sit at the end and parseFrom would see no bytes.
      ByteBuffer oriBuffer = ByteBuffer.allocate(bytes.length);
      oriBuffer.put(bytes);
      oriBuffer.flip();
      obj = (Message) method.invoke(null, oriBuffer);
    } catch (Throwable e) {
      throw new UnpackException("Protobuf unmarshal error", e);
    }
  }
}
