/*
 * Holds a single int URI; sid and cid are not stored but computed from it by YYPUriParserUtil on
 * each call. Equality and hash use the uri alone, so two infos with the same uri act as the same
 * map key.
 */
package com.yy.anka.io.rpc.parse;

import java.util.Objects;

public class YypRPCInfo implements RPCInfo {
    protected int uri;

    public int getUri() {
        return uri;
    }

    public void setUri(int uri) {
        this.uri = uri;
    }

    public int getSid() {
        return YYPUriParserUtil.parseSid(uri);
    }

    public int getCid() {
        return YYPUriParserUtil.parseCid(uri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        YypRPCInfo that = (YypRPCInfo) o;
        return Objects.equals(uri, that.uri);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("YypRPCInfo{");
        sb.append("uri=").append(uri);
        sb.append(", sid=").append(getSid());
        sb.append(", cid=").append(getCid());
        sb.append('}');
        return sb.toString();
    }
}
