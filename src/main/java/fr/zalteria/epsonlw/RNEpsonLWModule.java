/*
 * Bridges an Epson label-printer SDK to React Native JavaScript: methods marked @ReactMethod
 * answer through promises, and SDK callbacks are turned into device events. Discovery runs through
 * one LWPrintDiscoverPrinter that reports found and removed printers as events. Printing, status
 * and tape feed go through one shared LWPrint, created when first needed. Each printer map from
 * JavaScript is flattened to strings and applied to that shared LWPrint before the work, and
 * blocking work runs on AsyncTask's executor. Print progress, completion and errors reach
 * JavaScript only as events, separate from the promise of printImage.
 */
package fr.zalteria.epsonlw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import com.epson.lwprint.sdk.LWPrint;
import com.epson.lwprint.sdk.LWPrintCallback;
import com.epson.lwprint.sdk.LWPrintDiscoverConnectionType;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinter;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinterCallback;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RNEpsonLWModule extends ReactContextBaseJavaModule
        implements LWPrintDiscoverPrinterCallback, LWPrintCallback {

    private final ReactApplicationContext reactContext;
    /**
     * Created lazily by the first call that needs it and then shared. setPrinter re-targets it at
     * once; print, status and feed jobs re-target it when they run, one at a time.
     */
    private LWPrint printer;
    /**
     * Non-null only while a discovery is running; startDiscover replaces it and stopDiscover
     * clears it, so at most one discoverer reports to this module.
     */
    private LWPrintDiscoverPrinter discover;

    public RNEpsonLWModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name in NativeModules, so changing it breaks
        // every caller.
        return "EpsonLW";
    }


    /**
     * Emits through RCTDeviceEventEmitter, so a JavaScript listener must subscribe to the exact
     * event name used here.
     */
    private void send(String name, WritableMap body) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(name, body);
    }

    /**
     * Copies every entry as a string; a null map gives an empty map, so events always carry a
     * body.
     */
    private WritableMap mapToWritable(Map<String,String> m) {
        WritableMap wm = Arguments.createMap();
        if (m == null) return wm;
        for (Map.Entry<String,String> e : m.entrySet()) {
            wm.putString(e.getKey(), e.getValue());
        }
        return wm;
    }

    /**
     * Keeps only string, number and boolean values, turned into strings; null values, arrays and
     * nested maps are dropped. Numbers go through getDouble, so a JavaScript 5 arrives as "5.0"
     * and true arrives as "true".
     */
    private Map<String,String> readableToStringMap(ReadableMap rm) {
        Map<String,String> m = new HashMap<>();
        if (rm == null) return m;
        ReadableMapKeySetIterator it = rm.keySetIterator();
        while (it.hasNextKey()) {
            String k = it.nextKey();
            switch (rm.getType(k)) {
                case String:  m.put(k, rm.getString(k)); break;
                case Number:  m.put(k, String.valueOf(rm.getDouble(k))); break;
                case Boolean: m.put(k, String.valueOf(rm.getBoolean(k))); break;
                default: break;
            }
        }
        return m;
    }


    /**
     * Resolves as soon as discovery has started, not when a printer is found; results come later
     * through onFindPrinter and onRemovePrinter. A null models array means an empty filter list.
     */
    @ReactMethod
    public void startDiscover(int connectionTypeFlags, ReadableArray models, Promise promise) {
        try {
            List<String> modelFilters = new ArrayList<>();
            if (models != null) {
                for (int i = 0; i < models.size(); i++) {
                    modelFilters.add(models.getString(i));
                }
            }

            EnumSet<LWPrintDiscoverConnectionType> ctypes = EnumSet.noneOf(LWPrintDiscoverConnectionType.class);

            // Example: flags 3 selects Network and Bluetooth, 8 selects only BLE, and a value such
            // as 4, with none of bits 1, 2 or 8, leaves the set empty.
            if (connectionTypeFlags == 0) {
                ctypes.add(LWPrintDiscoverConnectionType.ConnectionTypeAll);
            } else {
                // 1 = Network, 2 = BT, 8 = BLE
                if ((connectionTypeFlags & 1) != 0) ctypes.add(LWPrintDiscoverConnectionType.ConnectionTypeNetwork);
                if ((connectionTypeFlags & 2) != 0) ctypes.add(LWPrintDiscoverConnectionType.ConnectionTypeBluetooth);
                if ((connectionTypeFlags & 8) != 0) ctypes.add(LWPrintDiscoverConnectionType.ConnectionTypeBLE);
            }

            // An earlier discovery is torn down first so two discoverers never report through the
            // same callback.
            if (discover != null) {
                // Releases the multicast lock that the earlier discovery took.
                try {
                    discover.disableMulticastOnWifi();
                } catch (Throwable ignore) {}
                discover.stopDiscover();
                discover = null;
            }

            // Searches for the mDNS service type used for raw printer data streams, narrowed by
            // the model filters and connection types built above.
            discover = new LWPrintDiscoverPrinter(Collections.singletonList("_pdl-datastream._tcp.local."), modelFilters, ctypes);
            discover.setCallback(this);

            // Android drops Wi-Fi multicast packets unless a multicast lock is held, so this comes
            // before startDiscover so that mDNS replies can arrive.
            discover.enableMulticastOnWifi(reactContext);
            discover.startDiscover(reactContext);

            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("E_DISCOVER", e.getMessage(), e);
        }
    }

    /**
     * Resolves true whether or not a discovery was running, so it can be called repeatedly.
     */
    @ReactMethod
    public void stopDiscover(Promise promise) {
        if (discover != null) {
            try {
                discover.disableMulticastOnWifi();
            } catch (Throwable ignore) {}
            discover.stopDiscover();
            discover = null;
        }
        promise.resolve(true);
    }

    // Callbacks discovery
    @Override
    public void onFindPrinter(LWPrintDiscoverPrinter discoverPrinter, Map<String, String> info) {
        // The SDK's info map is forwarded as strings; JavaScript can pass it back as printerInfo
        // to setPrinter, printImage, getStatus or tapeFeed.
        send("EpsonLWPrinterFound", mapToWritable(info));
    }

    @Override
    public void onRemovePrinter(LWPrintDiscoverPrinter discoverPrinter, Map<String, String> info) {
        send("EpsonLWPrinterRemoved", mapToWritable(info));
    }

    /**
     * Creates the shared LWPrint if needed, registers this module for print callbacks, and applies
     * the printer information right away on the calling thread.
     */
    @ReactMethod
    public void setPrinter(ReadableMap printerInfo, Promise promise) {
        if (printer == null) {
            printer = new LWPrint(reactContext);
            printer.setCallback(this);
        }
        printer.setPrinterInformation(readableToStringMap(printerInfo));
        promise.resolve(true);
    }

    @ReactMethod
    public void printImage(ReadableMap printerInfo, String base64, ReadableMap options, Promise promise) {
        // Input is checked in three steps, each with its own code: a missing string, base64 that
        // Base64.decode rejects, and bytes that BitmapFactory cannot turn into a bitmap (it
        // returns null rather than throwing).
        if (base64 == null) {
            promise.reject("E_NO_IMAGE", "image manquante");
            return;
        }

        byte[] data;
        try {
            data = Base64.decode(base64, Base64.DEFAULT);
        } catch (Exception e) {
            promise.reject("E_BAD_IMAGE", "base64 invalide", e);
            return;
        }

        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            promise.reject("E_DECODE", "impossible de décoder l'image");
            return;
        }

        if (printer == null) {
            printer = new LWPrint(reactContext);
            printer.setCallback(this);
        }
        final Map<String, String> info = readableToStringMap(printerInfo);

        // Only option keys that are present are passed on, renamed to the SDK parameter keys;
        // absent keys leave the SDK defaults in place.
        Map<String, Object> param = new HashMap<>();
        if (options != null) {
            if (options.hasKey("copies")) param.put("ParameterKeyCopies", options.getInt("copies"));
            if (options.hasKey("tapeCut")) param.put("ParameterKeyTapeCut", options.getInt("tapeCut"));
            if (options.hasKey("halfCut")) param.put("ParameterKeyHalfCut", options.getBoolean("halfCut"));
            if (options.hasKey("printSpeed")) param.put("ParameterKeyPrintSpeed", options.getInt("printSpeed"));
            if (options.hasKey("density")) param.put("ParameterKeyDensity", options.getInt("density"));
            if (options.hasKey("tapeWidth")) param.put("ParameterKeyTapeWidth", options.getInt("tapeWidth"));
            if (options.hasKey("tapeKind")) param.put("ParameterKeyTapeKind", options.getInt("tapeKind"));
        }

        // The margin goes straight to doPrintImage and is 0 when options or the key is missing.
        final int margin = (options != null && options.hasKey("margin")) ? options.getInt("margin") : 0;

        // Printing blocks, so it runs on a background thread. The promise is settled from that
        // thread, and any throwable becomes E_PRINT. Jobs run one after another, each on its own
        // printer.
        AsyncTask.execute(() -> {
            try {
                // Applied inside the job, so the target is set just before this print, after any
                // earlier queued job has finished.
                printer.setPrinterInformation(info);
                printer.doPrintImage(bitmap, param, margin);
                // The promise resolves when doPrintImage returns; progress and errors during the
                // job also arrive as EpsonLWPrintPhase and EpsonLWPrintError events.
                promise.resolve(true);
            } catch (Throwable t) {
                promise.reject("E_PRINT", t.getMessage(), t);
            }
        });
    }

    /**
     * Runs on the calling thread rather than the job queue, so it can reach a print that is in
     * progress; with no printer yet it simply resolves true.
     */
    @ReactMethod
    public void cancelPrint(Promise promise) {
        try {
            if (printer != null) printer.cancelPrint();
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("E_CANCEL", e.getMessage(), e);
        }
    }

    /**
     * Resolves a map holding every status entry the SDK returns as an int, plus modelName (an
     * empty string when the SDK has none) and resolution.
     */
    @ReactMethod
    public void getStatus(ReadableMap printerInfo, Promise promise) {
        if (printer == null) {
            printer = new LWPrint(reactContext);
            printer.setCallback(this);
        }
        final Map<String, String> info = readableToStringMap(printerInfo);
        AsyncTask.execute(() -> {
            try {
                printer.setPrinterInformation(info);
                Map<String, Integer> m = printer.fetchPrinterStatus();
                WritableMap out = Arguments.createMap();
                // A null status map still yields modelName and resolution.
                if (m != null) {
                    for (Map.Entry<String, Integer> e : m.entrySet()) {
                        out.putInt(e.getKey(), e.getValue());
                    }
                }
                out.putString("modelName", printer.getModelName() == null ? "" : printer.getModelName());
                out.putInt("resolution", printer.getResolution());
                promise.resolve(out);
            } catch (Throwable t) {
                promise.reject("E_STATUS", t.getMessage(), t);
            }
        });
    }

    /**
     * The length is passed unchanged to doTapeFeed; the outcome is known only from this promise,
     * since the tape feed callbacks emit nothing.
     */
    @ReactMethod
    public void tapeFeed(ReadableMap printerInfo, int length, Promise promise) {
        if (printer == null) {
            printer = new LWPrint(reactContext);
            printer.setCallback(this);
        }
        final Map<String, String> info = readableToStringMap(printerInfo);
        AsyncTask.execute(() -> {
            try {
                printer.setPrinterInformation(info);
                printer.doTapeFeed(length);
                promise.resolve(true);
            } catch (Throwable t) {
                promise.reject("E_FEED", t.getMessage(), t);
            }
        });
    }

    /**
     * A static SDK call, so it works before any printer exists.
     */
    @ReactMethod
    public void getVersion(Promise promise) {
        promise.resolve(LWPrint.getVersion());
    }

    // Print operation callbacks
    @Override
    public void onChangePrintOperationPhase(LWPrint lwprint, int phase) {
        // Every phase change emits the phase number with the current progress, read from the
        // LWPrint that called back.
        WritableMap m = Arguments.createMap();
        m.putInt("phase", phase);
        m.putDouble("progress", lwprint.getProgressOfPrint());
        send("EpsonLWPrintPhase", m);

        // phase 4: print complete
        if (phase == 4) {
            send("EpsonLWPrintComplete", Arguments.createMap());
        }
    }

    @Override
    public void onSuspendPrintOperation(LWPrint lwprint, int causeCommunicationErrors, int causeDeviceErrors) {
        // Suspension and abort share one event name; JavaScript tells them apart by the suspended
        // or aborted flag, and both error causes are passed as raw ints.
        WritableMap m = Arguments.createMap();
        m.putInt("connection", causeCommunicationErrors);
        m.putInt("device", causeDeviceErrors);
        m.putBoolean("suspended", true);
        send("EpsonLWPrintError", m);
    }

    @Override
    public void onAbortPrintOperation(LWPrint lwprint, int causeCommunicationErrors, int causeDeviceErrors) {
        WritableMap m = Arguments.createMap();
        m.putInt("connection", causeCommunicationErrors);
        m.putInt("device", causeDeviceErrors);
        m.putBoolean("aborted", true);
        send("EpsonLWPrintError", m);
    }

    /**
     * Tape feed phases and aborts are not forwarded as events.
     */
    @Override public void onChangeTapeFeedOperationPhase(LWPrint lwprint, int phase) {}
    @Override public void onAbortTapeFeedOperation(LWPrint lwprint, int causeCommunicationErrors, int causeDeviceErrors) {}

    /**
     * These accept the listener calls that NativeEventEmitter makes from JavaScript; events are
     * sent regardless, so they keep no state.
     */
    @ReactMethod public void addListener(String eventName) {}
    @ReactMethod public void removeListeners(int count) {}
}
