// Stand-in for React Native (a host program that can't run here): a native view's manager.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
