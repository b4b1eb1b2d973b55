// Stand-in for React Native (a host program that can't run here): an array from JavaScript.
package com.facebook.react.bridge;

public interface ReadableArray {

    int size();

    String getString(int index);
}
