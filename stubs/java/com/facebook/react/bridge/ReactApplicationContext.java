// Stand-in for React Native (a host program that can't run here): the app's context, through
// which a module reaches the JavaScript-side modules that the host registered.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReactApplicationContext extends ContextWrapper {

    private final Map<Class<?>, Object> jsModules = new ConcurrentHashMap<>();

    public ReactApplicationContext(Context base) {
        super(base);
    }

    /** The host's part: registers the JavaScript side of a module. */
    public <T> void registerJSModule(Class<T> type, T module) {
        jsModules.put(type, module);
    }

    public <T> T getJSModule(Class<T> type) {
        // A type the host never registered gives null in this stub, where React Native builds the
        // module as a proxy onto the running JavaScript instance.
        return type.cast(jsModules.get(type));
    }
}
