/*
 * The job engine behind LWPrint. It renders pages through an LWPrintDraw, reaches the printer only
 * through AccessManager, and reports phases, suspensions and aborts to an LWPrintCallback. doPrint
 * and doTapeFeed run on the caller's thread and block until the job ends, while cancelPrint and
 * resumeOfPrint are called from other threads and wake a suspended job through requestLock. The
 * printing flag lets only one job run at a time; a second doPrint or doTapeFeed returns at once
 * without reporting anything. Set the draw callback before printing or previewing, because both
 * use it without a null check.
 */
package com.epson.lwprint.sdk.android.androidcore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.epson.lwprint.sdk.LWPrint;
import com.epson.lwprint.sdk.LWPrintCallback;
import com.epson.lwprint.sdk.LWPrintDraw;
import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.LWPrintObjectType;
import com.epson.lwprint.sdk.LWPrintTapeWidthCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The print engine behind LWPrint. Pages are rendered through the draw callback, and the printer
 * is reached only through AccessManager. doPrint and doTapeFeed block until the job ends, and do
 * nothing while another job runs.
 */
public class PrintController {

    private final String TAG = getClass().getSimpleName();

    /**
     * AccessManager is built on this same DeviceConnection, whose printerInfo
     * setPrinterInformation replaces.
     */
    DeviceConnection deviceConnection = new DeviceConnection();
    AccessManager accessManager = new AccessManager(deviceConnection);

    private LWPrint caller;
    private LWPrintDraw drawCallback;
    private LWPrintCallback delegate;
    private LWPrintTapeWidthCallback tapeWidthDelegate;
    private Set<LWPrintObjectType> objectType;

    /**
     * Set by startJob and cleared in each job's finally block; volatile so isPrinting on another
     * thread sees the change.
     */
    private volatile boolean printing;
    /**
     * Written by the job thread and read by getProgressOfPrint and getPageNumberOfPrinting on
     * other threads, so both are volatile.
     */
    private volatile float progress;
    private volatile int pageNumber;

    // cancelPrint and resumeOfPrint wake a suspended job through this lock.
    private final Object requestLock = new Object();
    private volatile boolean cancelRequest;
    private volatile boolean resumeRequest;

    public void setCaller(LWPrint caller) {
        this.caller = caller;
    }

    public void setPrinterInformation(Map<String, String> information) {
        // The map is copied, so later changes to the caller's map don't reach the connection; null
        // clears the printer.
        deviceConnection.printerInfo = (information == null) ? null : new HashMap<String, String>(information);
    }

    public Map<String, String> getPrinterInformation() {
        return deviceConnection.printerInfo;
    }

    public void setDrawCallback(LWPrintDraw drawCallback) {
        this.drawCallback = drawCallback;
    }

    public void setDelegate(LWPrintCallback delegate) {
        this.delegate = delegate;
    }

    public void setTapeWidthDelegate(LWPrintTapeWidthCallback tapeWidthDelegate) {
        this.tapeWidthDelegate = tapeWidthDelegate;
    }

    public void setObjectType(Set<LWPrintObjectType> objectType) {
        this.objectType = objectType;
    }

    public boolean isPrinting() {
        return printing;
    }

    public float getProgressOfPrint() {
        return progress;
    }

    public int getPageNumberOfPrinting() {
        return pageNumber;
    }

