// Stand-in for React Native (a host program that can't run here): makes the values handed to
// JavaScript.
package com.facebook.react.bridge;

public class Arguments {

    public static WritableMap createMap() {
        // Gives a list-free JavaOnlyMap in this stub, where React Native gives a WritableNativeMap
        // backed by native code.
        return new JavaOnlyMap();
    }
}
