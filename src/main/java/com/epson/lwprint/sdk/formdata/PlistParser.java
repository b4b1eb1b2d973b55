/*
 * Reads a property list from a stream into plain Java objects, giving null instead of throwing
 * when the data can't be read.
 */
package com.epson.lwprint.sdk.formdata;

import com.dd.plist.PropertyListParser;
import com.epson.lwprint.sdk.LWPrintLogger;

import java.io.IOException;
import java.io.InputStream;

public final class PlistParser {

    private PlistParser() {
    }

    /**
     * The property list in the stream as Java objects: a dict as a Map, an array as Object[].
     * Null for a null stream or data that doesn't parse. closeStream: whether to close the stream
     * when done.
     */
    public static Object parse(InputStream stream, boolean closeStream) {
        if (stream == null) {
            return null;
        }
        try {
            return PropertyListParser.parse(stream).toJavaObject();
        } catch (Exception e) {
            LWPrintLogger.d("PlistParser", "parse failed", e);
            return null;
        } finally {
            // With closeStream the stream is closed on every path, failures included; an error
            // while closing is ignored.
            if (closeStream) {
                try {
                    stream.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
