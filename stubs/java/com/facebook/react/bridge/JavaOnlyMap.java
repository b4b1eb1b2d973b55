// Stand-in for React Native (a host program that can't run here): a map-backed ReadableMap and
// WritableMap, what the host hands in and what Arguments.createMap gives.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {

    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public boolean hasKey(String name) {
        return values.containsKey(name);
    }

    @Override
    public ReadableType getType(String name) {
        Object value = values.get(name);
        if (value instanceof String) return ReadableType.String;
        if (value instanceof Number) return ReadableType.Number;
        if (value instanceof Boolean) return ReadableType.Boolean;
        // Plain java.util Map and List values count as Map and Array in this stub, where React
        // Native's JavaOnlyMap accepts only ReadableMap and ReadableArray.
        if (value instanceof Map || value instanceof ReadableMap) return ReadableType.Map;
        if (value instanceof List || value instanceof ReadableArray) return ReadableType.Array;
        // An unknown key, a null value and a value of any other class all give Null in this stub,
        // where React Native's JavaOnlyMap throws IllegalArgumentException for an unsupported
        // class.
        return ReadableType.Null;
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = values.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public String getString(String name) {
        return (String) values.get(name);
    }

    @Override
    public double getDouble(String name) {
        return ((Number) values.get(name)).doubleValue();
    }

    @Override
    public int getInt(String name) {
        return ((Number) values.get(name)).intValue();
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) values.get(name);
    }

    /** The host's part: puts any value that JavaScript could send, null included. */
    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