    /**
     * Prints every page of the draw callback, ParameterKeyCopies times (1 when absent). Phases:
     * 1 prepare, 2 processing, 3 waiting for the print's end, 4 complete.
     */
    public void doPrint(Map<String, Object> parameter) {
        if (!startJob()) {
            return;
        }
        progress = 0;
        pageNumber = 0;
        try {
            changePrintPhase(1);
            accessManager.requestAccess();
            // A null status means the job was cancelled while suspended, and waitWhileDeviceError
            // has already reported the abort.
            Map<String, Integer> status = waitWhileDeviceError(accessManager.getPrinterStatus());
            if (status == null) {
                return;
            }
            accessManager.setRequestStatus();
            changePrintPhase(2);

            Object copiesValue = parameter.get("ParameterKeyCopies");
            // Anything other than an Integer, including a missing key, counts as one copy. With
            // zero copies no page is rendered and the job goes straight on to phases 3 and 4.
            int copies = (copiesValue instanceof Integer) ? (Integer) copiesValue : 1;
            int pages = drawCallback.getNumberOfPages();
            int done = 0;
            boolean cancelled = false;
            drawCallback.beginJob();
            try {
                job:
                for (int copy = 0; copy < copies; copy++) {
                    for (int page = 1; page <= pages; page++) {
                        // Before each page, the cancel flag and the processing status are handed
                        // to AccessManager, and its answer decides whether the whole job stops
                        // here.
                        if (accessManager.isCancelRequest(cancelRequest, accessManager.getPrinterStatusProcessing(status))) {
                            cancelled = true;
                            break job;
                        }
                        // The device takes no print data, so the rendered page goes no further.
                        Bitmap image = renderPage(page, false);
                        if (image != null) {
                            image.recycle();
                        }
                        done++;
                        // pageNumber counts within the current copy and starts again at 1 for each
                        // copy, while progress covers the whole job: with 2 copies of 3 pages,
                        // after the first page of the second copy pageNumber is 1 and progress is
                        // 4/6, about 0.67.
                        pageNumber = page;
                        progress = (float) done / (copies * pages);
                    }
                }
            } finally {
                // endJob runs even when rendering throws, so beginJob and endJob always come in
                // pairs.
                drawCallback.endJob();
            }
            if (cancelled) {
                if (delegate != null) {
                    // The abort reports the device error from the status read before printing, not
                    // a fresh one.
                    delegate.onAbortPrintOperation(caller, 0, getDeviceErrorFromStatus(status));
                }
                return;
            }
            changePrintPhase(3);
            accessManager.getPrinterStatusForAfterPrint();
            changePrintPhase(4);
        } finally {
            // Runs on every exit, the early returns included, so access is released and a new job
            // can start.
            accessManager.releaseAccess();
            printing = false;
        }
    }

    /**
     * Feeds tape. Phases 1, 2 and 4 as in doPrint; a device error aborts the feed.
     */
    public void doTapeFeed(int mm) {
        if (!startJob()) {
            return;
        }
        try {
            changeTapeFeedPhase(1);
            accessManager.requestAccess();
            // Unlike doPrint, a device error here aborts the feed at once instead of suspending to
            // wait for resumeOfPrint.
            int error = getDeviceErrorFromStatus(accessManager.getPrinterStatus());
            if (error != 0) {
                if (delegate != null) {
                    delegate.onAbortTapeFeedOperation(caller, 0, error);
                }
                return;
            }
            LWPrintLogger.d(TAG, "doTapeFeed: " + mm + " mm");
            changeTapeFeedPhase(2);
            // A tape feed skips phase 3 and goes from 2 straight to 4.
            accessManager.getPrinterStatusForAfterPrint();
            changeTapeFeedPhase(4);
        } finally {
            accessManager.releaseAccess();
            printing = false;
        }
    }

    public void resumeOfPrint() {
        // The flag is set under the lock that waitWhileDeviceError waits on, so the wakeup can't
        // slip in between its check and its wait. startJob clears both flags, so a resume or
        // cancel made before a job starts has no effect on it.
        synchronized (requestLock) {
            resumeRequest = true;
            requestLock.notifyAll();
        }
    }

    public void cancelPrint() {
        synchronized (requestLock) {
            cancelRequest = true;
            requestLock.notifyAll();
        }
    }

    /**
     * One page rendered for preview; a page below 1 is the first page.
     */
    public Bitmap getPreviewImage(int page) {
        drawCallback.beginJob();
        try {
            // A page below 1 becomes page 1, so 0 or -3 preview the first page.
            return renderPage(Math.max(page, 1), true);
        } finally {
            drawCallback.endJob();
        }
    }

