/*
 * The source of a print's pages: calls that bracket the whole print and each page, a page count,
 * and a stream of plist form data for each page.
 */
package com.epson.lwprint.sdk;

import java.io.InputStream;

/**
 * Supplies the pages of a print, and the plist form data of each page for LWPrintFormDraw.
 * Page numbers start at 1.
 */
public interface LWPrintDataProvider {

    void startOfPrint();

    void endOfPrint();

    void startPage();

    void endPage();

    int getNumberOfPages();

    InputStream getFormDataForPage(int page);
}
