/*
 * Static helper that hands out a fresh, empty HashMap typed to the caller's key and value.
 */
package com.nordanix.plugins.gluanalytics.util;

import java.util.HashMap;
import java.util.Map;

public class CollectionUtil {

    private CollectionUtil() {
    }

    public static <K, V> Map<K, V> createMap() {
        return new HashMap<>();
    }
}
