// Stand-in for React Native (a host program that can't run here): the JavaScript side's device
// event emitter, which the host registers on its ReactApplicationContext.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter {

        void emit(String eventName, Object data);
    }
}
