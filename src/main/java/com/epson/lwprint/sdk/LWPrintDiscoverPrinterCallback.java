/*
 * The listener for printer discovery, told about each printer as it is found or lost, with that
 * printer's details given as a string map.
 */
package com.epson.lwprint.sdk;

import java.util.Map;

/**
 * Receives the printers that LWPrintDiscoverPrinter finds and loses, keyed by its PRINTER_INFO_* names.
 */
public interface LWPrintDiscoverPrinterCallback {

    void onFindPrinter(LWPrintDiscoverPrinter discoverPrinter, Map<String, String> printerInfo);

    void onRemovePrinter(LWPrintDiscoverPrinter discoverPrinter, Map<String, String> printerInfo);
}
