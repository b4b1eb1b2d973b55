// Stand-in for React Native (a host program that can't run here): the kinds of value in a map
// from JavaScript.
package com.facebook.react.bridge;

public enum ReadableType {
    Null,
    Boolean,
    Number,
    String,
    Map,
    Array
}
