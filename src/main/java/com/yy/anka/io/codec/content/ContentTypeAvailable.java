package com.yy.anka.io.codec.content;

import com.yy.ent.commons.protopack.util.Ushort;

/**
 * 描述:
 *      上层对象 启用对应设置是实现该接口
 */
public interface ContentTypeAvailable {


    /**
     *      默认不填写不做处理
     *
     * @return 上层对象可以在yyp 或者 protobuf 等序列化协议自定义选择协议
     */
    String getContentType();


    /**
     *      协议对象可以自己指定接口走哪种解包方式
     *
     * @param contentType
     */
    void setContentType(String contentType);

    /**
     * Interface fields are static and final, so all implementers share this one Ushort with value
     * 10.
     */
    public static final Ushort CONTENT_TYPE_INDEX = new Ushort(10);
}
