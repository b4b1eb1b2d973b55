// Stand-in for React Native (a host program that can't run here): the JavaScript promise that a
// module settles.
package com.facebook.react.bridge;

public interface Promise {

    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);
}
