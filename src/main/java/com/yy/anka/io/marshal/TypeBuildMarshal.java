/*
 * Extends Marshallable so callers can set a target class, marshal or unmarshal, then fetch the
 * object.
 */
package com.yy.anka.io.marshal;

import com.yy.ent.commons.protopack.base.Marshallable;

/**
 * Pack & Unpack 辅助接口
 */
public interface TypeBuildMarshal extends Marshallable {
    
    void setType(Class clazz);
    
    Object getObject();
    
    void setObject(Object object);
}
