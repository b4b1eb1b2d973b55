// Stand-in for React Native (a host program that can't run here): a module that JavaScript reaches
// by its name.
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();
}
