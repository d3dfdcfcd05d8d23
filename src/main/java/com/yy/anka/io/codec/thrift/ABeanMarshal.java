/*
 * Bridges annotated beans and MarshalCore by reflection. It collects the fields of the object's
 * class and its parents, keeps those tagged with AnkaField or ThriftField, and uses the annotation
 * value as the field sequence id. Marshalling writes each tagged field's value in field-list order
 * and then the stop marker. Unmarshalling builds a sequence-id-to-field map and hands it, with the
 * target and an optional context, to MarshalCore to fill.
 */
package com.yy.anka.io.codec.thrift;

import com.google.common.collect.Lists;
import com.yy.anka.io.codec.ClassInfoUtil;
import com.yy.anka.io.rpc.annotation.AnkaField;
import com.yy.ent.commons.protopack.anka.annotation.ThriftField;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;

public class ABeanMarshal {

	public static void marshal(MarshalCore core, Object reqContent) throws IllegalAccessException, TException {
		List<Field> fields = Lists.newArrayList();
		ClassInfoUtil.getFieldWithParent(fields, reqContent.getClass());
		ThriftField thriftField = null;
		for (Field field : fields) {
			AnkaField ankaField = field.getAnnotation(AnkaField.class);
			if (ankaField == null) {
				thriftField = field.getAnnotation(ThriftField.class);
			}
			if(ankaField!=null||thriftField!=null){
				// Required so that private fields can be read reflectively.
				field.setAccessible(true);
				//所有的加了注解的字段，必须都实现序列化
				short seqid = 0;
				// AnkaField wins when a field carries both annotations.
				if(ankaField!=null){
					seqid = ankaField.value();
				}else if(thriftField!=null){
					seqid = thriftField.value();
				}
				Object fieldValue = field.get(reqContent);
				core.marshalField(seqid, field, fieldValue);
			}
		}
		// The stop marker closes the struct, so it is written even when no field is tagged.
		core.writeFieldStop();
	}

	public static void unMarshal(MarshalCore core, Object res) throws IllegalAccessException, TException, InstantiationException {
		unMarshal(core, res, null);
	}

	public static void unMarshal(MarshalCore core, Object res, AnkaContextBean context) throws IllegalAccessException, TException, InstantiationException {
		Map<Short, Field> seq2Field = new HashMap<Short, Field>();
		// With a null target the map stays empty, but MarshalCore is still called.
		if (res != null) {
			List<Field> fields = Lists.newArrayList();
			ClassInfoUtil.getFieldWithParent(fields, res.getClass());
			ThriftField thriftField = null;
			for (Field field : fields) {
				AnkaField ankaField = field.getAnnotation(AnkaField.class);
				if (ankaField == null) {
					thriftField = field.getAnnotation(ThriftField.class);
				}
				if(ankaField!=null||thriftField!=null){
					field.setAccessible(true);
					short seqid = 0;
					if(ankaField!=null){
						seqid = ankaField.value();
					}else if(thriftField!=null){
						seqid = thriftField.value();
					}
					// A repeated sequence id keeps the later field and replaces the earlier entry.
					seq2Field.put(seqid,field);
				}
			}
		}
		core.unMarshalRes(res, seq2Field, context);
	}


}
