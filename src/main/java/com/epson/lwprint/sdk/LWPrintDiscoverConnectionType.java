/*
 * Maps printer-discovery connection types to integer codes; valueOf(int) searches the constants
 * linearly and returns null for an unmatched code, such as 4.
 */
package com.epson.lwprint.sdk;

public enum LWPrintDiscoverConnectionType
{
  ConnectionTypeAll(0),

  ConnectionTypeNetwork(1),

  ConnectionTypeBluetooth(2),

  ConnectionTypeBLE(8);

  private final int intValue;

  private LWPrintDiscoverConnectionType(int intValue) { this.intValue = intValue; }

  public static LWPrintDiscoverConnectionType valueOf(int id) {
    for (LWPrintDiscoverConnectionType c : values()) {
      if (c.getIntValue() == id) {
        return c;
      }
    }
    return null;
  }

  public int getIntValue() {
    return this.intValue;
  }
}
