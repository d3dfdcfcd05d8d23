/*
 * Adapts protobuf objects to the protopack Pack and Unpack codec. Writing accepts either a
 * generated protobuf Message, which is serialized to bytes, or a PBMarshallable, which supplies
 * its own buffer. Reading uses the class given to setType: a PBMarshallable is filled in place,
 * and any other class is built through its static parseFrom(ByteBuffer).
 */
package com.yy.anka.io.marshal;

import com.google.protobuf.Message;
import com.yy.anka.io.codec.protobuf.PBMarshallable;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.exception.PackException;
import com.yy.ent.commons.protopack.exception.UnpackException;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtobufMarshal implements TypeBuildMarshal{
    private static final Logger logger = LoggerFactory.getLogger(ProtobufMarshal.class);
    
    /**
     * Must be set through setType before unmarshal, which reads it unconditionally.
     */
    protected Class clazz;
    protected Object obj;

    
    @Override
    public void marshal(Pack pack) {
        try {
            if (obj instanceof Message) {
                byte[] b = ((Message) obj).toByteArray();
                pack.putFetch(b);
            } else if(obj instanceof PBMarshallable){
                pack.putBuffer(((PBMarshallable) obj).marshal());
            } else{
                // Any failure, including this one, is caught below and rethrown wrapped as a
                // PackException.
                throw new PackException("Protobuf marshall error , not pb object");
            }
        } catch (Throwable e) {
            throw new PackException("Protobuf marshall error", e);
        }
    }
    
    @Override public void unmarshal(Unpack unpack) {
        try {
            ByteBuffer oriBuffer = unpack.getOriBuffer();
            // A PBMarshallable reuses an object already supplied through setObject, or creates one
            // with the no-arg constructor.
            if(PBMarshallable.class.isAssignableFrom(clazz)){
                if(obj == null)
                    obj = clazz.newInstance();
                ((PBMarshallable)obj).unmarshal(oriBuffer);
            }else{
                // Every other class is expected to have a static parseFrom(ByteBuffer), as
                // generated protobuf messages have; it is invoked with a null receiver.
                Method method = clazz.getMethod("parseFrom", ByteBuffer.class);
                obj = method.invoke(null, oriBuffer);
            }
        } catch (Throwable e) {
            throw new UnpackException("Protobuf unmarshal error", e);
        }
    }
    
    @Override public void setType(Class clazz) {
        this.clazz = clazz;
    }
    
    @Override public Object getObject() {
        return obj;
    }
    
    @Override public void setObject(Object object) {
        this.obj = object;
    }
}
