/*
 * Feeds AccessManager.parseStatusFromLwStatus a raw reply in which each byte holds its own index,
 * and checks for each statusLength how many keys come out and which bytes a key reads. The index
 * pattern makes a decoded value name its source: a key equal to 11 came from byte 11, and a
 * two-byte key equal to (12 << 8) + 13 came from bytes 12 and 13, high byte first. statusLength is
 * set on the field before parsing because it selects the layout.
 */
package com.epson.lwprint.sdk.android.androidcore;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccessManagerTest {

    private static Map<String, Integer> parse(int statusLength, int tapeWidthCode) {
        // A fresh manager for each parse, so a statusLength from an earlier call cannot carry
        // over.
        AccessManager manager = new AccessManager(new DeviceConnection());
        manager.statusLength = statusLength;
        // Each byte holds its own index, so each key shows which byte it was read from.
        byte[] raw = new byte[78];
        for (int i = 0; i < raw.length; i++) raw[i] = (byte) i;
        // Byte 3 is replaced with the tape width code under test, which is where
        // StatusKeyTapeWidth is read from.
        raw[3] = (byte) tapeWidthCode;
        // The top bit of byte 25 is set so the four-byte RB read over bytes 25 to 28 must keep it
        // at the top, which makes the resulting int negative.
        raw[25] = (byte) 0x80;
        return manager.parseStatusFromLwStatus(raw);
    }

    @Test
    public void eachStatusLengthDecodesItsOwnLayout() {
        Map<String, Integer> first = parse(8, 6);
        assertEquals(8, first.size());
        // In the 8-byte layout, ER and ER2 both read byte 2.
        assertEquals(2, (int) first.get("ER"));
        assertEquals(2, (int) first.get("ER2"));
        assertEquals(6, (int) first.get("StatusKeyTapeWidth"));

        Map<String, Integer> twelve = parse(12, 6);
        assertEquals(12, twelve.size());
        assertEquals(11, (int) twelve.get("EJ"));

        Map<String, Integer> twenty = parse(20, 6);
        assertEquals(17, twenty.size());
        assertEquals((12 << 8) + 13, (int) twenty.get("PP"));
        assertEquals(14, (int) twenty.get("ER2"));

        Map<String, Integer> notice = parse(24, 6);
        assertEquals(21, notice.size());
        assertEquals(23, (int) notice.get("T8T"));

        Map<String, Integer> macron = parse(78, 6);
        assertEquals(53, macron.size());
        assertEquals((0x80 << 24) + (26 << 16) + (27 << 8) + 28, (int) macron.get("RB"));
        assertEquals((59 << 8) + 60, (int) macron.get("BTK"));
        assertEquals(77, (int) macron.get("BSN_12"));

        // An unknown length such as 30 yields only four keys, with ER 0.
        assertEquals(4, parse(30, 6).size());
        assertEquals(0, (int) parse(30, 6).get("ER"));
    }

    @Test
    public void aTapeWidthCodeThatNamesNoWidthIsUnknown() {
        // Code 0 gives 0, 12 gives 12, and 13 gives -1.
        assertEquals(0, (int) parse(8, 0).get("StatusKeyTapeWidth"));
        assertEquals(12, (int) parse(8, 12).get("StatusKeyTapeWidth"));
        assertEquals(-1, (int) parse(8, 13).get("StatusKeyTapeWidth"));
    }
}
