package com.epson.lwprint.sdk;

/**
 * Print speed codes as int constants; the private constructor blocks instantiation.
 */
public class LWPrintPrintSpeed {

    public static final int PrintSpeedHigh = 0;
    public static final int PrintSpeedLow = 1;
    public static final int PrintSpeedMiddle = 2;

    private LWPrintPrintSpeed(){
    }
}
