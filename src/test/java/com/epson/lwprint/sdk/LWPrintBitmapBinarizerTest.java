/*
 * Checks that LWPrintBitmapBinarizer's threshold, dither and screen conversions give only black
 * and white pixels at the requested tape size, and that they use a stored lookup table when the
 * default one is turned off.
 */
package com.epson.lwprint.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LWPrintBitmapBinarizerTest {

    /**
     * An 8x8 bitmap all in one gray level, which the conversions scale up to the requested size.
     */
    private static Bitmap gray(int level) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(level, level, level));
        return bitmap;
    }

    /** The share of black pixels; fails on any pixel that is neither black nor white. */
    private static double black(Bitmap bitmap) {
        int black = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                assertTrue(Integer.toHexString(pixel), pixel == Color.BLACK || pixel == Color.WHITE);
                if (pixel == Color.BLACK) black++;
            }
        }
        // For example, 1024 black pixels out of 64x32 gives 0.5.
        return (double) black / (bitmap.getWidth() * bitmap.getHeight());
    }

    @Test
    public void thresholdDitherAndScreenGiveBlackAndWhiteAtTheTapeSize() {
        // With threshold 128, level 100 falls below it and every pixel comes out black; with
        // threshold 100 the equal level comes out white, so only levels below the threshold turn
        // black.
        Bitmap threshold = LWPrintBitmapBinarizer.convertByThreshold(gray(100), 64, 32, 128, 0);
        assertEquals(64, threshold.getWidth());
        assertEquals(32, threshold.getHeight());
        assertEquals(1.0, black(threshold), 0);
        assertEquals(0.0, black(LWPrintBitmapBinarizer.convertByThreshold(gray(100), 64, 32, 100, 0)), 0);

        // Half gray comes out about half black, and white stays white.
        assertEquals(0.5, black(LWPrintBitmapBinarizer.convertByDither(gray(128), 64, 32, 0)), 0.05);
        assertEquals(0.5, black(LWPrintBitmapBinarizer.convertByScreen(gray(128), 64, 32, 0)), 0.05);
        assertEquals(0.0, black(LWPrintBitmapBinarizer.convertByDither(gray(255), 64, 32, 0)), 0);
        assertEquals(0.0, black(LWPrintBitmapBinarizer.convertByScreen(gray(255), 64, 32, 0)), 0);
    }

    @Test
    public void aStoredTableTakesThePlaceOfTheDefaultOne() {
        // Switching off the default table makes the conversions use the table given to
        // setLookupTable; the flag is static, so the finally block restores it for the other
        // tests.
        LWPrintBitmapBinarizer.useDefaultTable = false;
        try {
            // This table makes every level black, so even white comes out black.
            LWPrintBitmapBinarizer.setLookupTable(new byte[256]);
            assertEquals(1.0, black(LWPrintBitmapBinarizer.convertByDither(gray(255), 64, 32, 0)), 0);
            assertEquals(1.0, black(LWPrintBitmapBinarizer.convertByScreen(gray(255), 64, 32, 0)), 0);
        } finally {
            LWPrintBitmapBinarizer.useDefaultTable = true;
        }
    }

    @Test
    public void aZeroTapeSizeGivesNoBitmap() {
        // A zero width or a zero height gives null instead of a bitmap.
        assertNull(LWPrintBitmapBinarizer.convertByThreshold(gray(0), 0, 32, 128, 0));
        assertNull(LWPrintBitmapBinarizer.convertByScreen(gray(0), 64, 0, 0));
    }
}
