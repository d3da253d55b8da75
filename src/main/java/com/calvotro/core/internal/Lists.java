/*
 * Creates empty ArrayList instances, the element type inferred at the call.
 */
package com.calvotro.core.internal;

import java.util.ArrayList;

public final class Lists {
    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<>();
    }
}