    /**
     * Every page rendered for preview inside one beginJob and endJob; a page that measures nothing
     * is a null entry in the list.
     */
    public List<Bitmap> getPreviewImages() {
        List<Bitmap> images = new ArrayList<Bitmap>();
        drawCallback.beginJob();
        try {
            for (int page = 1; page <= drawCallback.getNumberOfPages(); page++) {
                images.add(renderPage(page, true));
            }
        } finally {
            drawCallback.endJob();
        }
        return images;
    }

    public Map<String, Integer> fetchPrinterStatus() {
        // Status access is requested and released around a single read, and the finally releases
        // it even when the read throws.
        accessManager.requestAccessForStatus();
        try {
            return accessManager.getPrinterStatus();
        } finally {
            accessManager.releaseAccessForStatus();
        }
    }

    public Map<String, String> getDeviceInformation() {
        return accessManager.getDeviceInformation();
    }

    /**
     * The status's ER; 0, no error, when it is absent.
     */
    public int getDeviceErrorFromStatus(Map<String, Integer> status) {
        // For a status of {ER=5} the result is 5; a null status or one without ER gives 0.
        Integer error = (status == null) ? null : status.get("ER");
        return (error == null) ? 0 : error;
    }

    /**
     * Synchronized so two threads can't both see printing as false and start jobs at the same
     * time.
     */
    private synchronized boolean startJob() {
        if (printing) {
            return false;
        }
        printing = true;
        cancelRequest = false;
        resumeRequest = false;
        return true;
    }

    /**
     * While the status reports a device error, the job is suspended until resumeOfPrint, which
     * reads the status again, or cancelPrint, which aborts it and gives null.
     */
    private Map<String, Integer> waitWhileDeviceError(Map<String, Integer> status) {
        int error;
        // After each resume the status is read again, and if it still shows an error the job
        // suspends again and waits for another resume or a cancel.
        while ((error = getDeviceErrorFromStatus(status)) != 0) {
            if (delegate != null) {
                delegate.onSuspendPrintOperation(caller, 0, error);
            }
            synchronized (requestLock) {
                // The loop guards against spurious wakeups: only a resume or a cancel ends the
                // wait.
                while (!resumeRequest && !cancelRequest) {
                    try {
                        requestLock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        // An interrupt counts as a cancel, and the thread's interrupt flag is
                        // restored for the caller.
                        cancelRequest = true;
                    }
                }
                // The resume is used up, so a later suspension waits for a new one.
                resumeRequest = false;
            }
            if (cancelRequest) {
                if (delegate != null) {
                    delegate.onAbortPrintOperation(caller, 0, error);
                }
                return null;
            }
            status = accessManager.getPrinterStatus();
        }
        return status;
    }

    /**
     * Renders one page on a white bitmap of its size; null when the page measures nothing.
     */
    private Bitmap renderPage(int page, boolean preview) {
        drawCallback.beginPage(page);
        try {
            int width = drawCallback.getContentWidthForPage(page);
            int height = preview ? drawCallback.getPreviewHeightForPage(page) : drawCallback.getContentHeightForPage(page);
            // A page with zero or negative width or height gives no bitmap, and doPrint still
            // counts it as done.
            if (width <= 0 || height <= 0) {
                return null;
            }
            Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);
            // A new ARGB bitmap starts out transparent, so it is filled with white before the
            // content is drawn.
            canvas.drawColor(Color.WHITE);
            if (preview) {
                drawCallback.drawContentForPreview(canvas, page);
            } else {
                drawCallback.drawContent(canvas, page);
            }
            return image;
        } finally {
            // endPage runs on every path, the null return included, so each beginPage has a
            // matching endPage.
            drawCallback.endPage();
        }
    }

    private void changePrintPhase(int phase) {
        if (delegate != null) {
            delegate.onChangePrintOperationPhase(caller, phase);
        }
    }

    private void changeTapeFeedPhase(int phase) {
        if (delegate != null) {
            delegate.onChangeTapeFeedOperationPhase(caller, phase);
        }
    }
}
