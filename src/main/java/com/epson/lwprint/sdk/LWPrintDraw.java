/*
 * The page source PrintController renders from, for printing and for preview, each time inside
 * beginJob and endJob and each page inside beginPage and endPage.
 */
package com.epson.lwprint.sdk;

import android.graphics.Canvas;

/**
 * What PrintController calls to print or preview a job. Page numbers start at 1.
 */
public abstract class LWPrintDraw {

    public abstract void beginJob();

    public abstract void endJob();

    public abstract void beginPage(int pageNumber);

    public abstract void endPage();

    public abstract int getNumberOfPages();

    public abstract int getContentWidthForPage(int pageNumber);

    public abstract int getContentHeightForPage(int pageNumber);

    public abstract int getContentMarginForPage(int pageNumber);

    public abstract void drawContent(Canvas canvas, int pageNumber);

    /**
     * A preview uses the printed height and drawing unless a subclass overrides these two methods.
     */
    public int getPreviewHeightForPage(int pageNumber) {
        return getContentHeightForPage(pageNumber);
    }

    public void drawContentForPreview(Canvas canvas, int pageNumber) {
        drawContent(canvas, pageNumber);
    }
}
