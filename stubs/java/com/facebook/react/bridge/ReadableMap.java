// Stand-in for React Native (a host program that can't run here): a map from JavaScript.
package com.facebook.react.bridge;

public interface ReadableMap {

    boolean hasKey(String name);

    ReadableType getType(String name);

    ReadableMapKeySetIterator keySetIterator();

    String getString(String name);

    double getDouble(String name);

    int getInt(String name);

    boolean getBoolean(String name);
}
