/*
 * Checks how LWPrint turns status maps into tape width, tape kind, colours, options and switches.
 * It also checks the model details LWPrint reports from the printer information, the static
 * printable-size table, and the Bluetooth pairing state of a printer entry. Status maps are built
 * by hand with status(), so each decode is tested apart from any device. Only the first test reads
 * a status through the connection, and under Robolectric that read yields ST, ER and PP all equal
 * to zero.
 */
package com.epson.lwprint.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LWPrintStatusTest {

    /**
     * Tests pick models by index, so this list must have at least two entries.
     */
    private static final String[] MODELS = new LWPrintProductInformation().getBonjourSupportModels();

    private LWPrint lwprint;

    @Before
    public void setUp() {
        lwprint = new LWPrint(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a map from alternating key and value arguments. An odd count throws on the last key,
     * and a value that is not an Integer throws on its cast.
     */
    private static Map<String, Integer> status(Object... keysAndValues) {
        Map<String, Integer> status = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) status.put((String) keysAndValues[i], (Integer) keysAndValues[i + 1]);
        return status;
    }

    /**
     * The colour decoders return maps with these four keys, so expected colours are built the same
     * way and compared with equals.
     */
    private static Map<String, Integer> rgba(int r, int g, int b, int a) {
        return status("Red", r, "Green", g, "Blue", b, "Alpha", a);
    }

    @Test
    public void fetchPrinterStatusReadsTheDeviceAndItsErrorDecodes() {
        Map<String, Integer> status = lwprint.fetchPrinterStatus();
        assertEquals(status("ST", 0, "ER", 0, "PP", 0), status);
        assertEquals(0, lwprint.getDeviceErrorFromStatus(status));
        // ER passes straight through: a status with ER 3 gives device error 3.
        assertEquals(3, lwprint.getDeviceErrorFromStatus(status("ER", 3)));
    }

    @Test
    public void tapeWidthKeepsMinusOneToTwelveAndGivesZeroOtherwise() {
        // A missing key gives 0, as does 13, one past the range; -1 and 12 are the ends of the
        // range and are kept.
        assertEquals(0, lwprint.getTapeWidthFromStatus(status()));
        assertEquals(-1, lwprint.getTapeWidthFromStatus(status("StatusKeyTapeWidth", -1)));
        assertEquals(12, lwprint.getTapeWidthFromStatus(status("StatusKeyTapeWidth", 12)));
        assertEquals(0, lwprint.getTapeWidthFromStatus(status("StatusKeyTapeWidth", 13)));
    }

    @Test
    public void tapeKindComesFromTheMiniRollOrTheBigRoll() {
        // TR 255 decodes as -1 and other TR values pass through. With BR set, the kind comes from
        // BTK instead: BTK 1 becomes 0xc9, other values pass through, and a missing BTK gives 0.
        assertEquals(-1, lwprint.getTapeKindFromStatus(status("TR", 255)));
        assertEquals(7, lwprint.getTapeKindFromStatus(status("TR", 7)));
        assertEquals(0xc9, lwprint.getTapeKindFromStatus(status("BR", 1, "BTK", 1)));
        assertEquals(5, lwprint.getTapeKindFromStatus(status("BR", 1, "BTK", 5)));
        assertEquals(0, lwprint.getTapeKindFromStatus(status("BR", 1)));
    }

    @Test
    public void tapeAndRibbonColoursFollowTheirTables() {
        // On the big roll, the tape colour is BTR unpacked from its high byte down as red, green,
        // blue and alpha, so 0xFF000080 gives red 0xff and alpha 0x80.
        assertEquals(rgba(0xff, 0, 0, 0x80), lwprint.getTapeColorFromStatus(status("BR", 1, "BTR", 0xFF000080)));
        assertEquals(rgba(0xff, 0xff, 0, 0xff), lwprint.getTapeColorFromStatus(status("T8S", 0x08)));
        // Otherwise colours come from a T8S table, and StatusKeyTapeWidth can change the entry
        // that the same code selects.
        assertEquals(rgba(0xff, 0x48, 0x48, 0xff), lwprint.getTapeColorFromStatus(status("T8S", 0x34, "StatusKeyTapeWidth", 1)));
        assertEquals(rgba(0xff, 0xff, 0xff, 0xff), lwprint.getTapeColorFromStatus(status("T8S", 0x17)));

        // The ribbon colour for T8S 0x80 depends on the width: it is (0xff, 0x48, 0x48) with no
        // width given, but black with width 1.
        assertEquals(rgba(0xff, 0x48, 0x48, 0xff), lwprint.getRibbonColorFromStatus(status("T8S", 0x80)));
        assertEquals(rgba(0, 0, 0, 0xff), lwprint.getRibbonColorFromStatus(status("T8S", 0x80, "StatusKeyTapeWidth", 1)));
        assertEquals(rgba(0, 0, 0, 0xff), lwprint.getRibbonColorFromStatus(status("T8S", 0x60)));
    }

    @Test
    public void tapeOptionsSwitchesAndBigRollLengthsDecode() {
        // Mini-roll options come from bits of T8O. With 0x40, 0x20 and 0x08 set, full cut is on,
        // half cut is off, density is 3 and print speed is 2.
        Map<String, Integer> mini = lwprint.getTapeOptionFromStatus(status("T8O", 0x40 | 0x20 | 0x08));
        assertEquals(status("TapeOptionKeyFullCut", 1, "TapeOptionKeyHalfCut", 0, "TapeOptionKeyDensity", 3,
                "TapeOptionKeyMirror", 0, "TapeOptionKeyWinder", 0, "TapeOptionKeyPrintSpeed", 2), mini);
        // On the big roll, options come from BO, BPD and BPS instead. BO 0x0006 turns on both
        // cuts, density is BPD as given (4), and BPS 1 gives print speed 2.
        Map<String, Integer> big = lwprint.getTapeOptionFromStatus(status("BR", 1, "BO", 0x0006, "BPD", 4, "BPS", 1));
        assertEquals(status("TapeOptionKeyFullCut", 1, "TapeOptionKeyHalfCut", 1, "TapeOptionKeyDensity", 4,
                "TapeOptionKeyMirror", 0, "TapeOptionKeyWinder", 0, "TapeOptionKeyPrintSpeed", 2), big);
        // BO 0, or a status with no option keys at all, gives null rather than an all-zero map.
        assertNull(lwprint.getTapeOptionFromStatus(status("BR", 1, "BO", 0, "BPD", 4)));
        assertNull(lwprint.getTapeOptionFromStatus(status()));

        // TS 0x30 turns on both the magnet switch and the big-roll switch.
        assertEquals(status("TapeSwitchKeyMagnet", 1, "TapeSwitchKeyBigroll", 1), lwprint.getTapeSwitchFromStatus(status("TS", 0x30)));
        assertNull(lwprint.getTapeSwitchFromStatus(status()));
        assertTrue(lwprint.isTapeWinder(status("TWS", 1)));
        // The big-roll length passes BTLM through, and a missing usage key gives 0.
        assertEquals(500, lwprint.getBigrollTapeLengthFromStatus(status("BTLM", 500)));
        assertEquals(0, lwprint.getBigrollTapeUsageLengthFromStatus(status()));
    }

    @Test
    public void modelInformationComesFromThePrinterInformation() {
        // Before any printer information is set, the model reports 360 dpi, model number 1000 and
        // an empty tape list.
        assertEquals(360, lwprint.getResolution());
        assertEquals(1000, lwprint.getModelNumber());
        assertTrue(lwprint.getKindOfTape().isEmpty());

        // Setting usbmdl selects that product's row, and each getter is then checked against the
        // row's string values.
        lwprint.setPrinterInformation(Collections.singletonMap("usbmdl", MODELS[1]));
        Map<String, String> information = new LWPrintProductInformation().getInformation(MODELS[1]);
        assertEquals(Integer.parseInt(information.get("Resolution")), lwprint.getResolution());
        assertEquals(Integer.parseInt(information.get("Model Number")), lwprint.getModelNumber());
        // Kind of Tape is stored as a comma list without spaces, so the brackets and spaces that
        // List.toString adds are stripped before comparing.
        assertEquals(information.get("Kind of Tape"), lwprint.getKindOfTape().toString().replaceAll("[\\[\\] ]", ""));
        assertEquals("YES".equals(information.get("Halfcut")), lwprint.isSupportHalfCut());
        assertEquals("YES".equals(information.get("LowSpeed")), lwprint.isPrintSpeedSupport());
        // getPrintableSizeFromTape passes the current resolution and model number to the static
        // table and truncates the result to int.
        assertEquals((int) LWPrintProductInformation.getPrintableSize(4, lwprint.getResolution(), lwprint.getModelNumber()),
                lwprint.getPrintableSizeFromTape(4));
    }

    @Test
    public void printableSizeTableHasOverridesAndGivesZeroOutsideIt() {
        // Tape width 4 at 360 dpi on model 1000 gives 144 dots. The next two rows show
        // model-specific entries, one of them at a resolution of 999.
        assertEquals(144f, LWPrintProductInformation.getPrintableSize(4, 360, 1000), 0f);
        assertEquals(96f, LWPrintProductInformation.getPrintableSize(5, 180, 1300), 0f);
        assertEquals(256f, LWPrintProductInformation.getPrintableSize(6, 999, 1301), 0f);
        // Width 13, or a resolution with no entry such as 200, gives 0.
        assertEquals(0f, LWPrintProductInformation.getPrintableSize(13, 360, 1000), 0f);
        assertEquals(0f, LWPrintProductInformation.getPrintableSize(4, 200, 1000), 0f);
    }

    @Test
    public void bluetoothPairingStateOfAPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        Map<String, String> printer = new HashMap<>();
        // The entry needs a Bluetooth type and the device's MAC address under Serial Number, since
        // the device is looked up by that address.
        printer.put("type", "_pdl-datastream._bluetooth.");
        printer.put("Serial Number", "00:11:22:33:44:55");

        // Without BLUETOOTH_CONNECT the state can't be read.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(-1, lwprint.getBluetoothPrinterPairingStatus(printer));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // A bond in progress counts as not paired (0), and a completed bond counts as paired (1).
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING);
        assertEquals(0, lwprint.getBluetoothPrinterPairingStatus(printer));
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        assertEquals(1, lwprint.getBluetoothPrinterPairingStatus(printer));

        // A network type gives -1. The BLE case also has a malformed address, so it shows only
        // that such an entry gives -1.
        printer.put("type", "_pdl-datastream._tcp.local.");
        assertEquals(-1, lwprint.getBluetoothPrinterPairingStatus(printer));
        printer.put("type", "_pdl-datastream._ble.");
        printer.put("Serial Number", "not an address");
        assertEquals(-1, lwprint.getBluetoothPrinterPairingStatus(printer));
        assertEquals(-1, lwprint.getBluetoothPrinterPairingStatus(null));
    }
}
