/*
 * Two-way mapping between a packet and its protocol body object; parsePacket calls convertFromObj
 * with the reply content.
 */
package com.yy.anka.io.codec;

import java.lang.reflect.Type;

public interface Convertable {

    /**
     * 根据POJO数据，生成符合mobile协议包的待序列化的目标包体对象，如果返回null则代表没有包体
     */
    public Object convertToObj(Type type);

    /**
     * 根据待反序列化的mobile协议包包体对象，装载入POJO java bean
     */
    public void convertFromObj(Object obj);


}
