package com.epson.lwprint.sdk;

/**
 * Kinds of form object, handed to the print engine and kept there.
 */
public enum LWPrintObjectType {
}
