// Stand-in for React Native (a host program that can't run here): iterates a map's keys.
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {

    boolean hasNextKey();

    String nextKey();
}
