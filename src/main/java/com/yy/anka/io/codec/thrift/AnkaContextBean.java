/*
 * Holds trace and color values as nullable Longs, tagged with sequence ids 1 and 2 so the
 * reflective marshaller can read and write them.
 */
package com.yy.anka.io.codec.thrift;

import com.yy.anka.io.rpc.annotation.AnkaField;

public class AnkaContextBean {
	
	@AnkaField(1)
	private Long trace;
	
	@AnkaField(2)
	private Long color;

	public Long getTrace() {
		return trace;
	}

	public void setTrace(Long trace) {
		this.trace = trace;
	}

	public Long getColor() {
		return color;
	}

	public void setColor(Long color) {
		this.color = color;
	}

}
