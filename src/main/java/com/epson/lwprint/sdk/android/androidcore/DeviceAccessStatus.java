/*
 * The two outcomes of a device access: connected or disconnected.
 */
package com.epson.lwprint.sdk.android.androidcore;

public enum DeviceAccessStatus {
    DeviceAccessStatusConnectionSuccess,
    DeviceAccessStatusDisconnectionSuccess
}
