/*
 * Drives the React Native module RNEpsonLWModule the way JavaScript would: each call gets an
 * Outcome promise. Events sent to the device event emitter are queued in events as "name body"
 * strings. Tests wait on the promise or take events in order with eventsUntil, and phaseTwoGate
 * can freeze the emitter after print phase 2 to hold a job open while other calls arrive. setUp
 * takes the module from its package, and tearDown stops discovery after each test. Discovery tests
 * bring up NetworkPrinter on loopback or shadow Bluetooth devices, and printer entries are chosen
 * by model name from the product information's list.
 */
package fr.zalteria.epsonlw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.util.Base64;

import com.epson.lwprint.sdk.LWPrint;
import com.epson.lwprint.sdk.LWPrintProductInformation;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.NetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public class RNEpsonLWModuleTest {

    /**
     * Index 3 is used below, so this list must have at least four entries.
     */
    private static final String[] MODELS = new LWPrintProductInformation().getBonjourSupportModels();

    /**
     * Unbounded and thread-safe, since the emitter runs on module threads while the test polls.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /** When set, the emitter waits here after sending print phase 2. */
    private CountDownLatch phaseTwoGate;
    private RNEpsonLWModule module;

    /** A promise as JavaScript sees it: a value, or a code. */
    static class Outcome implements Promise {
        /**
         * Counted down by either resolve or reject, so await returns on the first settle of either
         * kind.
         */
        final CountDownLatch settled = new CountDownLatch(1);
        Object value;
        String code;

        /**
         * Fails after 30 seconds and otherwise returns itself, so a test can read value or code in
         * the same expression.
         */
        Outcome await() throws InterruptedException {
            assertTrue("promise not settled", settled.await(30, TimeUnit.SECONDS));
            return this;
        }

        @Override
        public void resolve(Object value) {
            this.value = value;
            settled.countDown();
        }

        @Override
        public void reject(String code, String message) {
            this.code = code;
            settled.countDown();
        }

        /**
         * The throwable is dropped; only the code is kept.
         */
        @Override
        public void reject(String code, String message, Throwable throwable) {
            reject(code, message);
        }
    }

    @Before
    public void setUp() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // The body is appended through its toString, which gives text such as {phase=1,
        // progress=0.0} for the tests to match.
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, body) -> {
            events.add(name + " " + body);
            // The gate tests the name and the body together, so any event whose body contains
            // phase=2 blocks here.
            if (phaseTwoGate != null && (name + body).contains("phase=2")) {
                try {
                    phaseTwoGate.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        // The package's first native module is this module.
        module = (RNEpsonLWModule) new RNEpsonLWPackage().createNativeModules(context).get(0);
    }

    @After
    public void tearDown() throws InterruptedException {
        // A throwaway Outcome whose result is not checked.
        module.stopDiscover(new Outcome());
    }

    /**
     * A minimal printer entry that holds only the model, under usbmdl.
     */
    private static JavaOnlyMap printerInfo(String model) {
        JavaOnlyMap info = new JavaOnlyMap();
        info.putString("usbmdl", model);
        return info;
    }

    /**
     * A black 24×12 PNG, Base64-encoded with the line breaks that DEFAULT adds.
     */
    private static String png() {
        Bitmap bitmap = Bitmap.createBitmap(24, 12, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Takes events up to and including the first one that starts with last. It fails, listing what
     * came, if 30 seconds pass after any event with nothing new.
     */
    private List<String> eventsUntil(String last) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        String event;
        do {
            event = events.poll(30, TimeUnit.SECONDS);
            assertTrue("no " + last + " after " + seen, event != null);
            seen.add(event);
        } while (!event.startsWith(last));
        return seen;
    }

    @Test
    public void getVersionGivesTheSdkVersion() throws Exception {
        Outcome outcome = new Outcome();
        module.getVersion(outcome);
        assertEquals(LWPrint.getVersion(), outcome.await().value);
    }

    @Test
    public void setPrinterTargetsTheSharedPrinterWithTheScalarValuesAsStrings() throws Exception {
        JavaOnlyMap info = printerInfo(MODELS[1]);
        // The module turns scalar values into strings: the int 9100 reaches it as a double and
        // shows as 9100.0, and the boolean shows as true. The null and nested values are left out.
        info.putInt("port", 9100);
        info.putBoolean("paired", true);
        info.put("empty", null);
        info.put("nested", new HashMap<>());
        Outcome outcome = new Outcome();
        module.setPrinter(info, outcome);

        assertEquals(true, outcome.await().value);
        // The LWPrint is read from the private printer field by reflection.
        Field printer = RNEpsonLWModule.class.getDeclaredField("printer");
        printer.setAccessible(true);
        Map<String, String> expected = new HashMap<>();
        expected.put("usbmdl", MODELS[1]);
        expected.put("port", "9100.0");
        expected.put("paired", "true");
        assertEquals(expected, ((LWPrint) printer.get(module)).getPrinterInformation());
    }

    @Test
    public void getStatusGivesTheStatusWithTheModelAndItsResolution() throws Exception {
        Outcome outcome = new Outcome();
        module.getStatus(printerInfo(MODELS[1]), outcome);

        // The device status, with modelName and resolution added from the product information.
        ReadableMap status = (ReadableMap) outcome.await().value;
        assertEquals(0, status.getInt("ER"));
        assertEquals(MODELS[1], status.getString("modelName"));
        assertEquals(Integer.parseInt(new LWPrintProductInformation().getInformation(MODELS[1]).get("Resolution")),
                status.getInt("resolution"));
    }

    @Test
    public void printImageEmitsEveryPhaseThenCompletes() throws Exception {
        JavaOnlyMap options = new JavaOnlyMap();
        options.putInt("copies", 2);
        options.putInt("margin", 2);
        Outcome outcome = new Outcome();
        module.printImage(printerInfo(MODELS[1]), png(), options, outcome);

        List<String> seen = eventsUntil("EpsonLWPrintComplete");
        // Phase events carry the progress: 0 at phases 1 and 2 and 1 at phases 3 and 4, followed
        // by Complete, after which the promise resolves to true.
        assertEquals(Arrays.asList("EpsonLWPrintPhase {phase=1, progress=0.0}", "EpsonLWPrintPhase {phase=2, progress=0.0}",
                "EpsonLWPrintPhase {phase=3, progress=1.0}", "EpsonLWPrintPhase {phase=4, progress=1.0}",
                "EpsonLWPrintComplete {}"), seen);
        assertEquals(true, outcome.await().value);
    }

    @Test
    public void printImageRejectsWhatIsNoImage() throws Exception {
        // null gives E_NO_IMAGE, text that is not Base64 gives E_BAD_IMAGE, and valid Base64 of
        // bytes that are no image gives E_DECODE.
        String[][] cases = {{null, "E_NO_IMAGE"}, {"not base64!", "E_BAD_IMAGE"},
                {Base64.encodeToString("text".getBytes(), Base64.DEFAULT), "E_DECODE"}};
        for (String[] c : cases) {
            Outcome outcome = new Outcome();
            module.printImage(printerInfo(MODELS[1]), c[0], null, outcome);
            assertEquals(c[1], outcome.await().code);
        }
        // None of the rejected calls emitted an event.
        assertTrue(events.isEmpty());
    }

    @Test
    public void cancelPrintEndsTheRunningPrint() throws Exception {
        // The gate holds a three-copy job at phase 2 while cancel is called.
        phaseTwoGate = new CountDownLatch(1);
        JavaOnlyMap options = new JavaOnlyMap();
        options.putInt("copies", 3);
        Outcome print = new Outcome();
        module.printImage(printerInfo(MODELS[1]), png(), options, print);
        eventsUntil("EpsonLWPrintPhase {phase=2");

        Outcome cancel = new Outcome();
        module.cancelPrint(cancel);
        // The cancel resolves while the print thread is still blocked in the emitter.
        assertEquals(true, cancel.await().value);
        phaseTwoGate.countDown();

        List<String> seen = eventsUntil("EpsonLWPrintError");
        // The job ends with an error event flagged aborted=true, and the print promise still
        // settles.
        assertTrue(seen.get(seen.size() - 1).contains("aborted=true"));
        print.await();
        // A poll without waiting: nothing is queued after the error.
        assertNull(events.poll());
    }

    @Test
    public void aQueuedJobKeepsItsPrinterWhenAnotherCallTargetsOne() throws Exception {
        phaseTwoGate = new CountDownLatch(1);
        Outcome print = new Outcome();
        module.printImage(printerInfo(MODELS[1]), png(), null, print);
        eventsUntil("EpsonLWPrintPhase {phase=2");

        // The running print holds back both jobs: a status of one printer, then a feed on another.
        Outcome status = new Outcome();
        module.getStatus(printerInfo(MODELS[1]), status);
        Outcome feed = new Outcome();
        // The feed names another model; the status must still report MODELS[1], so each queued job
        // keeps the printer it was given.
        module.tapeFeed(printerInfo(MODELS[3]), 10, feed);
        // Opening the gate lets the print finish, and then the held status and feed run.
        phaseTwoGate.countDown();

        assertEquals(MODELS[1], ((ReadableMap) status.await().value).getString("modelName"));
        assertEquals(true, print.await().value);
        assertEquals(true, feed.await().value);
    }

    @Test
    public void tapeFeedFeedsOnTheGivenPrinter() throws Exception {
        Outcome outcome = new Outcome();
        module.tapeFeed(printerInfo(MODELS[1]), 10, outcome);
        assertEquals(true, outcome.await().value);
    }

    @Test
    public void startDiscoverFindsTheNetworkPrintersOfTheGivenModelsOnceAndKeepsThem() throws Exception {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // The Wi-Fi address is set to loopback so discovery searches where the two NetworkPrinters
        // answer.
        shadowOf(wifiInfo).setInetAddress(loopback);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        try (NetworkPrinter wanted = new NetworkPrinter(loopback, "wanted", MODELS[1]);
             NetworkPrinter other = new NetworkPrinter(loopback, "other", MODELS[3])) {
            Outcome outcome = new Outcome();
            // Flag 1 with a single model name: network discovery limited to MODELS[1].
            module.startDiscover(1, JavaOnlyArray.of(MODELS[1]), outcome);
            assertEquals(true, outcome.await().value);

            String found = events.poll(30, TimeUnit.SECONDS);
            // The trailing comma stops a longer model name that shares the prefix from matching.
            assertTrue(found, found.startsWith("EpsonLWPrinterFound") && found.contains("product=" + MODELS[1] + ","));
            // Past the 8 s restart check, nothing more is reported: not the other model, not the same printer again.
            assertNull(events.poll(10, TimeUnit.SECONDS));
        }
    }

    /**
     * Builds a BluetoothClass from a Parcel holding the raw class value, rewound to position 0
     * before it is read.
     */
    private static BluetoothClass bluetoothClass(int deviceClass) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(deviceClass);
        parcel.setDataPosition(0);
        return BluetoothClass.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void startDiscoverFlagsSelectBluetoothAndBle() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice classic = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The classic device's name starts with a model name and has more text after it.
        shadowOf(classic).setName(MODELS[1] + " office");
        shadowOf(classic).setBluetoothClass(bluetoothClass(0x0680));
        // A BLE printer is known by its name alone: its class is not a printer's.
        BluetoothDevice ble = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(ble).setName(MODELS[3]);
        shadowOf(ble).setBluetoothClass(bluetoothClass(0x0100));
        shadowOf(ble).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // Both devices are reported as bonded.
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(Arrays.asList(classic, ble)));

        // Flag 2 with an empty model list finds the classic printer under the Bluetooth type.
        module.startDiscover(2, JavaOnlyArray.of(), new Outcome());
        String found = events.poll(30, TimeUnit.SECONDS);
        assertTrue(found, found.contains("type=_pdl-datastream._bluetooth.") && found.contains("00:11:22:33:44:55"));

        // Flag 8 finds the BLE printer under the BLE type.
        module.startDiscover(8, JavaOnlyArray.of(), new Outcome());
        found = events.poll(30, TimeUnit.SECONDS);
        assertTrue(found, found.contains("type=_pdl-datastream._ble.") && found.contains("00:11:22:33:44:66"));
    }
}
