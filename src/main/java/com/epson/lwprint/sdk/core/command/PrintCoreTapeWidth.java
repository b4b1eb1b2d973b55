/*
 * The tape widths as numbered constants; getIntValue gives the number CommandFilter matches status
 * codes against.
 */
package com.epson.lwprint.sdk.core.command;

/**
 * The SDK's tape width numbers: -1 unknown, 0 no tape, 1 to 12 the rows of
 * LWPrintProductInformation's printable size table.
 */
public enum PrintCoreTapeWidth {
    Unknown(-1),
    None(0),
    Width1(1),
    Width2(2),
    Width3(3),
    Width4(4),
    Width5(5),
    Width6(6),
    Width7(7),
    Width8(8),
    Width9(9),
    Width10(10),
    Width11(11),
    Width12(12);

    private final int intValue;

    PrintCoreTapeWidth(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }
}
