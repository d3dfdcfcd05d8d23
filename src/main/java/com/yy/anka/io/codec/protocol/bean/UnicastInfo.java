/*
 * Holds a request to deliver data to a list of users and converts it to and from the wire format.
 * marshal fills defaults and writes credentials, routing fields and both user lists, then writes
 * data through a marshal chosen by protoType. unmarshal reads the same order and keeps the data as
 * a size-prefixed holder. convertToObj must run after unmarshal, because it decodes that holder
 * into the type the caller asks for.
 */
package com.yy.anka.io.codec.protocol.bean;

import com.yy.anka.io.codec.Convertable;
import com.yy.anka.io.codec.content.ContentTypeMarshalMapper;
import com.yy.anka.io.codec.protocol.ProtocolEnum;
import com.yy.anka.io.marshal.TypeBuildMarshal;
import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.marshal.IntSizeMarshal;
import com.yy.ent.commons.protopack.util.MarshallUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnicastInfo<T> implements Convertable, Marshallable {
	
    private static final Logger logger = LoggerFactory.getLogger(UnicastInfo.class);

    public String s2sName;
    public String s2sKey;
    public String secret;
    public String hashKey;
    public Map<String, String> extend;
    public String context;

	public int appId; 			//业务ID
	public List<UserInstIdType> uidInstids; //普通会话标识的用户列表
	public List<Long> uids; //普通会话标识的用户列表
	public String serviceName; 	//业务服务名
	public String functionName;	//功能标识
	public String protoType; 	//指定协议类型
	public String traceId; 		//调用链Id
	public T data;				//业务数据

	/**
	 * Decodes the held data using the marshal for protoType and the requested type; for example,
	 * UnicastInfo<Foo> decodes Foo into data and returns this, while a plain Foo.class returns the
	 * decoded data itself.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Object convertToObj(Type objType) {
		if(objType!=null&&(objType instanceof ParameterizedType)){
            ParameterizedType aType = (ParameterizedType) objType;

            Class contentClazz = (Class) aType.getActualTypeArguments()[0];
            Class wrapperClazz = (Class) aType.getRawType();
            TypeBuildMarshal typeBuildMarshal = ContentTypeMarshalMapper
                    .getMarshal(this.protoType);
            typeBuildMarshal.setType(contentClazz);
            sizeContent.popObjectAfterUnmarshal(typeBuildMarshal);
            data= (T) typeBuildMarshal.getObject();
            if (wrapperClazz == UnicastInfo.class) {
                return this;
            }
            // A generic type whose raw class is not UnicastInfo still leaves data decoded, but is
            // logged and yields null.
            logger.error("invalid wrapperClazz, wrapperClazz: {}", wrapperClazz.getName());
            return null;
        }else {
            TypeBuildMarshal typeBuildMarshal = ContentTypeMarshalMapper
                    .getMarshal(this.protoType);
            typeBuildMarshal.setType((Class) objType);
            sizeContent.popObjectAfterUnmarshal(typeBuildMarshal);
            data= (T) typeBuildMarshal.getObject();
            return data;
        }
	}

	@Override
	public void convertFromObj(Object obj) {
	}
	
	/**
	 * Gives every null reference field a value before writing: s2sName and s2sKey become
	 * "unknown", and the lists and extend become empty, so marshal writes no nulls.
	 */
	private void initDefValue(){
        if(s2sName==null )
        {
            s2sName="unknown";
        }
        if(s2sKey==null)
        {
            s2sKey="unknown";
        }
        if(secret==null)
        {
            secret="";
        }
        if(hashKey==null)
        {
            hashKey="";
        }
        if(extend==null)
        {
        	extend = new HashMap<String,String>(0);
        }
        if(context==null)
        {
            context="";
        }
        if(uidInstids==null)
        {
             uidInstids=new ArrayList<UserInstIdType>();
        }
        if(uids==null)
        {
             uids =new ArrayList<Long>();
        }
        if(serviceName==null)
        {
            serviceName="";
        }
        if(functionName==null)
        {
            functionName="";
        }
        if(protoType ==null)
        {
            // With no protocol type given, data is marshalled with the yyp protocol's marshal.
            protoType =ProtocolEnum.yyp.name();
        }
        if(traceId==null)
        {
            traceId="";
        }
    }

	@Override
	public void marshal(Pack pack) {
		initDefValue();
		pack.putVarstr(s2sName);
    	pack.putVarstr(s2sKey);
    	pack.putVarstr(secret);
    	pack.putVarstr(hashKey);
    	MarshallUtils.packMap(pack, extend, String.class, String.class);
    	pack.putVarstr(context);
        pack.putInt(appId);
        MarshallUtils.packList(pack, uidInstids, UserInstIdType.class);
        MarshallUtils.packList(pack, uids, Long.class);
        pack.putVarstr(serviceName);
        pack.putVarstr(functionName);
        pack.putVarstr(protoType);
        pack.putVarstr(traceId);
        // Unlike SChannelRsp, data is always written here, with no status check.
        TypeBuildMarshal typeBuildMarshal=ContentTypeMarshalMapper.getMarshal(protoType);
        typeBuildMarshal.setObject(data);
        pack.putMarshallable(new IntSizeMarshal(typeBuildMarshal));
	}

	@Override
	public void unmarshal(Unpack unpack) {
		s2sName = unpack.popVarstr();
    	s2sKey = unpack.popVarstr();
    	secret = unpack.popVarstr();
    	hashKey = unpack.popVarstr();
    	extend = MarshallUtils.unpackMap(unpack, String.class, String.class, false);
        context = unpack.popVarstr();
        appId = unpack.popInt();
        List<UserInstIdType> uidInstids = MarshallUtils.unpackList(unpack, UserInstIdType.class);
		List<Long> uids = MarshallUtils.unpackList(unpack, Long.class);
		// Both lists are rebuilt element by element into new ArrayLists, so the fields hold lists
		// of exactly the element types they declare.
		this.uidInstids = new ArrayList<UserInstIdType>(uidInstids.size());
		for(UserInstIdType userInstId : uidInstids){
			this.uidInstids.add(new UserInstIdType(userInstId.uid, userInstId.instId));
		}
		this.uids = new ArrayList<Long>(uids.size());
		for(Long uid : uids){
			this.uids.add(uid.longValue());
		}
        serviceName = unpack.popVarstr();
        functionName = unpack.popVarstr();
        protoType = unpack.popVarstr();
        traceId = unpack.popVarstr();
        // the payload marshal is only prepared when a data template is already set
        TypeBuildMarshal typeBuildMarshal=null;
        if(null!= data){
            typeBuildMarshal = ContentTypeMarshalMapper.getMarshal(protoType);
            typeBuildMarshal.setObject(data);
        }
        // The holder is stored rather than decoded, so the position in unpack moves past the data
        // either way.
        sizeContent =(IntSizeMarshal)unpack.popMarshallable(new IntSizeMarshal(typeBuildMarshal));

	}
	
	@Override
	public String toString() {
		return "UnicastInfo {s2sName=" + s2sName
				+", s2sKey=" + s2sKey
				+", secret=" + secret
				+ ", hashKey=" + hashKey
				+", extend=" + (extend == null ? "" : extend.toString())
				+ ", context=" + context
				+ ", appId=" + appId
				+ ", uidInstids=" + (uidInstids==null?"": uidInstids.toString())
                + ", uids=" + (uids==null?"":uids.toString()) 
                + ", serviceName=" + serviceName
                + ", functionName=" + functionName
                + ", protoType=" + protoType
                + ", traceId=" + traceId 
                + ", data=" + data
                + ", sizeContent=" + sizeContent 
                + "}";
	}
	
	/**
	 * Set only by unmarshal and read only by convertToObj, so convertToObj on an instance that was
	 * not unmarshalled has no holder to decode.
	 */
	private IntSizeMarshal sizeContent;

}
