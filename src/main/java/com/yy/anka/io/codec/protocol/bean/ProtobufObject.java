/*
 * Adapts a protobuf Message to Marshallable: marshal writes its serialized bytes as a varbin
 * field, and unmarshal reads them back and rebuilds the message via the static parseFrom(byte[])
 * of the constructor's class.
 */
package com.yy.anka.io.codec.protocol.bean;

import com.google.protobuf.Message;
import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.exception.PackException;
import com.yy.ent.commons.protopack.exception.UnpackException;

import java.lang.reflect.Method;

public class ProtobufObject implements Marshallable {

  Class clazz;
  Message obj;

  public ProtobufObject(Class<? extends Message> clazz) {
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
      pack.putVarbin(bytes);
    } catch (Throwable e) {
      // A null obj ends up here too, since its NullPointerException is caught and wrapped.
      throw new PackException("Protobuf marshall error", e);
    }
  }

  @Override
  public void unmarshal(Unpack unpack) {
    try {
      // parseFrom is static, so it is invoked with a null receiver.
      Method method = clazz.getMethod("parseFrom", byte[].class);
      byte[] bytes = unpack.popVarbin();
      obj = (Message) method.invoke(null, bytes);
    } catch (Throwable e) {
      throw new UnpackException("Protobuf unmarshal error", e);
    }
  }
}
