/*
 * Routing info that adds max and min to YypRPCInfo's uri. Equality needs the exact same class and
 * equal max and min. The uris are compared only when both are nonzero.
 */
package com.yy.anka.io.rpc.parse;

import java.util.Objects;

public class SrvRPCInfo extends YypRPCInfo {
    protected int max;
    protected int min;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SrvRPCInfo that = (SrvRPCInfo) o;
        // As in UriRPCInfo, a uri of 0 on either side is skipped and max and min decide.
        if (!super.equals(o) && this.uri != 0 && that.uri != 0)
            return false;
        // Example: uri 0 against uri 5 with max 3 and min 1 on both sides is equal. Uri 4 against
        // uri 5 with the same max and min is unequal.
        return max == that.max && min == that.min;
    }

    /**
     * Leaves out uri, like UriRPCInfo.
     */
    @Override
    public int hashCode() {
        return Objects.hash(max, min);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    @Override
    public String toString() {
        return "SrvRPCInfo{" +
                "max=" + max +
                ", min=" + min +
                ", uri=" + uri +
                "} " + super.toString();
    }
}
