/*
 * Turns a tape width code from the printer's status into the matching PrintCoreTapeWidth.
 */
package com.epson.lwprint.sdk.core.command;

public class CommandFilter {

    /**
     * The status byte's tape width code to the width of that number; a code that names no width
     * gives Unknown.
     */
    public PrintCoreTapeWidth getTapeWidthFromLWStatusTWCode(int code) {
        // The code is matched against each constant's number: 5 gives Width5, while 13 matches
        // none and falls through to Unknown.
        for (PrintCoreTapeWidth width : PrintCoreTapeWidth.values()) {
            if (width.getIntValue() == code) {
                return width;
            }
        }
        return PrintCoreTapeWidth.Unknown;
    }
}
