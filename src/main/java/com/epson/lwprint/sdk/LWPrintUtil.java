/*
 * Hex formatting of byte arrays, used for log output.
 */
package com.epson.lwprint.sdk;

public final class LWPrintUtil {

    private LWPrintUtil() {
    }

    /**
     * The bytes as two hex digits each, with no separator. A null array gives "null".
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff keeps a negative byte from sign-extending: -1 prints as FF, not
            // FFFFFFFF.
            builder.append(String.format("%02X", b & 0xff));
        }
        return builder.toString();
    }
}
