/*
 * Finds printers over network service browsing, Wi-Fi Direct, classic Bluetooth and Bluetooth Low
 * Energy, and reports them to the registered LWPrintDiscoverPrinterCallback as string maps keyed
 * by the PRINTER_INFO_ constants. startDiscover takes a Wi-Fi multicast lock and runs a browse for
 * the configured service types, then a Wi-Fi Direct search. It also arms a timer that restarts the
 * browse every 8 seconds while no matching service has been resolved, and it starts one of three
 * Bluetooth task classes chosen from the connection-type set. Each path filters devices against
 * the model list with its own matching rule and builds its map with a make...Info helper. Listener
 * calls from all threads are serialized on lockObject, and the volatile flags mStopDiscover and
 * mRestarting let stopDiscover halt pending restarts before it tears down whatever startDiscover
 * started.
 */
package com.epson.lwprint.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.epson.lwprint.sdk.android.androidcore.DeviceManagerBLE;
import com.epson.lwprint.sdk.nsd.NsdManager;
import com.epson.lwprint.sdk.nsd.service.ServiceEvent;
import com.epson.lwprint.sdk.nsd.service.ServiceListener;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The constructors only fix the service types, model list and connection types. Each startDiscover
 * call resets the stop flags and creates new Bluetooth task objects, so an instance can be started
 * again after stopDiscover. stopDiscover clears the listener, though, so setCallback must be
 * called again before a second start.
 */
public class LWPrintDiscoverPrinter{

    // host : プリンタのIPアドレスキー
    public static final String PRINTER_INFO_HOST            = "host";
    // name : プリンタのService名キー
    public static final String PRINTER_INFO_NAME            = "name";
    // product : プリンタのTXTレコードに記載されたProductキー
    public static final String PRINTER_INFO_PRODUCT         = "product";
    // domain : プリンタのDomain名キー
    public static final String PRINTER_INFO_DOMAIN          = "domain";
    // type : プリンタのType名キー
    public static final String PRINTER_INFO_TYPE            = "type";
    // port : プリンタのPortキー
    public static final String PRINTER_INFO_PORT            = "port";
    // usbmdl : プリンタのTXTレコードに記載された「usb_MDL」キー
    public static final String PRINTER_INFO_USBMDL          = "usbmdl";
    // Device Class
    public static final String PRINTER_INFO_DEVICE_CLASS    = "Device Class";
    // Serial Number
    public static final String PRINTER_INFO_SERIAL_NUMBER   = "Serial Number";
    // Device Status
    public static final String PRINTER_INFO_DEVICE_STATUS   = "Device Status";

    // Bluetooth Device Class Major
    public static final int BLUETOOTHCLASS_DEVICE_MAJOR_IMAGING = BluetoothClass.Device.Major.IMAGING;
    //Bluetooth Device Class Printer (Major.IMAGING with the printer bit)
    public static final int BLUETOOTHCLASS_DEVICE_PRINTER = 0x0680;

    private final String TAG = getClass().getSimpleName();

    /**
     * Number of back-to-back attempts startDiscoverWifi makes to obtain the multicast lock; the
     * attempts follow one another with no pause between them.
     */
    private static final int RETRY_COUNT = 3;

    /**
     * Model strings used by every filter, each in its own way: Bluetooth and BLE names must
     * contain an entry, resolved services need an exact product match, and Wi-Fi Direct needs an
     * entry that contains the reported model.
     */
    private String[] _models;
    /**
     * Service types browsed by the NsdManager. The no-argument constructor leaves this null, in
     * which case DiscoverBonjourTask adds no listener and no network printer is ever resolved.
     */
    private String[] types;

    /**
     * Decides which discovery paths run. ConnectionTypeAll enables all of them, and
     * ConnectionTypeNetwork alone enables only the Wi-Fi browse and Wi-Fi Direct.
     */
    private EnumSet<LWPrintDiscoverConnectionType> _connectionType;

    /**
     * Set by startDiscover and used afterwards to register broadcast receivers and to build
     * LWPrint and the Wi-Fi Direct manager, so it must stay valid until stopDiscover has run.
     */
    private Context _context;

    /**
     * Created lazily by DiscoverWifiDirectTask; until then getDeviceInformation returns null, so
     * no Wi-Fi Direct printer can be reported.
     */
    private LWPrint lwprint;
    /**
     * Static, so one lock is shared by all instances. enableMulticastOnWifi does nothing while it
     * is non-null, and disableMulticastOnWifi always sets it back to null.
     */
    private static WifiManager.MulticastLock lock;
    /**
     * Assigned only when this instance creates the lock. DiscoverBonjourTask reads the phone's
     * current IP address through it.
     */
    private WifiManager wifi;

    private BluetoothAdapter btAdapter;

    /**
     * Written by the start job of a DiscoverBLETask and cleared by its stop job. The field lives
     * on the outer object, so it holds the scanner of whichever BLE task started last.
     */
    private BluetoothLeScanner bluetoothLeScanner;

    /**
     * A startDiscover call creates at most one of these three, picked by the same connection-type
     * test that stopDiscover repeats to decide which one to stop.
     */
    private DiscoverBluetoothTask discoverBluetoothTask;
    private DiscoverBLETask discoverBLETask;
    private DiscoverBluetoothAndBLETask discoverBluetoothAndBLETask;

    /**
     * Created on the first browse and closed and nulled by closeNsdManager, so each watchdog
     * restart browses with a new NsdManager.
     */
    private NsdManager dns;

    /**
     * Built once per discovery session by DiscoverWifiDirectTask and dropped by stopDiscover after
     * its own stopDiscover call.
     */
    private LWPrintDiscoverPrinterWifiDirect mWifiDirectManager;

    /**
     * Restart watchdog. It is replaced on every full Wi-Fi start and cancelled by stopDiscover; a
     * restart does not touch it.
     */
    private Timer timer;
    /**
     * Counts printers reported by serviceResolved and is reset to 0 on each Wi-Fi start. While it
     * stays 0 the timer keeps restarting the browse; Bluetooth and Wi-Fi Direct findings do not
     * raise it.
     */
    private int mNotifyCount;
    /**
     * Volatile because stopDiscover writes it on the caller's thread while the timer thread and
     * AsyncTask threads read it. Once it is true, pending restarts and browse starts return early.
     */
    private volatile boolean mStopDiscover;
    /**
     * True from the moment the timer decides to restart until the new DiscoverBonjourTask finishes
     * or bails out. stopDiscover polls it so that teardown does not overlap a restart in progress.
     */
    private volatile boolean mRestarting;
    /**
     * Each event handler checks this for null when the event arrives, so events before setCallback
     * or after stopDiscover are dropped.
     */
    private LWPrintDiscoverPrinterCallback listener = null;

    /**
     * Watchdog timing. The first check comes 8 s after the start, then one every 8 s; if nothing
     * has been resolved by 8 s the browse restarts, and if still nothing by 16 s it restarts
     * again.
     */
    private static final int TIMER_DELAY = 8*1000;
    private static final int TIMER_PERIOD = 8*1000;
    /**
     * Longest time stopDiscover waits for a restart to finish. It polls every 100 ms, so at most
     * about 100 polls.
     */
    private static final int RESTART_TIMEOUT = 10*1000;

    /**
     * Result of createAdapter. Each Bluetooth task only logs and does nothing when it is false.
     */
    private boolean isBluetoothSupported;

