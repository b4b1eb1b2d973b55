/*
 * Gray-level tables for LWPrintBitmapBinarizer, each one a fresh 256-entry identity table whatever
 * model or speed is asked for.
 */
package com.epson.lwprint.sdk;

/**
 * Gray-level tables for LWPrintBitmapBinarizer: entry i is the level that input level i becomes.
 * No per-model data is known, so every table is the identity.
 */
public final class LWPrintLookUpTable {

    private LWPrintLookUpTable() {
    }

    public static byte[] getLut(int modelNumber, boolean isLowSpeed) {
        byte[] table = new byte[256];
        for (int i = 0; i < table.length; i++) {
            table[i] = (byte) i;
        }
        return table;
    }

    /**
     * Tape kind and width are not used, so the result is the same as getLut for that model and
     * speed.
     */
    public static byte[] getLutWithParameters(int modelNumber, boolean isLowSpeed, int tapeKind, int tapeWidth) {
        return getLut(modelNumber, isLowSpeed);
    }
}
