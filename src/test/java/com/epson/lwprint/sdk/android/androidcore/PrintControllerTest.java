/*
 * Runs PrintController directly, with a Recorder as delegate and two blank 8×8 bitmaps to draw.
 * Its AccessManager reports a device error on the first status read only. That single error shows
 * how the controller reacts to a device error before it prints or feeds: a print suspends and
 * waits for a resume or a cancel, while a tape feed aborts. Prints run on their own thread because
 * doPrint blocks while suspended.
 */
package com.epson.lwprint.sdk.android.androidcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;

import com.epson.lwprint.sdk.LWPrint;
import com.epson.lwprint.sdk.LWPrintDotbydotDraw2;
import com.epson.lwprint.sdk.Recorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PrintControllerTest {

    private final Recorder recorder = new Recorder();
    private PrintController controller;

    @Before
    public void setUp() {
        controller = new PrintController();
        controller.setCaller(new LWPrint(RuntimeEnvironment.getApplication()));
        controller.setDelegate(recorder);
        controller.setDrawCallback(new LWPrintDotbydotDraw2(recorder, new ArrayList<>(Arrays.asList(
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))), 0));
        // The printer reports device error 6 at its first status read only.
        controller.accessManager = new AccessManager(controller.deviceConnection) {
            private int reads;

            @Override
            public Map<String, Integer> getPrinterStatus() {
                // Every read after the first returns the real status unchanged, so a resume or a
                // second feed finds no error.
                Map<String, Integer> status = super.getPrinterStatus();
                // The post-increment makes this true only on the first call, while still counting
                // every read.
                if (reads++ == 0) status.put("ER", 6);
                return status;
            }
        };
    }

    private Thread print() {
        // Started on its own thread because doPrint does not return while suspended; the print
        // gets an empty parameter map.
        Thread thread = new Thread(() -> controller.doPrint(new HashMap<>()));
        thread.start();
        return thread;
    }

    @Test
    public void aDeviceErrorSuspendsThePrintUntilItIsResumed() throws Exception {
        Thread thread = print();
        recorder.await(recorder.suspended);
        // The suspend comes after phase 1 and before any page.
        assertEquals(0, recorder.count("page"));

        // Resuming continues from phase 2, and the next status read is clean.
        controller.resumeOfPrint();
        recorder.await(recorder.ended);
        thread.join(20000);
        assertEquals(Arrays.asList("phase 1", "suspend 6", "phase 2", "start", "page", "page", "end", "phase 3", "phase 4"),
                recorder.events);
    }

    @Test
    public void cancelWhileSuspendedAbortsAndEndsTheJob() throws Exception {
        Thread thread = print();
        recorder.await(recorder.suspended);

        // Cancelling while suspended gives abort without phase 2, and the controller stops
        // printing once the thread has finished.
        controller.cancelPrint();
        thread.join(20000);
        assertEquals(Arrays.asList("phase 1", "suspend 6", "abort"), recorder.events);
        assertFalse(controller.isPrinting());
    }

    @Test
    public void aDeviceErrorAbortsATapeFeed() {
        // The first feed hits the error: phase 1, then abort.
        controller.doTapeFeed(10);
        assertEquals(Arrays.asList("feed 1", "feed abort"), recorder.events);

        recorder.events.clear();
        // The second feed reads a clean status and runs through feed phases 1, 2 and 4.
        controller.doTapeFeed(10);
        assertEquals(Arrays.asList("feed 1", "feed 2", "feed 4"), recorder.events);
    }
}
