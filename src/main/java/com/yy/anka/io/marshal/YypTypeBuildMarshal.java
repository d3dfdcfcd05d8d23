/*
 * Builds the target object when needed and delegates the actual field encoding and decoding to
 * YypObjectMarshal. unmarshal creates an instance of the class from setType with its no-arg
 * constructor if no object was supplied, and reads the possibly replaced object back afterwards.
 */
package com.yy.anka.io.marshal;

import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.exception.UnpackException;

/**
 * TypeMarshal适配类，负责构造对象，调用YypObjectMarshal序列化对象
 *
 */
public class YypTypeBuildMarshal implements TypeBuildMarshal {
    
    protected Class clazz;
    protected Object obj;
    
    @Override public void setType(Class clazz) {
        this.clazz = clazz;
    }
    
    @Override public Object getObject() {
        return obj;
    }
    
    @Override public void setObject(Object object) {
        this.obj = object;
    }
    
    @Override
    public void marshal(Pack pack) {
        new YypObjectMarshal(obj).marshal(pack);
    }
    
    @Override public void unmarshal(Unpack unpack) {
        try {
            // A preset object is filled in place; otherwise clazz must have an accessible no-arg
            // constructor.
            if(obj == null)
                obj = clazz.newInstance();
            YypObjectMarshal yypObjectMarshal = new YypObjectMarshal(obj);
            yypObjectMarshal.unmarshal(unpack);
            obj = yypObjectMarshal.getObj();
        } catch (Throwable e) {
            // Any failure, including creating the instance, is reported with the class name, or
            // null if setType was never called.
            throw new UnpackException("YypTypeBuildMarshal object build error with class:" + (clazz != null ? clazz.getName() : null), e);
        }
    }
    
    
}
