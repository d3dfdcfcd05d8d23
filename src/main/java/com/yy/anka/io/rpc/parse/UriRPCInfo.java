/*
 * Adds service and function names to the uri of YypRPCInfo, with equality and hashing built mainly
 * on those two names.
 */
package com.yy.anka.io.rpc.parse;

import java.util.Objects;

public class UriRPCInfo extends YypRPCInfo{
    protected String serviceName;
    protected String functionName;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UriRPCInfo that = (UriRPCInfo) o;
        // Differing superclass state breaks equality only when both uri values are non-zero. A
        // zero uri on either side acts as a wildcard, and equality then rests on the two names
        // alone.
        if (!super.equals(o) && this.uri != 0 && that.uri != 0)
            return false;
        return Objects.equals(serviceName, that.serviceName) &&
                Objects.equals(functionName, that.functionName);
    }

    @Override
    public int hashCode() {

        // Uses only the two names, so objects that are equal under the uri wildcard still share a
        // hash.
        return Objects.hash(serviceName, functionName);
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    @Override
    public String toString() {
        return "UriRPCInfo{" +
                "serviceName='" + serviceName + '\'' +
                ", functionName='" + functionName + '\'' +
                ", uri=" + uri +
                "} " + super.toString();
    }
}
