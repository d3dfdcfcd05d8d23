/*
 * Thrift routing info keyed only by method name. equals and hashCode both use just that name
 * through null-tolerant Objects helpers, so two infos with null names are equal.
 */
package com.yy.anka.io.rpc.parse;

import java.util.Objects;

public class ThriftRPCInfo implements RPCInfo {
    protected String methodName;

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass test keeps a subclass instance from ever equaling this class.
        if (o == null || getClass() != o.getClass()) return false;
        ThriftRPCInfo that = (ThriftRPCInfo) o;
        return Objects.equals(methodName, that.methodName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(methodName);
    }

    @Override
    public String toString() {
        return "ThriftRPCInfo{" +
                "methodName='" + methodName + '\'' +
                '}';
    }
}
