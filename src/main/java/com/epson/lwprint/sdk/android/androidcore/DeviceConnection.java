/*
 * The printer a PrintController talks to, held as its map of printer details.
 */
package com.epson.lwprint.sdk.android.androidcore;

import java.util.Map;

/**
 * The printer that the SDK talks to.
 */
public class DeviceConnection {

    Map<String, String> printerInfo;
}
