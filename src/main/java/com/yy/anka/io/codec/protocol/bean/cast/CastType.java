/*
 * Maps each delivery mode to its numeric send-type code, and maps a code back to its mode through
 * a table that is filled once when the enum class loads.
 */
package com.yy.anka.io.codec.protocol.bean.cast;

import com.yy.ent.commons.protopack.util.Uint;

import java.util.HashMap;
import java.util.Map;

public enum CastType {
    //直接发给client
    CAST(new Uint(1)),
    //单播多个用户

    MUlTIUSERS(new Uint(2)),

    //广播给子频道
    BCSUBCH(new Uint(3)),

    //广播给顶级频道
    BCTOPCH(new Uint(4)),

    //区域组播
    AREA_MULTICAST(new Uint(7)),

    //定点单播到mobsrv
    MOBSRV_DIRECTIONAL_UNICAST(new Uint(5)),

    //定点单播到entsrv
    ENTSRV_DIRECTIONAL_UNICAST(new Uint(6));

    private Uint value;

    CastType(Uint value) {
        this.value = value;
    }

    public Uint getValue() {
        return this.value;
    }

    private static final Map<Uint, CastType> map = new HashMap<Uint, CastType>();

    static {
        // Declaration order does not matter here: codes 5 and 6 are declared after 7, yet each
        // constant still gets its own entry.
        for (CastType castType : CastType.values()) {
            map.put(castType.value, castType);
        }
    }

    /**
     * Overloads Enum.valueOf(String) rather than replacing it, and returns null for a code that no
     * constant uses, for example 8.
     */
    public static CastType valueOf(Uint castType) {
        return map.get(castType);
    }

}
