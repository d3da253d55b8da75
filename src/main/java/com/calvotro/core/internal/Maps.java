/*
 * Creates empty HashMap instances, key and value types inferred at the call.
 */
package com.calvotro.core.internal;

import java.util.HashMap;

public final class Maps {
    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<>();
    }
}
