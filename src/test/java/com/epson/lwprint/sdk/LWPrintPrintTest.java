/*
 * Drives LWPrint's print and preview entry points under Robolectric, with a Recorder acting as
 * both the callback and the data provider. The tests check the order of callback events, the page
 * count for each copy, the final progress and the form preview's size and content. setUp gives
 * each test a fresh LWPrint wired to a fresh Recorder. The shared parameter map starts empty, so a
 * test sees behaviour with no parameters unless it adds a key such as the copy count. The cancel
 * test runs a print on a second thread and pauses it inside the first page, so that cancelPrint
 * lands in the middle of a job.
 */
package com.epson.lwprint.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class LWPrintPrintTest {

    private LWPrint lwprint;
    private Recorder recorder;
    /**
     * Shared by every call within one test: a key put in once, such as the copies, stays for each
     * later print in that test.
     */
    private final Map<String, Object> parameter = new HashMap<>();

    @Before
    public void setUp() {
        lwprint = new LWPrint(RuntimeEnvironment.getApplication());
        recorder = new Recorder();
        lwprint.setCallback(recorder);
    }

    /**
     * Filled with black so that every pixel counts as dark under darkPixels' red-below-128 rule.
     */
    private static Bitmap bitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    /**
     * Counts the pixels whose red channel is below 128, over the full height, in columns from
     * fromX up to but not including toX. For example, 0 to width/2 covers the left half only. Only
     * red is read, so black or pure blue counts and pure red does not.
     */
    private static int darkPixels(Bitmap bitmap, int fromX, int toX) {
        int dark = 0;
        for (int x = fromX; x < toX; x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.red(bitmap.getPixel(x, y)) < 128) dark++;
            }
        }
        return dark;
    }

    @Test
    public void formLabelsPrintEveryPageThroughThePhases() {
        // The two-argument doPrint prints the Recorder's form once for each page the provider
        // reports, which is two by default.
        lwprint.doPrint(recorder, parameter);

        // Phases 1 and 2 come before the provider's start, page and end calls, and phases 3 and 4
        // come after them, with one page event per provider page.
        assertEquals(Arrays.asList("phase 1", "phase 2", "start", "page", "page", "end", "phase 3", "phase 4"), recorder.events);
        // Progress is sampled at every phase change, so the last sample is the one taken at phase
        // 4 and must show completion.
        assertEquals(1f, recorder.progress.get(recorder.progress.size() - 1), 0f);
    }

    @Test
    public void formPreviewIsTheFormLengthByThePrintableHeightWithItsTexts() {
        Bitmap image = lwprint.getLabelImage(recorder, parameter);

        // 40 mm at the default 360 dpi, by tape width 5's printable height at 360 dpi.
        assertEquals((int) (40 / 25.4f * 360), image.getWidth());
        assertEquals((int) LWPrintProductInformation.getPrintableSize(5, 360, 1000), image.getHeight());
        // The form's two texts sit at X 2 mm and X 24 mm of a 40 mm length, so one of them should
        // land in each half of the image.
        assertTrue(darkPixels(image, 0, image.getWidth() / 2) > 0);
        assertTrue(darkPixels(image, image.getWidth() / 2, image.getWidth()) > 0);
        // The result has one image per provider page, so two for the default page count.
        assertEquals(2, lwprint.getLabelImages(recorder, parameter).size());
    }

    @Test
    public void aFormThatDoesNotParseGivesNoPreview() {
        // The text is not a property list, so parsing fails and the preview comes back as null
        // rather than as an exception.
        recorder.form = "not a property list";
        assertNull(lwprint.getLabelImage(recorder, parameter));
    }

    @Test
    public void bitmapsAndEncodedImagesPrintEachPageForEachCopy() {
        // Two copies of two images: each page prints once per copy, giving four page events.
        parameter.put("ParameterKeyCopies", 2);
        ArrayList<Bitmap> images = new ArrayList<>(Arrays.asList(bitmap(20, 10), bitmap(30, 10)));

        lwprint.doPrintImage(recorder, parameter, images, 0);
        assertEquals(4, recorder.count("page"));
        // phases() keeps only the phase events, so this checks the order of the four phases apart
        // from the page events.
        assertEquals(Arrays.asList("phase 1", "phase 2", "phase 3", "phase 4"), phases());
        assertEquals(1f, recorder.progress.get(recorder.progress.size() - 1), 0f);

        // Events are cleared between prints so that each count covers one job; the copies key
        // stays set, so the next print still gives four pages.
        recorder.events.clear();
        lwprint.doPrint(recorder, parameter, images, 1);
        assertEquals(4, recorder.count("page"));
        assertEquals(1, recorder.count("phase 4"));

        recorder.events.clear();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap(20, 10).compress(Bitmap.CompressFormat.PNG, 100, png);
        // One encoded PNG times two copies gives two pages.
        lwprint.doPrintLabelImage(recorder, parameter, new ArrayList<>(Arrays.asList(png.toByteArray())), 0);
        assertEquals(2, recorder.count("page"));
        assertEquals(1, recorder.count("phase 4"));
    }

    @Test
    public void cancelFromAnotherThreadAbortsThePrint() throws Exception {
        // Makes the print thread stop inside its first startPage until the test opens the gate.
        recorder.firstPageGate = new CountDownLatch(1);
        Thread print = new Thread(() -> lwprint.doPrintImage(recorder, parameter,
                new ArrayList<>(Arrays.asList(bitmap(20, 10), bitmap(20, 10), bitmap(20, 10))), 0));
        print.start();
        // Waits until the print is inside page one, so the cancel below arrives in the middle of
        // the job.
        recorder.await(recorder.firstPageReached);

        // The cancel is issued while the print thread is blocked on the gate, and the gate is then
        // opened so the thread can see it. Of the three images, only the first page is printed.
        lwprint.cancelPrint();
        recorder.firstPageGate.countDown();
        print.join(20000);

        assertEquals(1, recorder.count("page"));
        assertEquals(1, recorder.count("abort"));
        // An aborted job reports abort instead of reaching phase 4.
        assertEquals(0, recorder.count("phase 4"));
        // Access is released: the next print runs.
        recorder.events.clear();
        lwprint.doPrint(recorder, parameter);
        assertEquals(1, recorder.count("phase 4"));
    }

    /**
     * Filters the recorded events down to the phase events, keeping their order.
     */
    private List<String> phases() {
        List<String> phases = new ArrayList<>();
        for (String e : recorder.events) if (e.startsWith("phase")) phases.add(e);
        return phases;
    }
}
