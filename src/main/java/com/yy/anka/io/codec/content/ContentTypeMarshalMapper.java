/*
 * Picks a TypeBuildMarshal by content-type name. Builders are registered under ProtocolEnum names,
 * and the yyp marshaller is the fallback for anything unmatched. Every getMarshal call asks a
 * builder for a new marshaller instance, and set lets callers add or replace builders at runtime.
 */
package com.yy.anka.io.codec.content;

import com.yy.anka.io.codec.protocol.ProtocolEnum;
import com.yy.anka.io.marshal.ProtobufMarshal;
import com.yy.anka.io.marshal.TypeBuildMarshal;
import com.yy.anka.io.marshal.YypTypeBuildMarshal;

import java.util.HashMap;
import java.util.Map;

/***
 *
 * 描述：
 *      内容序列化工具， 后续如果有多个序列化协议则需要在这里声明
 *
 * 序列化枚举如下：
 *
 *   1.yyp
 *   2.protobuf
 *
 *
 */
public class ContentTypeMarshalMapper {

    private static final Map<String, TypeMarshalBuilder> map = new HashMap<>();

    /**
     * Builds the same type as YYP_BUILDER, so a missing or unknown content type behaves exactly
     * like "yyp".
     */
    private static final TypeMarshalBuilder DEFAULT_BUILDER = new TypeMarshalBuilder() {
        public TypeBuildMarshal build() {
            return new YypTypeBuildMarshal();
        }
    };

    private static final TypeMarshalBuilder YYP_BUILDER = new TypeMarshalBuilder() {
        public TypeBuildMarshal build() {
            return new YypTypeBuildMarshal();
        }
    };

    /**
     * 按协议名称注册序列化构造器
     */
    static {
        map.put(ProtocolEnum.yyp.name(),  YYP_BUILDER);
        map.put(ProtocolEnum.protobuf.name(), new TypeMarshalBuilder(){
            public TypeBuildMarshal build() {
                return new ProtobufMarshal();
            }
        });
    }

    /**
     * 描述：按contentType获取序列化实现，未指定或未注册时返回默认实现
     *
     * @param contentType
     * @return
     */
    public static TypeBuildMarshal getMarshal(String contentType) {
        // Null, empty and whitespace-only names all get the default.
        if (contentType == null || "".equals(contentType.trim())) {
            return DEFAULT_BUILDER.build();
        }

        //1.查MAP
        TypeMarshalBuilder builder = map.get(contentType);
        if(builder != null){
            return builder.build();
        }else {
            //2.无结果，返回默认配置
            return DEFAULT_BUILDER.build();
        }
    }

    /**
     * Replaces any existing builder under the same name, including the built-in yyp and protobuf
     * entries; the change applies to all later getMarshal calls.
     */
    public static void set(String protocol, TypeMarshalBuilder builder){
        map.put(protocol, builder);
    }


    public interface TypeMarshalBuilder {
        public TypeBuildMarshal build();
    }
}
