/*
 * Serves one print job's form data and page count to LWPrint and logs every callback as a short
 * string, so tests can assert the exact order of phases, pages, suspends and aborts. The lists are
 * copy-on-write because the print may run on another thread while the test reads them. Latches let
 * a test wait for the end of the job, a suspend or the first page. Setting firstPageGate pauses
 * the job inside its first startPage so another thread can act in the meantime.
 */
package com.epson.lwprint.sdk;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Records what a print reports to its callback and what it asks of its data provider.
 */
public class Recorder implements LWPrintCallback, LWPrintDataProvider {

    /**
     * A property-list form 40 mm long with a 2 mm margin and two size-6 texts at X 2 and X 24,
     * which puts one text in each half of the preview.
     */
    public static final String FORM = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
            + "<key>Length</key><real>40</real><key>Margin</key><real>2</real><key>Objects</key><array>"
            + "<dict><key>Text</key><string>AB</string><key>X</key><real>2</real><key>Y</key><real>2</real><key>Size</key><real>6</real></dict>"
            + "<dict><key>Text</key><string>CD</string><key>X</key><real>24</real><key>Y</key><real>2</real><key>Size</key><real>6</real></dict>"
            + "</array></dict></plist>";

    public final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Holds one sample per phase change, in the same order as the phase events.
     */
    public final List<Float> progress = new CopyOnWriteArrayList<>();
    /**
     * Counted down by either phase 4 or an abort; a single count, so whichever ends the job
     * releases a waiter.
     */
    public final CountDownLatch ended = new CountDownLatch(1);
    /**
     * Released by the first suspend callback.
     */
    public final CountDownLatch suspended = new CountDownLatch(1);
    public String form = FORM;
    /**
     * Two pages by default, so a form print gives two page events.
     */
    public int pages = 2;
    /** When set, the first startPage waits here, so that another thread can act during the print. */
    public CountDownLatch firstPageGate;
    public final CountDownLatch firstPageReached = new CountDownLatch(1);

    /**
     * Waits at most 20 seconds and then fails with the events so far, so a hung print shows where
     * it stopped.
     */
    public void await(CountDownLatch latch) throws InterruptedException {
        if (!latch.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("timed out; events so far: " + events);
        }
    }

    @Override
    public void onChangePrintOperationPhase(LWPrint lwprint, int phase) {
        events.add("phase " + phase);
        // Reads the progress at the moment of the phase change, which pairs each progress entry
        // with a phase event.
        progress.add(lwprint.getProgressOfPrint());
        if (phase == 4) ended.countDown();
    }

    @Override
    public void onSuspendPrintOperation(LWPrint lwprint, int causeCommunicationErrors, int causeDeviceErrors) {
        // Only the device error cause is logged, for example "suspend 6".
        events.add("suspend " + causeDeviceErrors);
        suspended.countDown();
    }

    @Override
    public void onAbortPrintOperation(LWPrint lwprint, int causeCommunicationErrors, int causeDeviceErrors) {
        events.add("abort");
        ended.countDown();
    }

    @Override
    public void onChangeTapeFeedOperationPhase(LWPrint lwprint, int phase) {
        events.add("feed " + phase);
    }

    @Override
    public void onAbortTapeFeedOperation(LWPrint lwprint, int causeCommunicationErrors, int causeDeviceErrors) {
        events.add("feed abort");
    }

    @Override
    public void startOfPrint() {
        events.add("start");
    }

    @Override
    public void endOfPrint() {
        events.add("end");
    }

    @Override
    public void startPage() {
        events.add("page");
        firstPageReached.countDown();
        // Only the first startPage with a gate set waits; clearing the gate afterwards lets later
        // pages run straight through.
        if (firstPageGate != null) {
            try {
                await(firstPageGate);
            } catch (InterruptedException e) {
                // An interrupt becomes an assertion failure on the print thread.
                throw new AssertionError(e);
            }
            firstPageGate = null;
        }
    }

    @Override
    public void endPage() {
    }

    @Override
    public int getNumberOfPages() {
        return pages;
    }

    @Override
    public InputStream getFormDataForPage(int page) {
        // Returns a fresh stream on each call, so each page reads the whole form from the start,
        // and a form set before a print applies to every page.
        return new ByteArrayInputStream(form.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Counts exact matches only, so "phase 4" is not counted under "phase".
     */
    public int count(String event) {
        int n = 0;
        for (String e : events) if (e.equals(event)) n++;
        return n;
    }
}
