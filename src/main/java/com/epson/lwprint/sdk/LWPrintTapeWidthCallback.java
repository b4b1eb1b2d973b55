package com.epson.lwprint.sdk;

/**
 * A listener for tape changes, handed to the print engine and kept there.
 */
public interface LWPrintTapeWidthCallback {
}