    /**
     * BLE scans report only advertisers of the service UUID held in
     * DeviceManagerBLE.Uuid.DSPS_SERVICE. The filter list and the balanced scan settings are built
     * once and reused for every scan.
     */
    private final ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(DeviceManagerBLE.Uuid.DSPS_SERVICE)).build();
    private final List<ScanFilter> scanFilters = Collections.singletonList(scanFilter);
    private final ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();

    /**
     * Emptied at each Wi-Fi Direct start, so every discovery session reports each Wi-Fi Direct
     * printer afresh.
     */
    private List<String> mListCache;    //Wi-Fi Directで通知済みのプリンターのMACアドレス (重複通知抑止用)

    /**
     * Every listener call sits in a block synchronized on this object. Callbacks from the
     * Bluetooth executors, the BLE scan callback, the browse listener and the Wi-Fi Direct entry
     * points therefore never overlap, and mNotifyCount and mListCache change together with their
     * notification.
     */
    private Object lockObject = new Object();
    /**
     * Remembers whether startDiscover set up Bluetooth, so that stopDiscover only stops a
     * Bluetooth task and clears btAdapter when one could have been started.
     */
    private boolean modeBluetooth = false;

    /**
     * Takes the models from LWPrintProductInformation, enables every connection type and leaves
     * types null.
     */
    public LWPrintDiscoverPrinter() {
        LWPrintProductInformation productInfo = new LWPrintProductInformation();
        this._models = productInfo.getBonjourSupportModels();
        this._connectionType = EnumSet.of(LWPrintDiscoverConnectionType.ConnectionTypeAll);
    }
    public LWPrintDiscoverPrinter(List<String> serviceType)
    {
        // Chains to the no-argument constructor for the default models and connection types. A
        // null or empty list leaves types null.
        this();
        if(serviceType != null && serviceType.size() > 0) {
            this.types = new String[serviceType.size()];
            // toArray fills the presized array and returns it, so the reassignment keeps the array
            // allocated on the line above.
            this.types = serviceType.toArray(this.types);
        }
    }
    /**
     * Does not chain to the no-argument constructor, so connectionType is stored exactly as given.
     * A null or empty modelType falls back to the product-information models.
     */
    public LWPrintDiscoverPrinter(List<String> serviceType, List<String> modelType, EnumSet<LWPrintDiscoverConnectionType> connectionType)
    {
        if(serviceType != null && serviceType.size() > 0) {
            this.types = new String[serviceType.size()];
            this.types = serviceType.toArray(this.types);
        }

        if(modelType != null && modelType.size() > 0) {
            this._models = new String[modelType.size()];
            this._models = modelType.toArray(this._models);
        }else{
            LWPrintProductInformation productInfo = new LWPrintProductInformation();
            this._models = productInfo.getBonjourSupportModels();
        }
        this._connectionType = connectionType;
    }
    
    // ----- MulticastLock処理関数群 -----
    // マルチキャストロックを取得する
    public void enableMulticastOnWifi(Context context){
        // Does nothing when the shared static lock already exists, even if another instance
        // created it. In that case this instance's wifi field keeps its previous value.
        if (context == null || lock != null) return;
        wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) return;
        try{
            lock = wifi.createMulticastLock("Print SDK");
            // With reference counting each acquire needs its own release. Only one acquire happens
            // per lock object here, matched by the single release in disableMulticastOnWifi.
            lock.setReferenceCounted(true);
            lock.acquire();
        }catch (Exception e){
            e.printStackTrace();
        }
    }    
    // マルチキャストロックを開放する
    public void disableMulticastOnWifi(){
        try{
            // Releases only a held lock, because releasing an under-locked reference-counted
            // MulticastLock throws.
            if (lock != null && lock.isHeld()) lock.release();
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            // Nulled in finally so that the next enable builds a new lock even when the release
            // threw.
            lock = null;
        }
    }
    
    /**
     * Returns right away, with the work running on background threads. The callback should be
     * registered first, because bonded Bluetooth devices can be reported within the first second.
     */
    public void startDiscover(Context context){
        LWPrintLogger.d(TAG, "startDiscover: starting...");

        this._context = context;
        // Clears the flags left by an earlier stopDiscover, which would otherwise make the browse
        // and restarts of this session return at once.
        mRestarting = false;
        mStopDiscover = false;
        // Passing true starts the browse together with Wi-Fi Direct and the watchdog; restarts
        // pass false.
        startDiscoverWifi(true);

        modeBluetooth = _connectionType.contains(LWPrintDiscoverConnectionType.ConnectionTypeAll)
                || _connectionType.contains(LWPrintDiscoverConnectionType.ConnectionTypeBluetooth)
                || _connectionType.contains(LWPrintDiscoverConnectionType.ConnectionTypeBLE);

        if (modeBluetooth) {
            isBluetoothSupported = createAdapter();
        }

        // Task choice: All, or both Bluetooth and BLE, gives the combined task; Bluetooth alone
        // gives the classic task; BLE alone gives the BLE task; Network alone gives none.
        if (_connectionType.contains(LWPrintDiscoverConnectionType.ConnectionTypeAll)
                || (_connectionType.contains(LWPrintDiscoverConnectionType.ConnectionTypeBluetooth)
                    && _connectionType.contains(LWPrintDiscoverConnectionType.ConnectionTypeBLE))) {
            discoverBluetoothAndBLETask = new DiscoverBluetoothAndBLETask();
            discoverBluetoothAndBLETask.startTask();
        } else if (_connectionType.contains(LWPrintDiscoverConnectionType.ConnectionTypeBluetooth)) {
            discoverBluetoothTask = new DiscoverBluetoothTask();
            discoverBluetoothTask.startTask();
        } else if (_connectionType.contains(LWPrintDiscoverConnectionType.ConnectionTypeBLE)) {
            discoverBLETask = new DiscoverBLETask();
            discoverBLETask.startTask();
        }

        LWPrintLogger.d(TAG, "startDiscover: started by " + this._connectionType);
    }

    /**
     * Either performs a full start (browse, then Wi-Fi Direct, then watchdog) or, with false, a
     * browse-only restart. Both modes first need the multicast lock.
     */
    private void startDiscoverWifi(boolean wifiDirectEnabled)
    {
        boolean isAcquire = false;

        //MulticastLockの取得をリトライするようにする(3回)
        for(int i=0; i < RETRY_COUNT; i++) {
            // マルチキャストロック取得
            enableMulticastOnWifi(this._context);
            // The check needs both fields. wifi stays null when the shared lock was created by
            // another instance, so all three tries then fail.
            if(wifi != null && lock != null){
                LWPrintLogger.d(TAG, "startDiscoverWifi: MulticastLock acquire success");
                isAcquire = true;
                break;
            }
        }

        // Without the lock neither the browse nor Wi-Fi Direct nor the watchdog starts. Bluetooth
        // discovery still starts from startDiscover.
        if(!isAcquire) {
            LWPrintLogger.d(TAG, "startDiscoverWifi: MulticastLock acquire failure");
            return;
        }

        // The lock above is taken whatever the connection types; only the browsing depends on this
        // test.
        if(this._connectionType.contains(LWPrintDiscoverConnectionType.ConnectionTypeAll)
                || this._connectionType.contains(LWPrintDiscoverConnectionType.ConnectionTypeNetwork)){

            // Resetting the count on every start, including restarts, means the watchdog restarts
            // again unless this new browse resolves something.
            mNotifyCount = 0;

            if (wifiDirectEnabled) {
                LWPrintLogger.d(TAG, "startDiscoverWifi: start discover Wi-Fi and Wi-Fi Direct");
                // DiscoverWifiTask runs the same browse as DiscoverBonjourTask and starts the
                // Wi-Fi Direct search from its onPostExecute.
                new DiscoverWifiTask().execute();

                // Cancels any earlier timer so that a second startDiscover does not leave two
                // watchdogs running.
                if(timer != null) {
                    timer.cancel();
                    timer = null;
                }
                timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread. It restarts only while discovery is active and
                        // no matching service has been counted since the last start.
                        if (!mStopDiscover && mNotifyCount == 0) {
                            mRestarting = true;
                            restartDiscoverWifi();
                        }
                    }
                };
                // Fixed-delay schedule: the first run after TIMER_DELAY, later runs spaced
                // TIMER_PERIOD apart, until stopDiscover cancels it.
                timer.schedule(task, TIMER_DELAY, TIMER_PERIOD);
            } else {
                // On the restart path a stop that arrived in the meantime ends the restart and
                // releases stopDiscover's wait.
                if (mStopDiscover) {
                    mRestarting = false;
                    return;
                }
                LWPrintLogger.d(TAG, "startDiscoverWifi: start discover Bonjour");
                // Restarts run only the browse; Wi-Fi Direct keeps running from the first start.
                new DiscoverBonjourTask().execute();
            }
        }
    }

    /**
     * Called on the Timer thread. It closes the NsdManager and releases the multicast lock, then
     * takes the lock again and starts a fresh browse.
     */
    private void restartDiscoverWifi()
    {
        LWPrintLogger.d(TAG, "restartDiscoverWifi: restarting...");

        // closeNsdManager also releases the multicast lock, which the following startDiscoverWifi
        // call acquires again.
        closeNsdManager();

        // Checked after closing so that a stop requested during the close does not start a new
        // browse.
        if (mStopDiscover) {
            mRestarting = false;
            return;
        }
        startDiscoverWifi(false);

        LWPrintLogger.d(TAG, "restartDiscoverWifi: restarted");
    }

    private <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask) {
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    private <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Returns false when there is no default adapter (getDefaultAdapter gives null on hardware
     * without Bluetooth) or when fetching it throws.
     */
    private boolean createAdapter() {
        try {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Exception e) {
            LWPrintLogger.w(TAG, "Can not get default bluetooth adapter", e);
            return false;
        }
        return btAdapter != null;
    }

    /**
     * Reports every bonded device that passes isSearchModelForBluetooth, whether it is in range or
     * not. Callers run it only after checking that btAdapter is non-null and enabled.
     */
    private void getPairedDevices()
    {
        try {
            Set<BluetoothDevice> bpd = btAdapter.getBondedDevices();
            if (bpd.size() > 0){
                for (BluetoothDevice d : bpd) {
                    String deviceName = d.getName();
                    String deviceHardwareAddress = d.getAddress(); // MAC address
                    String deviceClassBT = "Unknown";
                    BluetoothClass bluetoothClass = d.getBluetoothClass();
                    if(bluetoothClass != null) deviceClassBT = getBTDeviceClass(bluetoothClass.getDeviceClass());
                    LWPrintLogger.d(TAG, "Bluetooth Bonded Devices: Device name=" + deviceName + ", MAC address=" + deviceHardwareAddress + ", Device Class=" + deviceClassBT);
                    // The receiver skips bonded devices, so a bonded printer reported here is not
                    // reported again by discovery.
                    if(bluetoothClass != null && listener != null && isSearchModelForBluetooth(d)) {
                        Map<String, String> detailMap = makePrinterInfoFromBluetoothDevice(d);
                        synchronized(lockObject) {
                            listener.onFindPrinter(this, detailMap);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LWPrintLogger.w(TAG, "Can not get bonded devices", e);
        }
    }

    /**
     * A device counts only with major class IMAGING, device class BLUETOOTHCLASS_DEVICE_PRINTER and a non-empty
     * name that contains a model entry.
     */
    private boolean isSearchModelForBluetooth(BluetoothDevice device) {
        boolean ret = false;

        BluetoothClass bluetoothClass = device.getBluetoothClass();
        if (bluetoothClass == null) {
            return ret;
        }

        int major = bluetoothClass.getMajorDeviceClass();
        int bclass = bluetoothClass.getDeviceClass();

        String deviceName = device.getName();
        // Example: with the models {"AB-1"}, a device named "AB-1 0042" whose class equals the
        // printer constant matches; the same name with a different imaging class, or an empty
        // name, does not.
        if (major == BLUETOOTHCLASS_DEVICE_MAJOR_IMAGING && bclass == BLUETOOTHCLASS_DEVICE_PRINTER && !TextUtils.isEmpty(deviceName)) {
            for (int i=0; i<this._models.length; i++) {
                int index = deviceName.indexOf(this._models[i]);
                if (index != -1) {
                    return true;
                }
            }
        }

        return ret;
    }

    /**
     * Unlike the classic check, this one compares no class value; a BluetoothClass only has to be
     * present. The name comes from the caller, which for scan results is the advertised name.
     */
    private boolean isSearchModelForBLE(BluetoothDevice device, String deviceName) {
        boolean ret = false;

        BluetoothClass bluetoothClass = device.getBluetoothClass();
        if (bluetoothClass == null) {
            return ret;
        }

        if (!TextUtils.isEmpty(deviceName)) {
            for (String model : this._models) {
                if (deviceName.contains(model)) {
                    return true;
                }
            }
        }

        return ret;
    }

    /**
     * Fills a fixed-shape map: the device name or "Unknown", a fixed domain and type, the product
     * found from the name, empty host and port, and the MAC address as serial number.
     */
    private Map<String, String> makePrinterInfoFromBluetoothDevice(BluetoothDevice device)
    {
        String deviceClassBT = "Unknown";
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        if(bluetoothClass != null) deviceClassBT = getBTDeviceClass(bluetoothClass.getDeviceClass());

        Map<String, String> discoveredPrinterInfo = new HashMap<String, String>();

        //Serviceの設定
        discoveredPrinterInfo.put(PRINTER_INFO_NAME, device.getName()!=null?device.getName():"Unknown");
        discoveredPrinterInfo.put(PRINTER_INFO_DOMAIN, "local.");
        discoveredPrinterInfo.put(PRINTER_INFO_TYPE, "_pdl-datastream._bluetooth.");
        // Product reported when the name is null or contains none of the supported-model keys.
        String productName = "LW-600P";
        if(device.getName() != null) {
            // Takes the first key in the map's iteration order that occurs in the name. Example:
            // for the name "AB-1 0042" and the key "AB-1", the value stored under "AB-1" goes into
            // both USBMDL and PRODUCT.
            Map<String, String> supportModelsMap = new LWPrintProductInformation().getSupportModels();
            Set<String> productKeys = supportModelsMap.keySet();
            Iterator<String> productIterator = productKeys.iterator();
            while (productIterator.hasNext()) {
                String key = productIterator.next();
                if (device.getName().indexOf(key) != -1) {
                    productName = supportModelsMap.get(key);
                    break;
                }
            }
        }
        discoveredPrinterInfo.put(PRINTER_INFO_USBMDL, productName);
        discoveredPrinterInfo.put(PRINTER_INFO_PRODUCT, productName);

        // Bluetooth printers have no IP endpoint, so host and port stay empty and the MAC address
        // in the serial-number field identifies the device.
        discoveredPrinterInfo.put(PRINTER_INFO_HOST, "");
        discoveredPrinterInfo.put(PRINTER_INFO_PORT, "");

        discoveredPrinterInfo.put(PRINTER_INFO_SERIAL_NUMBER, device.getAddress());
        discoveredPrinterInfo.put(PRINTER_INFO_DEVICE_CLASS, deviceClassBT);
        discoveredPrinterInfo.put(PRINTER_INFO_DEVICE_STATUS, "");

        LWPrintLogger.d(LWPrintDiscoverPrinter.class.getSimpleName(), "makePrinterInfoFromBluetoothDevice: " + discoveredPrinterInfo.toString());

        return discoveredPrinterInfo;
    }

    /**
     * Like the classic version, but it uses the name passed in, gives "" as product when nothing
     * matches, and uses the _ble type suffix.
     */
    private Map<String, String> makePrinterInfoFromBLEDevice(BluetoothDevice device, String deviceName)
    {
        String deviceClass = "Unknown";
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        // getBLEDeviceClass is called only when a class exists, because its fallback dereferences
        // getBluetoothClass().
        if (bluetoothClass != null) deviceClass = getBLEDeviceClass(device, deviceName);

        Map<String, String> discoveredPrinterInfo = new HashMap<>();

        //Serviceの設定
        discoveredPrinterInfo.put(PRINTER_INFO_NAME, deviceName != null ? deviceName : "Unknown");
        discoveredPrinterInfo.put(PRINTER_INFO_DOMAIN, "local.");
        discoveredPrinterInfo.put(PRINTER_INFO_TYPE, "_pdl-datastream._ble.");
        String productName = "";
        if(deviceName != null) {
            Map<String, String> supportModelsMap = new LWPrintProductInformation().getSupportModels();
            Set<String> productKeys = supportModelsMap.keySet();
            Iterator<String> productIterator = productKeys.iterator();
            while (productIterator.hasNext()) {
                String key = productIterator.next();
                if (deviceName.indexOf(key) != -1) {
                    productName = supportModelsMap.get(key);
                    break;
                }
            }
        }
        discoveredPrinterInfo.put(PRINTER_INFO_USBMDL, productName);
        discoveredPrinterInfo.put(PRINTER_INFO_PRODUCT, productName);

        discoveredPrinterInfo.put(PRINTER_INFO_HOST, "");
        discoveredPrinterInfo.put(PRINTER_INFO_PORT, "");

        discoveredPrinterInfo.put(PRINTER_INFO_SERIAL_NUMBER, device.getAddress());
        discoveredPrinterInfo.put(PRINTER_INFO_DEVICE_CLASS, deviceClass);
        discoveredPrinterInfo.put(PRINTER_INFO_DEVICE_STATUS, "");

        LWPrintLogger.d(LWPrintDiscoverPrinter.class.getSimpleName(), "makePrinterInfoFromBLEDevice: " + discoveredPrinterInfo.toString());

        return discoveredPrinterInfo;
    }

    /**
     * Gives "PRINTER" whenever the name matches a model, whatever the class bits say; otherwise it
     * gives the platform class label.
     */
    private String getBLEDeviceClass(BluetoothDevice device, String deviceName) {
        String deviceClass;

        if (isSearchModelForBLE(device, deviceName)) {
            deviceClass = "PRINTER";
        } else {
            deviceClass = getBTDeviceClass(device.getBluetoothClass().getDeviceClass());
        }

        return deviceClass;
    }

    /**
     * Cancels a discovery already under way before starting, so the scan begins fresh. It starts
     * one inquiry only; ACTION_DISCOVERY_FINISHED does not start another.
     */
    private void doDiscovery() {
        try {
            if (btAdapter.isDiscovering()) btAdapter.cancelDiscovery();
            btAdapter.startDiscovery();
        } catch (Exception e) {
            LWPrintLogger.w(TAG, "Can not start discovery", e);
        }
    }


    // BroadcastReceiverによる受信
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @ Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Runs on the main thread for each device the classic inquiry finds, under the same
            // model filter as bonded devices.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {            // When discovery finds a device
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);      // Get the BluetoothDevice object from the Intent
                if(device != null) {
                    // Bonded devices are skipped because getPairedDevices has already reported
                    // them in this run.
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        String deviceName = device.getName();
                        String deviceHardwareAddress = device.getAddress(); // MAC address
                        String deviceClassBT = "Unknown";
                        BluetoothClass bluetoothClass = device.getBluetoothClass();
                        if(bluetoothClass != null) deviceClassBT = getBTDeviceClass(bluetoothClass.getDeviceClass());
                        LWPrintLogger.d(TAG, "BluetoothDevice.ACTION_FOUND: Device name=" + deviceName + ", MAC address=" + deviceHardwareAddress + ", Device Class=" + deviceClassBT);
                        if (bluetoothClass != null && listener != null && isSearchModelForBluetooth(device)) {
                            Map<String, String> detailMap = makePrinterInfoFromBluetoothDevice(device);
                            synchronized(lockObject) {
                                listener.onFindPrinter(LWPrintDiscoverPrinter.this, detailMap);
                            }
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Only logged; discovery is not restarted when the inquiry ends.
                LWPrintLogger.d(TAG, "BluetoothDevice.ACTION_DISCOVERY_FINISHED");
            }
        }
    };

    /**
     * Runs three phases in order: report bonded classic devices, scan BLE for BLE_SCAN_PERIOD,
     * then stop BLE, register the receiver and start the classic inquiry. One instance serves one
     * start/stop pair.
     */
    public class DiscoverBluetoothAndBLETask {
        private static final int BLE_SCAN_PERIOD = 10*1000;

        /**
         * Volatile because the handler thread sets it and the executor thread reads it. It stays
         * false when stopTask runs before the switch to classic discovery, so no unregister is
         * tried then.
         */
        private volatile boolean isReceiverRegistered = false;

        /**
         * The single-thread executor runs the start and stop jobs in submission order, and the
         * handler thread hosts the delayed switch from BLE to classic discovery.
         */
        private ExecutorService executorService;
        private HandlerThread handlerThread;
        private Handler handler;

        private DiscoverBLETask mDiscoverBLETask;

        /**
         * Starts its HandlerThread at once. Only stopTask quits it, so every instance that is
         * built needs a stopTask.
         */
        public DiscoverBluetoothAndBLETask() {
            executorService = Executors.newSingleThreadExecutor();
            handlerThread = new HandlerThread(getClass().getSimpleName());
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        public void startTask() {
            try {
                // After stopTask has shut the executor down this does nothing; a new instance is
                // needed for another run.
                if (!executorService.isShutdown()) {
                    LWPrintLogger.d(TAG, "DiscoverBluetoothAndBLETask: started");

                    executorService.submit(() -> {
                        try {
                            if (!isBluetoothSupported) {
                                LWPrintLogger.d(TAG, "Bluetooth is not available");
                            } else if (btAdapter != null && btAdapter.isEnabled()) {
                                // Bonded classic devices are reported before the BLE scan starts,
                                // on the executor thread.
                                getPairedDevices();

                                // BLEスキャンを10秒後に終了後Bluetoothのスキャンを開始する
                                mDiscoverBLETask = new DiscoverBLETask();
                                mDiscoverBLETask.startTask();
                                // Runs on the handler thread BLE_SCAN_PERIOD after this job, i.e.
                                // 10 s into the run. The BLE scan stops before classic discovery
                                // begins, so the two never scan together.
                                handler.postDelayed(() -> {
                                    mDiscoverBLETask.stopTask();
                                    mDiscoverBLETask = null;

                                    // The same receiver is registered once for each action; a
                                    // single unregisterReceiver call later removes both
                                    // registrations.
                                    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                                    // The overload with a flag exists from API 33 (TIRAMISU);
                                    // older versions use the two-argument form.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        _context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                                    } else {
                                        _context.registerReceiver(receiver, filter);
                                    }

                                    filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        _context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                                    } else {
                                        _context.registerReceiver(receiver, filter);
                                    }

                                    // Set only after both registrations, so stopTask unregisters
                                    // only once the receiver really is in place.
                                    isReceiverRegistered = true;

                                    doDiscovery();
                                }, BLE_SCAN_PERIOD);
                            } else {
                                LWPrintLogger.e(TAG, "Bluetooth is not enabled");
                            }
                        } catch (Exception ex) {
                            LWPrintLogger.e(TAG, "Can not start discovery Bluetooth and BLE" + ex);
                        }
                    });
                }
            } catch (Exception ex) {
            }
        }

        /**
         * Queues the teardown behind the start job and then shuts the executor down, so a stop
         * that comes right after a start still runs after it.
         */
        public void stopTask() {
            // stopDiscover clears btAdapter before this job runs, so the job uses the adapter
            // read here.
            final BluetoothAdapter adapter = btAdapter;
            try {
                if (!executorService.isShutdown()) {
                    executorService.submit(() -> {
                        try {
                            // Stops the inner BLE task if the 10 s switch has not happened yet;
                            // after the switch it is already null.
                            if(mDiscoverBLETask != null) {
                                mDiscoverBLETask.stopTask();
                                mDiscoverBLETask = null;
                            }
                        } catch (Exception ex) {
                            LWPrintLogger.e(TAG, "BLEStopError: " + ex.getMessage());
                        }

                        try {
                            if (adapter != null && adapter.isDiscovering()) {
                                adapter.cancelDiscovery();
                            }
                        } catch (Exception ex) {
                            LWPrintLogger.e(TAG, "BluetoothStopError: " + ex.getMessage());
                        } finally {
                            try {
                                // Unregisters only what was registered, since unregisterReceiver
                                // throws for a receiver that is not registered.
                                if (isReceiverRegistered) {
                                    _context.unregisterReceiver(receiver);
                                    isReceiverRegistered = false;
                                }
                            } catch (Exception ex) {
                                LWPrintLogger.w(TAG, "ReceiverUnregisterError: " + ex.getMessage());
                            }
                        }

                        // Drops the pending delayed switch, so a stop within the first 10 s never
                        // starts classic discovery, and then lets the handler thread end.
                        handler.removeCallbacksAndMessages(null);
                        handlerThread.quitSafely();

                        LWPrintLogger.d(TAG, "DiscoverBluetoothAndBLETask: stopped");
                    });
                }
                // shutdown still runs the job queued above but refuses later submissions, which
                // makes this object one-shot.
                executorService.shutdown();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Classic-only discovery: register the receiver, report bonded devices, then start one
     * inquiry, all on one executor thread.
     */
    public class DiscoverBluetoothTask {

        private ExecutorService executorService;

        public DiscoverBluetoothTask() {
            executorService = Executors.newSingleThreadExecutor();
        }

        public void startTask() {
            try {
                if (!executorService.isShutdown()) {
                    LWPrintLogger.d(TAG, "DiscoverBluetoothTask: started");
                    executorService.submit(() -> {
                        // The stop job queues behind this job, so a stop issued within this first
                        // second still runs after the start has finished.
                        try { Thread.sleep(1000); } catch (Exception ex) {}

                        try {
                            if (!isBluetoothSupported) {
                                LWPrintLogger.d(LWPrintDiscoverPrinter.class.getSimpleName(), "Bluetooth is not available");
                            } else if (btAdapter != null && btAdapter.isEnabled()) {
                                // The receiver is registered before the inquiry starts so that no
                                // ACTION_FOUND broadcast is missed.
                                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    _context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                                } else {
                                    _context.registerReceiver(receiver, filter);
                                }

                                filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    _context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                                } else {
                                    _context.registerReceiver(receiver, filter);
                                }

                                getPairedDevices();
                                doDiscovery();
                                LWPrintLogger.d(LWPrintDiscoverPrinter.class.getSimpleName(), "start discover Bluetooth");
                            } else {
                                LWPrintLogger.e(LWPrintDiscoverPrinter.class.getSimpleName(), "Bluetooth is not enabled");
                            }
                        } catch (Exception e) {
                            LWPrintLogger.w(LWPrintDiscoverPrinter.class.getSimpleName(), "", e);
                        }
                    });
                }
            } catch (Exception ex) {
            }
        }

        public void stopTask() {
            // stopDiscover clears btAdapter before this job runs, so the job uses the adapter
            // read here.
            final BluetoothAdapter adapter = btAdapter;
            try {
                if (!executorService.isShutdown()) {
                    executorService.submit(() -> {
                        try {
                            if (adapter != null && adapter.isDiscovering()) {
                                adapter.cancelDiscovery();
                            }
                        } catch (Exception ex) {
                            LWPrintLogger.e(TAG, "BluetoothStopError: " + ex.getMessage());
                        } finally {
                            try {
                                // Unregisters without a registered check. When the start job never
                                // registered (for example with Bluetooth off), the exception is
                                // caught and logged as a warning.
                                _context.unregisterReceiver(receiver);
                            } catch (Exception ex) {
                                LWPrintLogger.w(TAG, "ReceiverUnregisterError: " + ex.getMessage());
                            }
                        }

                        LWPrintLogger.d(TAG, "DiscoverBluetoothTask: stopped");
                    });
                }
                // As in the combined task, the queued stop job still runs, and the object cannot
                // be started again.
                executorService.shutdown();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * BLE-only discovery: report bonded LE devices, then scan with the service-UUID filter until
     * stopTask. The combined task also uses it for its first 10 s.
     */
    public class DiscoverBLETask {
        private ExecutorService executorService;
        /**
         * MAC addresses already handled in this run. Bonded matches and scan results share the
         * set, so a bonded printer seen again in a scan is not reported twice; stopTask empties
         * it.
         */
        private final Set<String> discoveredBLEDevices;

        public DiscoverBLETask() {
            executorService = Executors.newSingleThreadExecutor();
            discoveredBLEDevices = new HashSet<>();
        }

        /**
         * The start job reads the outer btAdapter on the executor thread; stopTask later stops
         * whatever scanner that job stored.
         */
        public void startTask() {
            try {
                if (!executorService.isShutdown()) {
                    LWPrintLogger.d(TAG, "DiscoverBLETask: started");
                    executorService.submit(() -> {
                        try {
                            if (!isBluetoothSupported) {
                                LWPrintLogger.d(LWPrintDiscoverPrinter.class.getSimpleName(), "Bluetooth is not available");
                            } else if (btAdapter != null && btAdapter.isEnabled()) {

                                getPairedBLEDevices();

                                // getBluetoothLeScanner returns null while Bluetooth is off, in
                                // which case only the bonded devices are reported.
                                bluetoothLeScanner = btAdapter.getBluetoothLeScanner();
                                if (bluetoothLeScanner != null) {
                                    bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
                                    LWPrintLogger.d(TAG, "start discover BLE");
                                } else {
                                    LWPrintLogger.e(TAG, "BluetoothLeScanner is not available");
                                }
                            } else {
                                LWPrintLogger.e(TAG, "Bluetooth is not enabled");
                            }
                        } catch (Exception e) {
                            LWPrintLogger.e(TAG, "Can not start discovery BLE" + e);
                        }
                    });
                }
            } catch (Exception ex) {
            }
        }

        public void stopTask() {
            try {
                if (!executorService.isShutdown()) {
                    executorService.submit(() -> {
                        try {
                            if (bluetoothLeScanner != null) {
                                bluetoothLeScanner.stopScan(scanCallback);
                            }
                        } catch (Exception e) {
                            LWPrintLogger.e(TAG, "", e);
                        } finally {
                            // Cleared in finally so that a stopScan that throws still leaves no
                            // scanner behind.
                            bluetoothLeScanner = null;
                            discoveredBLEDevices.clear();
                        }

                        LWPrintLogger.d(TAG, "DiscoverBLETask: stopped");
                    });
                }
                executorService.shutdown();
            } catch (Exception ex) {
            }
        }

        private final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // The name is taken from the advertisement's scan record, not from
                // device.getName(), and passed on to the filter and the map builder.
                BluetoothDevice device = result.getDevice();
                String deviceClass = "Unknown";
                BluetoothClass bluetoothClass = device.getBluetoothClass();
                if (bluetoothClass != null) deviceClass = getBTDeviceClass(bluetoothClass.getDeviceClass());
                String deviceName = Objects.requireNonNull(result.getScanRecord()).getDeviceName();
                String deviceHardwareAddress = device.getAddress(); // MAC address
                // A device is marked before the model check, so a non-matching device is logged
                // once and then ignored for the rest of the run.
                if (!discoveredBLEDevices.contains(deviceHardwareAddress)) {
                    discoveredBLEDevices.add(deviceHardwareAddress);
                    LWPrintLogger.d(TAG, "BLEDevice.ACTION_FOUND: Device name=" + deviceName + ", MAC address=" + deviceHardwareAddress + ", Device Class=" + deviceClass);
                    if (bluetoothClass != null && listener != null && isSearchModelForBLE(device, deviceName)) {
                        Map<String, String> detailMap = makePrinterInfoFromBLEDevice(device, deviceName);
                        synchronized(lockObject) {
                            listener.onFindPrinter(LWPrintDiscoverPrinter.this, detailMap);
                        }
                    }
                }
                super.onScanResult(callbackType, result);
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Only logged; the scan is not retried.
                LWPrintLogger.e(TAG, "BLE Scan failed... Error code: " + errorCode);
                super.onScanFailed(errorCode);
            }
        };

        /**
         * Looks only at bonded devices of type DEVICE_TYPE_LE, so dual-mode bonded devices are not
         * reported here. A device is marked as discovered only when it matches.
         */
        private void getPairedBLEDevices()
        {
            try {
                Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice d : pairedDevices) {
                        if(d.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                            String deviceName = d.getName();
                            String deviceHardwareAddress = d.getAddress(); // MAC address
                            String deviceClass = "Unknown";
                            BluetoothClass bluetoothClass = d.getBluetoothClass();
                            if (bluetoothClass != null) deviceClass = getBLEDeviceClass(d, deviceName);
                            if (bluetoothClass != null && listener != null && isSearchModelForBLE(d, deviceName)) {
                                LWPrintLogger.d(TAG, "BLE Bonded Devices: Device name=" + deviceName + ", MAC address=" + deviceHardwareAddress + ", Device Class=" + deviceClass);
                                discoveredBLEDevices.add(deviceHardwareAddress);
                                Map<String, String> detailMap = makePrinterInfoFromBLEDevice(d, deviceName);
                                synchronized(lockObject) {
                                    listener.onFindPrinter(LWPrintDiscoverPrinter.this, detailMap);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LWPrintLogger.w(TAG, "Can not get bonded devices", e);
            }
        }
    }

    //Wi－Fi対応
    public class DiscoverWifiTask extends DiscoverBonjourTask {
        /**
         * onPostExecute runs on the main thread after the browse setup finishes, and hands off to
         * the Wi-Fi Direct search. This happens only on a full start, never on a restart.
         */
        @Override
        protected void onPostExecute(Object result) {
            new DiscoverWifiDirectTask().execute();
        }
    }

    /**
     * Sets up the browse: it builds the phone's address, creates dns if needed, adds the
     * serviceListener for each type and finally clears mRestarting.
     */
    public class DiscoverBonjourTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            try {
                //Bonjour開始
                int ipAddress = wifi.getConnectionInfo().getIpAddress();
                InetAddress inetAddress;
                // getIpAddress packs the address low byte first. Example: 0x04030201 becomes the
                // bytes {1, 2, 3, 4}, in that order.
                inetAddress = InetAddress.getByAddress(new byte[] { (byte) (ipAddress & 0xFF),
                        (byte) (ipAddress >> 8 & 0xFF), (byte) (ipAddress >> 16 & 0xFF),
                        (byte) (ipAddress >> 24 & 0xFF) });

                // A stop that arrived while the address was being read ends the browse here and
                // releases stopDiscover's wait.
                if (mStopDiscover) {
                    mRestarting = false;
                    return null;
                }

                LWPrintLogger.d(LWPrintDiscoverPrinter.class.getSimpleName(), "start discover Wi-Fi: IP address=" + Formatter.formatIpAddress(ipAddress));
                // Reuses an existing manager. After closeNsdManager it is null, so a restart gets
                // a new one.
                if (dns == null) {
                    dns = new NsdManager(inetAddress);
                }
                LWPrintLogger.d(LWPrintDiscoverPrinter.class.getSimpleName(), "start discover Wi-Fi: Bonjour started");
            }catch (Exception e){
                LWPrintLogger.w(LWPrintDiscoverPrinter.class.getSimpleName(), "", e);
            }
            // Runs even when the block above threw. With dns still null nothing is added, yet
            // mRestarting is cleared below in either case.
            if(types != null) {
                for (int i = 0; i < types.length; i++) {
                    if (dns != null) dns.addServiceListener(types[i], serviceListener);
                }
            }
            // Clearing the flag here lets a waiting stopDiscover continue; it also ends the
            // restart begun by the timer.
            mRestarting = false;
            return null;
        }
    }

    //Listenerの生成
    private ServiceListener serviceListener = new ServiceListener(){
        // Printers are reported from serviceResolved, not here; this handler only asks dns for the
        // details of the named service.
        @Override
        public void serviceAdded(ServiceEvent event) {
            LWPrintLogger.d(LWPrintDiscoverPrinter.class.getSimpleName(), "Service Added: name:" + event.getName() + " type:"+event.getType());
            if(dns != null) dns.requestServiceInfo(event.getType(), event.getName(), 1);
        }

        // Reports the removal with no model filter. The host is null when the event carries no
        // address, and product and usb_MDL stay "" when the TXT record cannot be parsed.
        @Override
        public void serviceRemoved(ServiceEvent event) {
        	InetAddress host[] = event.getInfo().getInetAddresses();
        	String ipAddress = null;
        	if(host != null && host.length > 0) ipAddress = host[0].getHostAddress();
        	String product = "";
        	String usb_mdl = "";
        	try {
        		product = parseServiceInfo(event.getInfo().getTextBytes(), "product");
        		usb_mdl = parseServiceInfo(event.getInfo().getTextBytes(), "usb_MDL");
        	}catch(Exception e) {}

            LWPrintLogger.d(LWPrintDiscoverPrinter.class.getSimpleName(), "Service Removed: name:"+event.getInfo().getName()+" host:"+ipAddress+" port:"+event.getInfo().getPort()+ " type:"+ event.getInfo().getType()+" domain:" + event.getInfo().getDomain() + " product:" + product + " usb_MDL:" + usb_mdl);
            if(listener != null) {
                Map<String, String> detailMap = new HashMap<String, String>();
                detailMap.put(PRINTER_INFO_NAME, event.getInfo().getName());
                detailMap.put(PRINTER_INFO_PRODUCT, product);
                detailMap.put(PRINTER_INFO_USBMDL, usb_mdl);
                detailMap.put(PRINTER_INFO_HOST, ipAddress);
                detailMap.put(PRINTER_INFO_PORT, String.valueOf(event.getInfo().getPort()));
                detailMap.put(PRINTER_INFO_TYPE, event.getInfo().getType());
                detailMap.put(PRINTER_INFO_DOMAIN, event.getInfo().getDomain());
                detailMap.put(PRINTER_INFO_SERIAL_NUMBER, "");
                detailMap.put(PRINTER_INFO_DEVICE_CLASS, "");
                detailMap.put(PRINTER_INFO_DEVICE_STATUS, "");
                // Besides the fixed keys, the map also holds the event's name as a key with a null
                // value.
                detailMap.put(event.getName(), null);
                synchronized(lockObject) {
                    listener.onRemovePrinter(LWPrintDiscoverPrinter.this, detailMap);
                }
            }
        }

        // Reports a resolved service when its TXT "product" value passes isSearchModel. The first
        // address becomes the host, and each report adds one to mNotifyCount, which keeps the
        // watchdog from restarting.
        @Override
        public void serviceResolved(ServiceEvent event) {
        	InetAddress host[] = event.getInfo().getInetAddresses();
        	String ipAddress = null;
        	String product = "";
        	String usb_mdl = "";
        	if(host != null && host.length > 0) ipAddress = host[0].getHostAddress();
        	try {
        		product = parseServiceInfo(event.getInfo().getTextBytes(), "product");
        		usb_mdl = parseServiceInfo(event.getInfo().getTextBytes(), "usb_MDL");
        	}catch(Exception e) {}

            LWPrintLogger.d(LWPrintDiscoverPrinter.class.getSimpleName(), "Service Resolved: name:" + event.getInfo().getName()+" host:"+ipAddress+" port:"+event.getInfo().getPort() + " type:"+ event.getInfo().getType()+" domain:" + event.getInfo().getDomain() + " product:" + product + " usb_MDL:" + usb_mdl);
            // isSearchModel needs an exact product match; a null model list accepts every product.
            if(listener != null && isSearchModel(product)) {
                Map<String, String> detailMap = new HashMap<String, String>();
                detailMap.put(PRINTER_INFO_NAME, event.getInfo().getName());
                detailMap.put(PRINTER_INFO_PRODUCT, product);
                detailMap.put(PRINTER_INFO_USBMDL, usb_mdl);
                detailMap.put(PRINTER_INFO_HOST, ipAddress);
                detailMap.put(PRINTER_INFO_PORT, String.valueOf(event.getInfo().getPort()));
                detailMap.put(PRINTER_INFO_TYPE, event.getInfo().getType());
                detailMap.put(PRINTER_INFO_DOMAIN, event.getInfo().getDomain());
                detailMap.put(PRINTER_INFO_SERIAL_NUMBER, "");
                detailMap.put(PRINTER_INFO_DEVICE_CLASS, "");
                detailMap.put(PRINTER_INFO_DEVICE_STATUS, "");
                synchronized(lockObject) {
                    listener.onFindPrinter(LWPrintDiscoverPrinter.this, detailMap);
                    // Counted inside the lock, together with the notification it stands for.
                    mNotifyCount++;
                }
            }
        }

        // 情報TXTレコードの解析メソッド
        private String parseServiceInfo(byte[] bytes,String target){
        	// Walks a TXT record made of length-prefixed "key=value" strings. Example: the byte 9
        	// followed by "product=X" gives length 9, the substring "product=X" and the map entry
        	// product to "X", after which i moves to 10.
        	String info = new String(bytes);
        	HashMap<String, String> map = new HashMap<String, String>();
        	int length;
        	int i=0;
        	for(; i < bytes.length;){
        		// Masking with 0xFF reads the length byte as 0 to 255 instead of a negative value.
        		length = 0xFF & bytes[i];
        		i++;
        		// A string that runs past the end stops the walk; the entries read so far are
        		// kept. The offsets into info match byte offsets only while each byte decodes to
        		// one character.
        		if (i + length > info.length()) break;
    			String textBytes = info.substring(i, i+length);
       			int index = textBytes.indexOf("=");
       			// Strings without "=" are skipped, and a repeated key keeps its last value.
       			if(index != -1){
       				map.put(textBytes.substring(0, index), textBytes.substring(index+1));
       			}
        		i = i + length;
        	}

    		// A missing key gives "", never null.
    		if(map.containsKey(target)){
    			return map.get(target);
    		} else {
    			return "";
    		}
        }
    };

    /**
     * Starts the Wi-Fi Direct search on an AsyncTask thread one second after the browse setup.
     * Found and lost peers then come in through addPeersDevice and removePeersDevice.
     */
    public class DiscoverWifiDirectTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... paramArgs) {

            try { Thread.sleep(1000); } catch (Exception e) {}

            //lwprint初期化
            if (lwprint == null) {
                // Created only once per instance and reused by getDeviceInformation for every
                // peer.
                lwprint = new LWPrint(_context);
            }

            //通知済みプリンターのListを初期化
            if(mListCache != null){
                // Dropping the previous list means every printer is reported again in the new
                // session.
                mListCache.clear();
                mListCache = null;
            }
            mListCache = new ArrayList<String>();

            //mWifiDirectManager生成
            if(mWifiDirectManager == null){

                try{
                    // If the manager cannot be built, the task logs and returns, and Wi-Fi Direct
                    // stays off for this session.
                    mWifiDirectManager = new LWPrintDiscoverPrinterWifiDirect(_context, LWPrintDiscoverPrinter.this);

                }catch(Exception e){
                    LWPrintLogger.w(LWPrintDiscoverPrinter.class.getSimpleName(), "", e);
                    return null;
                }
            }

            //Wi-Fi Directを使った探索
            mWifiDirectManager.startDiscover();

            LWPrintLogger.d(LWPrintDiscoverPrinter.class.getSimpleName(), "start discover Wi-Fi Direct");

            return null;
        }
    }


    /*** Wi-Fi Direct使用時のアクセス対応 Start ***/

    private synchronized Map<String, String> getDeviceInformation(Map<String, String> detailMap){

        // Synchronized on this so that the setPrinterInformation and getDeviceInformation pair on
        // the shared lwprint is not interleaved by another thread. It returns null until lwprint
        // exists.
        Map<String, String> deviceInformation = null;

        if(lwprint != null){

            lwprint.setPrinterInformation(detailMap);
            deviceInformation = lwprint.getDeviceInformation();
        }

        return deviceInformation;
    }

    /**
     * Reports a peer once per session, keyed by MAC address. The peer must give device information
     * whose usb model is non-empty and contained in a model entry; otherwise it is not reported
     * and is asked about again on its next add.
     */
    protected void addPeersDevice(String deviceName, String ipAddress, String macAddress, String deviceClass, int deviceStatus){
        LWPrintLogger.d(TAG, "Wi-Fi Direct: add peers device - Device name=" + deviceName + ", IP address="+ ipAddress + ", MAC address=" + macAddress + ", Device Type=" + deviceClass + ", Device Status=" + deviceStatus);

        if(!mListCache.contains(macAddress)){

            Map<String, String> detailMap = makePrinterInfoFromWifiP2pDevice(deviceName, ipAddress, macAddress, deviceClass, deviceStatus);
            // The device information reflects the map just built, because getDeviceInformation
            // passes that map to lwprint first.
            Map<String, String> deviceInformation = getDeviceInformation(detailMap);

            if (deviceInformation != null) {

                String usbMdl = deviceInformation.get(PRINTER_INFO_USBMDL);

                if(listener != null && isSearchModelForWifiDirect(usbMdl)){

                    // The model from the device information replaces the one guessed from the
                    // name; when it is empty the guessed model stays.
                    if(!TextUtils.isEmpty(usbMdl)){
                        detailMap.put(PRINTER_INFO_USBMDL, usbMdl);
                    }
                    synchronized(lockObject) {
                        LWPrintLogger.d(TAG, "Wi-Fi Direct: notify found printer - " + deviceName + "/" + macAddress);
                        listener.onFindPrinter(LWPrintDiscoverPrinter.this, detailMap);
                        // The MAC address is recorded only after the notification, inside the same
                        // lock, so a later removePeersDevice can find it.
                        mListCache.add(macAddress);
                    }
                }
            }
        }
    }

    /**
     * Reports a removal only for a MAC address that addPeersDevice reported, and applies the same
     * device-information and model checks before the entry is dropped.
     */
    protected void removePeersDevice(String deviceName, String ipAddress, String macAddress, String deviceClass, int deviceStatus){
        LWPrintLogger.d(TAG, "Wi-Fi Direct: remove peers device - Device name=" + deviceName + ", IP address="+ ipAddress + ", MAC address=" + macAddress + ", Device Type=" + deviceClass + ", Device Status=" + deviceStatus);

        if(mListCache.contains(macAddress)) {

            Map<String, String> detailMap = makePrinterInfoFromWifiP2pDevice(deviceName, ipAddress, macAddress, deviceClass, deviceStatus);
            Map<String, String> deviceInformation = getDeviceInformation(detailMap);

            if (deviceInformation != null) {

                String usbMdl = deviceInformation.get(PRINTER_INFO_USBMDL);

                if(listener != null && isSearchModelForWifiDirect(usbMdl)){

                    if(!TextUtils.isEmpty(usbMdl)){
                        detailMap.put(PRINTER_INFO_USBMDL, usbMdl);
                    }
                    synchronized(lockObject) {
                        LWPrintLogger.d(TAG, "Wi-Fi Direct: notify remove printer - " + deviceName + "/" + macAddress);
                        listener.onRemovePrinter(LWPrintDiscoverPrinter.this, detailMap);
                        mListCache.remove(macAddress);
                    }
                }
            }
        }
    }

    /**
     * Builds the Wi-Fi Direct map: the peer's IP address as host, the MAC address as serial
     * number, the status as a decimal string, and the _wifidirect type suffix.
     */
    private Map<String, String> makePrinterInfoFromWifiP2pDevice(String deviceName, String deviceIpAddress, String deviceMacAddress, String deviceClass, int deviceStatus) {

        Map<String, String> detailMap = new HashMap<String, String>();

        //Serviceの設定
        String productName = "LW-1000P";
        // Product lookup works as in the Bluetooth map: the first supported-model key found in the
        // name, with a fixed default when the name is null or nothing matches.
        detailMap.put(PRINTER_INFO_NAME, (deviceName == null) ? "Unknown" : deviceName);
        detailMap.put(PRINTER_INFO_DOMAIN, "local.");
        detailMap.put(PRINTER_INFO_TYPE, "_pdl-datastream._wifidirect.");

        if(deviceName != null) {
            Map<String, String> supportModelsMap = new LWPrintProductInformation().getSupportModels();
            Set<String> productKeys = supportModelsMap.keySet();
            Iterator<String> productIterator = productKeys.iterator();
            while (productIterator.hasNext()) {
                String key = productIterator.next();
                if (deviceName.indexOf(key) != -1) {
                    productName = supportModelsMap.get(key);
                    break;
                }
            }
        }
        detailMap.put(PRINTER_INFO_USBMDL, productName);
        // PRODUCT carries the raw device name, which may be null, while USBMDL carries the
        // looked-up model.
        detailMap.put(PRINTER_INFO_PRODUCT, deviceName);

        detailMap.put(PRINTER_INFO_HOST, deviceIpAddress);
        detailMap.put(PRINTER_INFO_PORT, "");

        detailMap.put(PRINTER_INFO_SERIAL_NUMBER, deviceMacAddress);
        detailMap.put(PRINTER_INFO_DEVICE_CLASS, deviceClass);
        detailMap.put(PRINTER_INFO_DEVICE_STATUS, String.valueOf(deviceStatus));

        LWPrintLogger.d(LWPrintDiscoverPrinter.class.getSimpleName(), "makePrinterInfoFromWifiP2pDevice: " + detailMap.toString());

        return detailMap;
    }

    /**
     * Reverses the containment used for Bluetooth: it is true when some model entry contains the
     * given string. Example: "AB" matches the entry "AB-1", while an empty or null model never
     * matches.
     */
    private boolean isSearchModelForWifiDirect(String model){

        boolean ret = false;

        if(TextUtils.isEmpty(model)){
            return ret;
        }

        for (int i=0; i<this._models.length; i++) {

            int index = _models[i].indexOf(model);

            if (index != -1) {
                return true;
            }
        }
        return ret;
    }

    /*** Wi-Fi Direct使用時のアクセス対応 End ***/


    public void stopDiscover() {
        // Blocks the calling thread for up to RESTART_TIMEOUT while a restart is in progress, then
        // tears down Wi-Fi Direct, Bluetooth and the browse in that order.
        LWPrintLogger.d(TAG, "stopDiscover is called - restarting=" + mRestarting);
        // Set first, so that a timer run or a browse already queued returns early instead of
        // starting new work.
        mStopDiscover = true;
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        // Wi-Fi接続の再接続中は終了待ち
        long startTime = System.currentTimeMillis();
        // Polls every 100 ms. After 10 s it gives up waiting and continues with the teardown
        // anyway.
        while (mRestarting) {
            if (System.currentTimeMillis() - startTime > RESTART_TIMEOUT) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        LWPrintLogger.d(TAG, "stopDiscover: stopping...");
        // Cleared before the paths stop, so events that arrive during teardown are dropped by the
        // null checks in every handler.
        listener = null;

        //Wi-Fi Direct
        if(mWifiDirectManager != null){
            mWifiDirectManager.stopDiscover();
            mWifiDirectManager = null;
        }

        // Repeats the test from startDiscover, so it stops exactly the task class that was created
        // there.
        if(modeBluetooth) {
            if(this._connectionType.contains(LWPrintDiscoverConnectionType.ConnectionTypeAll)
                    || (this._connectionType.contains(LWPrintDiscoverConnectionType.ConnectionTypeBluetooth)
                        && this._connectionType.contains(LWPrintDiscoverConnectionType.ConnectionTypeBLE))) {
                discoverBluetoothAndBLETask.stopTask();
            } else if(this._connectionType.contains(LWPrintDiscoverConnectionType.ConnectionTypeBluetooth)){
                discoverBluetoothTask.stopTask();
            } else if(this._connectionType.contains(LWPrintDiscoverConnectionType.ConnectionTypeBLE)) {
                discoverBLETask.stopTask();
            }
            // Cleared after the stop jobs have been queued; those jobs use the adapter they
            // captured when they were queued.
            btAdapter = null;
        }

        // AsyncTask.execute runs tasks one at a time on a shared serial executor, so the close
        // happens after any browse or Wi-Fi Direct task already queued, and off the calling
        // thread.
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                closeNsdManager();
                return null;
            }
            @Override
            protected void onPostExecute(Object result){
                LWPrintLogger.d(LWPrintDiscoverPrinter.class.getSimpleName(), "stopDiscover: NsdManager closed");
            }
        }.execute();

        LWPrintLogger.d(TAG, "stopDiscover: stopped");
    }

    /**
     * Shared by restart and stop. It releases the multicast lock first, then removes the listener
     * for each type, unregisters, closes and nulls dns; when dns is already null only the lock is
     * released.
     */
    private void closeNsdManager() {
        // マルチキャストロックの開放
        disableMulticastOnWifi();
        // Bonjour（プリンター検索）停止
        if(dns != null) {
            if(this.types != null){
                for(int i=0; i<this.types.length; i++){
                    dns.removeServiceListener(types[i], serviceListener);
                }
            }

            dns.unregisterAllServices();
            dns.close();
            dns = null;
        }
    }

    // 入力されたモデル名がプリンタの名前として一致するかチェックする
    private boolean isSearchModel(String name){

        // Exact string match against the model list, unlike the substring checks used for
        // Bluetooth and BLE. A null list accepts every name.
        boolean ret = false;
        if(this._models == null || Arrays.asList(this._models).contains(name)){
            ret = true;
        }
        return  ret;
    }
    
    /**
     * BLUETOOTHCLASS_DEVICE_PRINTER maps to "PRINTER" so that it matches the BLE label. Unlisted values give
     * "UNKNOWN", which differs from the "Unknown" used when a device has no class.
     */
    private String getBTDeviceClass(int deviceClass) {
        String ret;

        // The switch compares the full value from getDeviceClass(), major and minor bits together,
        // so each case names one exact device kind.
        switch(deviceClass) {
            case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
                ret = "AUDIO_VIDEO_CAMCORDER";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
                ret = "AUDIO_VIDEO_CAR_AUDIO";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
                ret = "AUDIO_VIDEO_HANDSFREE";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
                ret = "AUDIO_VIDEO_HEADPHONES";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
                ret = "AUDIO_VIDEO_HIFI_AUDIO";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
                ret = "AUDIO_VIDEO_LOUDSPEAKER";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
                ret = "AUDIO_VIDEO_MICROPHONE";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
                ret = "AUDIO_VIDEO_PORTABLE_AUDIO";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
                ret = "AUDIO_VIDEO_SET_TOP_BOX";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
                ret = "AUDIO_VIDEO_UNCATEGORIZED";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VCR:
                ret = "AUDIO_VIDEO_VCR";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
                ret = "AUDIO_VIDEO_VIDEO_CAMERA";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
                ret = "AUDIO_VIDEO_VIDEO_CONFERENCING";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
                ret = "AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
                ret = "AUDIO_VIDEO_VIDEO_GAMING_TOY";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
                ret = "AUDIO_VIDEO_VIDEO_MONITOR";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
                ret = "AUDIO_VIDEO_WEARABLE_HEADSET";
                break;
            case BluetoothClass.Device.COMPUTER_DESKTOP:
                ret = "COMPUTER_DESKTOP";
                break;
            case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
                ret = "COMPUTER_HANDHELD_PC_PDA";
                break;
            case BluetoothClass.Device.COMPUTER_LAPTOP:
                ret = "COMPUTER_LAPTOP";
                break;
            case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
                ret = "COMPUTER_PALM_SIZE_PC_PDA";
                break;
            case BluetoothClass.Device.COMPUTER_SERVER:
                ret = "COMPUTER_SERVER";
                break;
            case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
                ret = "COMPUTER_UNCATEGORIZED";
                break;
            case BluetoothClass.Device.COMPUTER_WEARABLE:
                ret = "COMPUTER_WEARABLE";
                break;
            case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
                ret = "HEALTH_BLOOD_PRESSURE";
                break;
            case BluetoothClass.Device.HEALTH_DATA_DISPLAY:
                ret = "HEALTH_DATA_DISPLAY";
                break;
            case BluetoothClass.Device.HEALTH_GLUCOSE:
                ret = "HEALTH_GLUCOSE";
                break;
            case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
                ret = "HEALTH_PULSE_OXIMETER";
                break;
            case BluetoothClass.Device.HEALTH_PULSE_RATE:
                ret = "HEALTH_PULSE_RATE";
                break;
            case BluetoothClass.Device.HEALTH_THERMOMETER:
                ret = "HEALTH_THERMOMETER";
                break;
            case BluetoothClass.Device.HEALTH_UNCATEGORIZED:
                ret = "HEALTH_UNCATEGORIZED";
                break;
            case BluetoothClass.Device.HEALTH_WEIGHING:
                ret = "HEALTH_WEIGHING";
                break;
            case BluetoothClass.Device.PHONE_CELLULAR:
                ret = "PHONE_CELLULAR";
                break;
            case BluetoothClass.Device.PHONE_CORDLESS:
                ret = "PHONE_CORDLESS";
                break;
            case BluetoothClass.Device.PHONE_ISDN:
                ret = "PHONE_ISDN";
                break;
            case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
                ret = "PHONE_MODEM_OR_GATEWAY";
                break;
            case BluetoothClass.Device.PHONE_SMART:
                ret = "PHONE_SMART";
                break;
            case BluetoothClass.Device.PHONE_UNCATEGORIZED:
                ret = "PHONE_UNCATEGORIZED";
                break;
            case BLUETOOTHCLASS_DEVICE_PRINTER:
                ret = "PRINTER";
                break;
            case BluetoothClass.Device.TOY_CONTROLLER:
                ret = "TOY_CONTROLLER";
                break;
            case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE:
                ret = "TOY_DOLL_ACTION_FIGURE";
                break;
            case BluetoothClass.Device.TOY_GAME:
                ret = "TOY_GAME";
                break;
            case BluetoothClass.Device.TOY_ROBOT:
                ret = "TOY_ROBOT";
                break;
            case BluetoothClass.Device.TOY_UNCATEGORIZED:
                ret = "TOY_UNCATEGORIZED";
                break;
            case BluetoothClass.Device.TOY_VEHICLE:
                ret = "TOY_VEHICLE";
                break;
            case BluetoothClass.Device.WEARABLE_GLASSES:
                ret = "WEARABLE_GLASSES";
                break;
            case BluetoothClass.Device.WEARABLE_HELMET:
                ret = "WEARABLE_HELMET";
                break;
            case BluetoothClass.Device.WEARABLE_JACKET:
                ret = "WEARABLE_JACKET";
                break;
            case BluetoothClass.Device.WEARABLE_PAGER:
                ret = "WEARABLE_PAGER";
                break;
            case BluetoothClass.Device.WEARABLE_UNCATEGORIZED:
                ret = "WEARABLE_UNCATEGORIZED";
                break;
            case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
                ret = "WEARABLE_WRIST_WATCH";
                break;
            default:
                // Any value not listed, including printer classes other than
                // BLUETOOTHCLASS_DEVICE_PRINTER, gives "UNKNOWN".
                ret = "UNKNOWN";
                break;
        }
        return ret;
    }
    // Callbackの登録
    public void setCallback(LWPrintDiscoverPrinterCallback listener) {
        // Can be called before or during discovery, because each event reads this field when it
        // arrives. After stopDiscover it has to be set again.
        this.listener = listener;
    }
}
