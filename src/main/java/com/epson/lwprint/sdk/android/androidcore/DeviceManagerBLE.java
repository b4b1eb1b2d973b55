/*
 * Moves bytes to and from a printer over Bluetooth LE through one GATT service with TX, RX and
 * flow-control (FC) characteristics. connect() opens the link and waits on _connectLock for the
 * callback, which then discovers services, requests a larger MTU, enables notifications on TX and
 * FC and finally writes 0x01 to FC; only that write's acknowledgement sets _canWrite. write() cuts
 * data into MTU-sized RX chunks and pushes them through a queue that keeps one GATT operation in
 * flight, advancing it while the printer's FC notifications say ON, and readAll() returns values
 * that TX notifications appended to a list. Caller and callback threads meet on three lock objects
 * (_connectLock for state changes, _writeLock for the FC acknowledgement, _readLock for received
 * data) plus this object's monitor for the queue. disconnect() and a one-time automatic reconnect
 * after an early drop both reset per-connection fields through cleanup().
 */
package com.epson.lwprint.sdk.android.androidcore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.epson.lwprint.sdk.LWPrint;
import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.LWPrintUtil;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * BLE I/O Manager
 */
public class DeviceManagerBLE {
    // Unique identifier for either a service, characteristic or descriptor.
    public static class Uuid {
        /** DSPS service UUID. */
        public static final UUID DSPS_SERVICE = UUID.fromString(
                "0783b03e-8535-b5a0-7140-a304d2495cb7"
        );
        /** TX characteristic UUID. */
        public static final UUID TX_CHARACTERISTIC = UUID.fromString(
                "0783b03e-8535-b5a0-7140-a304d2495cb8"
        );
        /** RX characteristic UUID. */
        public static final UUID RX_CHARACTERISTIC = UUID.fromString(
                "0783b03e-8535-b5a0-7140-a304d2495cba"
        );

        /** Flow control characteristic UUID. */
        public static final UUID FLOW_CONTROL_CHARACTERISTIC = UUID.fromString(
                "0783b03e-8535-b5a0-7140-a304d2495cb9"
        );
        /**
         * Standard Bluetooth client characteristic configuration descriptor; writing it is what
         * turns notifications or indications on for its characteristic.
         */
        public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR = UUID.fromString(
                "00002902-0000-1000-8000-00805f9b34fb"
        );
    }

    /**
     * Specifies connection state.
     */
    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    /**
     * Logging tag taken from the runtime class's simple name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Attempts per round in connect(); with two rounds a device gets up to four connection
     * attempts.
     */
    private static final int RETRY_COUNT = 2;
    private static final int CONNECT_TIMEOUT = 10000; // 10 seconds in milliseconds
    private static final int DISCONNECT_TIMEOUT = 5000; // 5 seconds in milliseconds
    /**
     * Requested right after service discovery; when the change succeeds, onMtuChanged() sets
     * _chunkSize to 244.
     */
    private static final int REQUEST_MTU_SIZE = 247;

    /**
     * Written by the callbacks and by connectWithReflection(), reconnect() and disconnect();
     * isConnected() reads only this field, so CONNECTED means the link is up, not that the FC
     * handshake has finished.
     */
    private ConnectionState _connectionState = ConnectionState.DISCONNECTED;

    /**
     * Its printerInfo is what isPairingCanceled() passes to LWPrint to get the pairing status.
     */
    DeviceConnection _deviceConnection;
    private Context _context;

    /** Specifies a lock object for thread-safe connection. */
    private final Object _connectLock = new Object();
    /**
     * Guards _readValues; TX notifications and a canceled pairing notify it to wake readAll().
     */
    private final Object _readLock = new Object();
    /**
     * write() waits on this until the FC write is acknowledged or a canceled pairing wakes it.
     */
    private final Object _writeLock = new Object();
    /**
     * Operations waiting behind _gattOperationPending, run in FIFO order except retried writes,
     * which are put at the front.
     */
    private LinkedList<GattOperation> _gattQueue = new LinkedList<>();
    /**
     * Received TX notification values, oldest first; cleared by cleanup().
     */
    private LinkedList<byte[]> _readValues = new LinkedList<>();
    private BluetoothAdapter _bluetoothAdapter;
    private BluetoothDevice _connectDevice;
    private BluetoothGatt _bluetoothGatt;
    private BluetoothGattService _dspsService;
    private BluetoothGattCharacteristic _txCharacteristic;
    private BluetoothGattCharacteristic _rxCharacteristic;
    private BluetoothGattCharacteristic _fcCharacteristic;
    /**
     * Operation currently in flight, or null when the queue is idle. Set by executeGattOperation()
     * and cleared only by dequeueGattOperation(), so new operations wait until some path dequeues.
     */
    private GattOperation _gattOperationPending;
    /**
     * Characteristics whose descriptor write has not been answered yet; null once nothing is
     * tracked, which keeps onDeviceReady() from firing again.
     */
    private ArrayList<BluetoothGattCharacteristic> _pendingEnableNotifications;

    private LWPrint _lwPrint;

    /**
     * True only after the write of 0x01 to FC is acknowledged in onCharacteristicWrite(); write()
     * sends no RX data until then.
     */
    private boolean _canWrite = false;
    /**
     * Set by reconnect() so a second abnormal drop in the same session does not start another
     * reconnect.
     */
    private boolean _isReconnected = false;
    /**
     * Last flow-control state from FC notifications; while false, write() leaves queued chunks
     * unsent. Starts true so data can flow before the printer has sent any state.
     */
    private boolean _flowControlOn = true;
    /**
     * Defaults match the minimum BLE ATT MTU of 23 and its 20-byte payload; cleanup() restores
     * both.
     */
    private int _mtu = 23;
    private int _chunkSize = 20;
    /**
     * Running byte totals used only in log messages.
     */
    private int _totalWriteLength = 0;
    private int _totalPendingLength = 0;
    /**
     * Last status reported by onConnectionStateChange(); isPairingCanceled() compares it with the
     * GattConnectionStatus codes. Volatile because the callback thread writes it.
     */
    private volatile int _connectionStatus = BluetoothGatt.GATT_SUCCESS;
    /**
     * Time of the last successful connect() in milliseconds, or 0 after cleanup(); reconnect()
     * acts only shortly after it.
     */
    private volatile long _lastConnectedTime = 0;

    /**
     * Raw status codes that isPairingCanceled() treats as a canceled pairing.
     */
    private static final class GattConnectionStatus {
        private static final int GATT_CONN_TERMINATE_PEER_USER = 14; /* Terminated by peer user */
        private static final int GATT_ERR_UNLIKELY = 19; /* Generic unlikely error */
    }

    /**
     * Constructor
     */
    public DeviceManagerBLE(DeviceConnection deviceConnection) {
        _lwPrint = new LWPrint(_context);
        _deviceConnection = deviceConnection;

        // The context comes from the LWPrint instance; doConnect() and reconnect() pass it to
        // connectGatt().
        _context = _lwPrint.getContext();

        // Null on hardware without Bluetooth; isBluetoothDisabled() treats that the same as a
        // disabled adapter.
        _bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Receives GATT events and drives the setup chain: connection, service discovery, MTU request,
     * descriptor writes, then the FC handshake in onDeviceReady().
     */
    private final BluetoothGattCallback _bluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Holding _connectLock lets a waiting doConnect(), reconnect() or disconnect() read a
            // settled state; the finally block wakes that waiter on every path, including the
            // unknown-device return.
            synchronized (_connectLock) {
                try {
                    // Compares the current GATT object's device with _connectDevice; on a mismatch
                    // only the log line and the notify in finally run.
                    if (!_bluetoothGatt.getDevice().equals(_connectDevice)) {
                        LWPrintLogger.e(TAG, "Unknown device: " + _bluetoothGatt.getDevice().getAddress());
                        return;
                    }

                    _connectionStatus = status;

                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTING:
                            LWPrintLogger.d(TAG, "onConnectionStateChange: STATE_CONNECTING status = " + status);
                            setConnectionState(ConnectionState.CONNECTING);
                            break;
                        case BluetoothProfile.STATE_CONNECTED:
                            LWPrintLogger.d(TAG, "onConnectionStateChange: STATE_CONNECTED");
                            setConnectionState(ConnectionState.CONNECTED);
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                LWPrintLogger.e(TAG, "Thread was interrupted: " + e);
                            }
                            // The discovery result arrives in onServicesDiscovered(), which
                            // continues setup; the null check covers a cleanup() that ran during
                            // the pause.
                            if (_bluetoothGatt != null) {
                                _bluetoothGatt.discoverServices();
                            }
                            break;
                        case BluetoothProfile.STATE_DISCONNECTING:
                            LWPrintLogger.d(TAG, "onConnectionStateChange: STATE_DISCONNECTING status = " + status);
                            setConnectionState(ConnectionState.DISCONNECTING);
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            LWPrintLogger.d(TAG, "onConnectionStateChange: STATE_DISCONNECTED status = " +
                                    status);

                            // Only a drop of an established link is handled here: disconnect()
                            // sets DISCONNECTING first and a failed attempt leaves CONNECTING, so
                            // neither reaches the pairing or reconnect branch.
                            if (isConnected()) {
                                // A canceled pairing wakes write() and readAll() at once, so they
                                // return false or null instead of waiting out their timeouts.
                                if (isPairingCanceled()) {
                                    try {
                                        synchronized (_writeLock) {
                                            _writeLock.notify();
                                        }
                                        synchronized (_readLock) {
                                            _readLock.notify();
                                        }
                                    } catch (Exception e) {
                                        LWPrintLogger.d(TAG, "Failed to notify locks due to an unexpected exception" + e);
                                    }
                                } else {
                                    // Reconnects only after an abnormal drop that happens before
                                    // the flow-control write is acknowledged, and only once. The
                                    // early return leaves the state to reconnect(), and the
                                    // finally block still notifies waiters.
                                    if (status != BluetoothGatt.GATT_SUCCESS && !_canWrite  && !_isReconnected) {
                                        reconnect(_bluetoothGatt.getDevice());
                                        return;
                                    }
                                }
                            }

                            setConnectionState(ConnectionState.DISCONNECTED);
                            break;
                        default:
                            LWPrintLogger.d(TAG, "onConnectionStateChange: Unknown state = " +
                                    newState + " status = " + status);
                            break;
                    }
                } finally {
                    _connectLock.notify();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On a failed discovery or a missing service the state stays CONNECTED but no
            // handshake follows, so _canWrite stays false and write() times out.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LWPrintLogger.d(TAG, "onServicesDiscovered: Services successfully discovered");

                /** The pending list for Notifications of characteristics. */
                _pendingEnableNotifications = new ArrayList<>();

                _dspsService = _bluetoothGatt.getService(Uuid.DSPS_SERVICE);

                if (_dspsService != null) {
                    LWPrintLogger.d(TAG, "DSPS Service successfully discovered: [" + _dspsService.getUuid() + "]");

                    _txCharacteristic = _dspsService.getCharacteristic(Uuid.TX_CHARACTERISTIC);
                    if (_txCharacteristic != null) {
                        LWPrintLogger.d(TAG, "TX Characteristic successfully discovered: [" + _txCharacteristic.getUuid() + "]");
                    } else {
                        LWPrintLogger.e(TAG, "Missing DSPS TX characteristic");
                    }

                    _rxCharacteristic = _dspsService.getCharacteristic(Uuid.RX_CHARACTERISTIC);
                    if (_rxCharacteristic != null) {
                        LWPrintLogger.d(TAG, "RX Characteristic successfully discovered: [" + _rxCharacteristic.getUuid() + "]");
                    } else {
                        LWPrintLogger.e(TAG, "Missing DSPS RX characteristic");
                    }

                    _fcCharacteristic = _dspsService.getCharacteristic(Uuid.FLOW_CONTROL_CHARACTERISTIC);
                    if (_fcCharacteristic != null) {
                        LWPrintLogger.d(TAG, "FC Characteristic successfully discovered: [" + _fcCharacteristic.getUuid() + "]");
                    } else {
                        LWPrintLogger.e(TAG, "Missing DSPS FC characteristic");
                    }

                    // Notifications are enabled only when all three characteristics exist;
                    // otherwise the list stays empty, is set to null below, onDeviceReady() is
                    // never reached and _canWrite stays false.
                    if (_txCharacteristic != null &&
                            _rxCharacteristic != null &&
                            _fcCharacteristic != null) {
                        _pendingEnableNotifications.add(_txCharacteristic);
                        _pendingEnableNotifications.add(_fcCharacteristic);
                    }

                    // Enqueued before the descriptor writes: with the queue idle it starts at once
                    // and the descriptor writes line up behind it, so the chunk size is settled
                    // before the FC handshake allows any data.
                    if (_mtu != REQUEST_MTU_SIZE) {
                        requestMtu(REQUEST_MTU_SIZE);
                    }

                    if (!_pendingEnableNotifications.isEmpty()) {
                        for (BluetoothGattCharacteristic characteristic : _pendingEnableNotifications) {
                            enableNotifications(characteristic);
                        }
                    } else {
                        _pendingEnableNotifications = null;
                    }

                    setConnectionState(ConnectionState.CONNECTED);
                } else {
                    LWPrintLogger.e(TAG, "DSPS service not found");
                }
            } else {
                LWPrintLogger.e(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // TX and RX completions only log and do not advance the queue; for RX chunks the
                // polling loop in write() does that.
                if (characteristic.equals(_txCharacteristic)) {
                    LWPrintLogger.d(TAG, "onCharacteristicWrite: TX [" + characteristic.getUuid() + "] " +
                            characteristic.getValue().length + " byte: " +
                            LWPrintUtil.toHexString(characteristic.getValue()));
                } else if (characteristic.equals(_rxCharacteristic)) {
                    LWPrintLogger.d(TAG, "onCharacteristicWrite: RX [" + characteristic.getUuid() + "] " +
                            characteristic.getValue().length + " byte: " +
                            LWPrintUtil.toHexString(characteristic.getValue()));
                } else if (characteristic.equals(_fcCharacteristic)) {
                    // The FC write is the last setup step: its acknowledgement opens write() and
                    // then the queue moves on.
                    synchronized (_writeLock) {
                        try {
                            LWPrintLogger.d(TAG, "onCharacteristicWrite: FC [" + characteristic.getUuid() + "] " +
                                    characteristic.getValue().length + " byte: " +
                                    LWPrintUtil.toHexString(characteristic.getValue()));
                            _canWrite = true;
                        } finally {
                            _writeLock.notify();
                        }
                    }

                    dequeueGattOperation();
                }
            } else {
                // A failed write leaves _gattOperationPending set and does not advance the queue
                // here; for the FC write, _canWrite then stays false.
                LWPrintLogger.e(TAG, "onCharacteristicWrite: Failed with status: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Read once so the logged bytes and the stored bytes are the same array.
            byte[] value = characteristic.getValue();

            if (characteristic.equals(_txCharacteristic)) {
                synchronized (_readLock) {
                    LWPrintLogger.d(TAG, "onCharacteristicChanged: TX [" + characteristic.getUuid() + "] " +
                            value.length + " byte: " +
                            LWPrintUtil.toHexString(value));
                    try {
                        // Skips the value only when it is the very same array object as the last
                        // one stored (reference comparison); a new array with equal bytes is still
                        // queued as separate data.
                        if (_readValues.isEmpty() || _readValues.getLast() != value) {
                            _readValues.add(value);
                        }
                    } finally {
                        _readLock.notify();
                    }
                }
            } else if (characteristic.equals(_rxCharacteristic)) {
                LWPrintLogger.d(TAG, "onCharacteristicChanged: RX [" + characteristic.getUuid() + "] " +
                        value.length + " byte: " +
                        LWPrintUtil.toHexString(value));
            } else if (characteristic.equals(_fcCharacteristic)) {
                LWPrintLogger.d(TAG, "onCharacteristicChanged: FC [" + characteristic.getUuid() + "] " +
                        value.length + " byte: " +
                        LWPrintUtil.toHexString(value));

                onDspsFlowControl(characteristic.getValue());
            } else {
                LWPrintLogger.e(TAG, "onCharacteristicChanged: No Notification");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (descriptor.getCharacteristic().equals(_txCharacteristic)) {
                    LWPrintLogger.d(TAG, "onDescriptorWrite: TX [" + descriptor.getUuid() + "] value: " +
                            LWPrintUtil.toHexString(descriptor.getValue()));
                } else if (descriptor.getCharacteristic().equals(_rxCharacteristic)) {
                    LWPrintLogger.d(TAG, "onDescriptorWrite: RX [" + descriptor.getUuid() + "] value: " +
                            LWPrintUtil.toHexString(descriptor.getValue()) );
                } else if (descriptor.getCharacteristic().equals(_fcCharacteristic)) {
                    LWPrintLogger.d(TAG, "onDescriptorWrite: FC [" + descriptor.getUuid() + "] value: " +
                            LWPrintUtil.toHexString(descriptor.getValue()) );
                }
            } else {
                LWPrintLogger.e(TAG, "onDescriptorWrite: Failed with status: " + status);
            }

            // The list empties as each descriptor write is answered, even with an error, so one
            // failed enable does not keep the device from becoming ready. Setting it to null makes
            // onDeviceReady() fire exactly once, after the last one.
            if (_pendingEnableNotifications != null) {
                _pendingEnableNotifications.remove(descriptor.getCharacteristic());
                if (_pendingEnableNotifications.isEmpty()) {
                    _pendingEnableNotifications = null;
                    onDeviceReady();
                }
            }

            // Advanced on success and on error, so a failed descriptor write does not stall the
            // chain that leads to the FC write.
            dequeueGattOperation();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LWPrintLogger.d(TAG, "onMtuChanged: MTU size changed to " + mtu);
                _mtu = mtu;
                // Each write carries 3 bytes of ATT header, so the payload per chunk is the MTU
                // minus 3; for example, 247 gives 244. _chunkSize stays 20, that of the default
                // MTU, until an MTU change succeeds.
                _chunkSize = _mtu - 3;
            } else {
                LWPrintLogger.e(TAG, "onMtuChanged: Failed to change MTU size, current MTU: " + _mtu);
            }
            // Advances the queue only when the MTU request was the operation in flight, whether
            // or not it succeeded, so the descriptor writes still run at the current MTU.
            if (_gattOperationPending != null && _gattOperationPending.getType() == GattOperation.Type.MtuRequest) {
                dequeueGattOperation();
            }
        }
    };

    /**
     * notify device is ready to send.
     */
    private void onDeviceReady() {
        // Writes 0x01 to FC as the final handshake; its acknowledgement in onCharacteristicWrite()
        // sets _canWrite. Called from onDescriptorWrite() while that descriptor is still the
        // pending operation, so this write is queued and started by the dequeue that follows.
        if (_fcCharacteristic != null) {
            byte value[] = new byte[1];
            value[0] = (byte)0x01;

            writeCharacteristic(_fcCharacteristic, value);
            _totalPendingLength += 1;

            LWPrintLogger.d(TAG, String.format(Locale.US,
                    "Pending: %s Total: %d bytes: %s" , value.length, _totalPendingLength,
                    LWPrintUtil.toHexString(value)));
        } else {
            LWPrintLogger.e(TAG, "FC characteristic is null");
        }
    }

    /**
     * First-byte values of an FC notification: ON lets write() push queued chunks, OFF holds them.
     */
    private static final int Send_Flow_Control_ON = 0x01;
    private static final int Send_Flow_Control_OFF = 0x02;

    private synchronized void onDspsFlowControl(byte[] value) {
        int flowControlValue;

        // An empty value maps to Integer.MIN_VALUE, which no sign-extended byte (-128 to 127) can
        // equal, so it falls to the default case; a byte such as 0x81 also becomes negative and is
        // rejected there.
        if (value.length > 0) {
            flowControlValue = value[0];
        } else {
            flowControlValue = 0x80000000;
        }

        switch (flowControlValue) {
            case Send_Flow_Control_ON:
            case Send_Flow_Control_OFF:
                _flowControlOn = flowControlValue == Send_Flow_Control_ON;
                break;
            default:
                LWPrintLogger.d(TAG, "Invalid flow control value: " + flowControlValue);
                return;
        }

        LWPrintLogger.d(TAG, "onDspsFlowControl: Flow control = " +
                (_flowControlOn ? "ON" : "OFF"));
    }

    /**
     * Connects to the specified device.
     *
     * @param device specifies device to be connected.
     * @return true if success.
     */
    public synchronized boolean connect(BluetoothDevice device) {
        // Holds this object's monitor for the whole attempt, so callback code entering
        // synchronized methods (the queue methods, onDspsFlowControl) waits until it returns.
        // Returns true once the link reports CONNECTED; the FC handshake that sets _canWrite may
        // still be running, and write() waits for it.
        LWPrintLogger.d(TAG, "connect to: " + device);

        boolean result = false;
        // The first round connects without refreshing the GATT cache, the second refreshes it
        // first. Worst case: four attempts of up to 10 s each plus four 0.5 s sleeps, about 42 s,
        // then up to 5 s more in disconnect().
        for (int i = 0; i < RETRY_COUNT; i++) {
            LWPrintLogger.d(TAG, "BluetoothGatt: connect[" + (i+1) + "]...");

            if (connectWithReflection(device,false)) {
                result = true;
                break;
            }
            else {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    LWPrintLogger.e(TAG, "Thread was interrupted: " + e);
                }
            }
        }

        if (!result) {
            for (int i = 0; i < RETRY_COUNT; i++) {
                LWPrintLogger.d(TAG, "BluetoothGatt(reflection): connect[" + (i + 1) + "]...");
                // The refresh acts on the GATT object left by the last failed attempt, since
                // doConnect() keeps that object until its next call closes it.
                if (connectWithReflection(device, true)) {
                    result = true;
                    _lastConnectedTime = System.currentTimeMillis();
                    break;
                }
                else {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        LWPrintLogger.e(TAG, "Thread was interrupted: " + e);
                    }
                }
            }
        }

        if (!result) {
            // Closes the GATT object of the last attempt and resets every per-connection field
            // through cleanup().
            disconnect();
        } else {
            // Opens the window in which reconnect() may act after a drop.
            _lastConnectedTime = System.currentTimeMillis();
        }

        return result;
    }

    /**
     * Connects to the specified device, optionally refreshing the GATT cache with reflection first.
     *
     * @param device specifies device to be connected.
     * @param useReflection specifies whether to use reflection.
     * @return true if success.
     */
    public boolean connectWithReflection(BluetoothDevice device, boolean useReflection) {
        // Set first so that after the wait in doConnect() a CONNECTED left from an earlier link is
        // not taken as success.
        setConnectionState(ConnectionState.CONNECTING);

        // Use reflection to invoke the 'refresh' method of BluetoothGatt.
        if (useReflection) {
            if (_bluetoothGatt != null) {
                try {
                    // refresh is not part of the public BluetoothGatt API, so it is looked up by
                    // name; any failure is only logged and the connect still runs.
                    Method method = _bluetoothGatt.getClass().getMethod("refresh");
                    method.invoke(_bluetoothGatt);
                    LWPrintLogger.d(TAG, "Successfully invoked refresh method using reflection");
                } catch (Exception ex) {
                    LWPrintLogger.e(TAG, "Reflection error" + ex);
                }
            } else {
                LWPrintLogger.e(TAG, "Skipping reflection: BluetoothGatt is null");
            }
        } else {
            LWPrintLogger.d(TAG, "Skipping reflection: useReflection = false");
        }

        return doConnect(device);
    }

    /**
     * Connects to the specified device.
     *
     * @param device specifies device to be connected.
     * @return true if success.
     */
    private boolean doConnect(BluetoothDevice device) {

        try {
            // Checked before taking _connectLock; an exception from the adapter also counts as a
            // failed attempt.
            if (isBluetoothDisabled()) {
                LWPrintLogger.e(TAG, "Bluetooth is not available");
                return false;
            }
        } catch (Exception e) {
            LWPrintLogger.e(TAG, "doConnect exception" + e);
            return false;
        }

        synchronized (_connectLock) {
            // Set before connectGatt() so the callback's device check accepts events for this
            // device.
            _connectDevice = device;
            if (_bluetoothGatt != null) {
                _bluetoothGatt.close();
                _bluetoothGatt = null;
            }
            // connectGatt() is called while holding _connectLock and the callback needs the same
            // lock, so its notify cannot come before wait() below releases the lock; no wake-up is
            // lost.
            _bluetoothGatt = device.connectGatt(_context, false, _bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);

            // Wait for the state to change to connected.
            try {
                // Woken by the first onConnectionStateChange() or after 10 s; the state is then
                // read once, without looping.
                _connectLock.wait(CONNECT_TIMEOUT);
            } catch (InterruptedException e) {
                LWPrintLogger.e(TAG, "Thread interrupted while waiting for connection", e);
                return false;
            }

            if (isConnected()) {
                LWPrintLogger.d(TAG, "Connected successfully");
                return true;
            } else {
                LWPrintLogger.e(TAG, "Failed to connect");
                return false;
            }
        }
    }

    /**
     * Reconnects to the specified device.
     *
     * @param device specifies device to be connected.
     */
    private void reconnect(BluetoothDevice device) {
        LWPrintLogger.d(TAG, "reconnect to: " + device);

        // Proceeds only if connect() succeeded less than 10 s ago: a drop 4 s after connecting
        // gives 4000 + 10000 = 14000 < 20000 and reconnects, while 12 s gives 22000 and skips. A
        // value of 0 means no connect() since the last cleanup().
        if (_lastConnectedTime == 0 || (System.currentTimeMillis() - _lastConnectedTime + CONNECT_TIMEOUT >= 20000)) {
            LWPrintLogger.d(TAG, "Skipping reconnection");
            return;
        }

        synchronized (_connectLock) {
            // cleanup() also zeroes _lastConnectedTime, so after this reconnect no later drop
            // passes the check above.
            cleanup();

            // Set after cleanup(), which clears it, so the DISCONNECTED branch does not call
            // reconnect() again in this session.
            _isReconnected = true;
            // As in connectWithReflection(), so a reconnect that gets no answer is not taken for
            // the connection from before the drop.
            setConnectionState(ConnectionState.CONNECTING);
            _connectDevice = device;
            _bluetoothGatt = device.connectGatt(_context, false, _bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);

            // Wait for the state to change to connected.
            try {
                // Runs on the callback thread that reported the drop, inside its _connectLock
                // block; wait() releases the monitor so the new connection's callback can enter.
                _connectLock.wait(CONNECT_TIMEOUT);
            } catch (InterruptedException e) {
                // An interrupt only logs; the state is still checked, and a failed reconnect
                // leaves the link down with no further action.
                LWPrintLogger.e(TAG, "Thread interrupted while waiting for reconnection", e);
            }

            if (isConnected()) {
                LWPrintLogger.d(TAG, "Reconnected successfully");
            } else {
                LWPrintLogger.e(TAG, "Failed to reconnect");
            }
        }
    }

    /**
     * Enables notifications or indications for the characteristic.
     * If the characteristic supports notifications, they are enabled;
     * otherwise, indications are enabled.
     *
     * @param characteristic The characteristic for which notifications or indications will be enabled.
     */
    private void enableNotifications(BluetoothGattCharacteristic characteristic) {
        // Without this descriptor the characteristic stays in _pendingEnableNotifications, so
        // onDeviceReady() is never called and _canWrite stays false.
        BluetoothGattDescriptor cccDescriptor = characteristic.getDescriptor(Uuid.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR);
        if (cccDescriptor == null) {
            LWPrintLogger.e(TAG, "Missing client configuration descriptor: " + characteristic.getUuid());
            return;
        }

        // Determine whether to enable notifications or indications.
        boolean useNotification = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
        byte[] desValue = useNotification ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        LWPrintLogger.d(TAG, "Enable " + (useNotification ? "notifications" : "indications") + ": " + characteristic.getUuid());

        // Enable notifications or indications and write the descriptor.
        _bluetoothGatt.setCharacteristicNotification(characteristic, true);
        writeDescriptor(cccDescriptor, desValue);
    }

    /**
     * Disconnects from the device.
     */
    public void disconnect() {
        synchronized (_connectLock) {
            // DISCONNECTING is set before the GATT disconnect so the DISCONNECTED callback sees
            // isConnected() false and skips the pairing-cancel and reconnect paths.
            setConnectionState(ConnectionState.DISCONNECTING);
            if (_bluetoothGatt != null) {
                // With no GATT object no callback will come, so the wait below runs its full 5 s.
                _bluetoothGatt.disconnect();
            }

            try {
                _connectLock.wait(DISCONNECT_TIMEOUT);
            } catch (InterruptedException e) {
                LWPrintLogger.e(TAG, "Disconnection interrupted", e);
            }

            if (_connectionState == ConnectionState.DISCONNECTED) {
                LWPrintLogger.d(TAG, "Disconnected successfully");
            } else {
                LWPrintLogger.d(TAG, "Failed to disconnect");
            }

            // Runs whether or not the callback arrived, closing the GATT object and resetting
            // per-connection fields.
            cleanup();
        }
    }

    /**
     * Returns every per-connection field to its initial value and closes the GATT object. Both
     * callers hold _connectLock; _connectionState is left to the callers.
     */
    private void cleanup() {
        _connectDevice = null;
        _dspsService = null;
        _txCharacteristic = null;
        _rxCharacteristic = null;
        _fcCharacteristic = null;
        if (_readValues != null) {
            _readValues.clear();
        }
        _canWrite = false;
        _isReconnected = false;
        _flowControlOn = true;
        _mtu = 23;
        _chunkSize = 20;
        _totalWriteLength = 0;
        _totalPendingLength = 0;
        _connectionStatus = BluetoothGatt.GATT_SUCCESS;
        _lastConnectedTime = 0;
        _gattOperationPending = null;
        if (_gattQueue != null) {
            _gattQueue.clear();
        }
        if (_pendingEnableNotifications != null) {
            _pendingEnableNotifications.clear();
        }

        if (_bluetoothGatt != null) {
            _bluetoothGatt.close();
        }
        _bluetoothGatt = null;
    }

    /**
     * Returns if bluetooth is connected with device.
     * @return true if connected.
     */
    public boolean isConnected() {
        return (_connectionState == ConnectionState.CONNECTED);
    }

    /**
     * Returns if bluetooth is unavailable.
     * @return true if there is no adapter or it is disabled.
     */
    private boolean isBluetoothDisabled() {
        return (_bluetoothAdapter == null || !_bluetoothAdapter.isEnabled());
    }

    /**
     * Returns if pairing state is canceled.
     * @return true if canceled.
     */
    private boolean isPairingCanceled() {
        // Only when LWPrint reports a pairing status other than 1 is the last connection status
        // consulted; either of the two GattConnectionStatus codes then counts as a canceled
        // pairing.
        if (_lwPrint.getBluetoothPrinterPairingStatus(_deviceConnection.printerInfo) != 1) {
            return _connectionStatus == GattConnectionStatus.GATT_CONN_TERMINATE_PEER_USER ||
                   _connectionStatus == GattConnectionStatus.GATT_ERR_UNLIKELY;
        }

        return false;
    }

    /**
     * Represents a GATT operation.
     */
    private static class GattOperation {

        /**
         * Chooses what executeGattOperation() does with the stored object and value.
         */
        public enum Type {
            WriteCharacteristic,
            WriteDescriptor,
            MtuRequest,
        }

        private Type type;
        private byte[] value;
        private Object gattObject;

        /**
         * The type is chosen by class: a characteristic means a characteristic write, anything
         * else a descriptor write. The value is cloned so later changes to the caller's array do
         * not alter what is sent.
         */
        public GattOperation(Object gattObject, byte[] value) {
            this.gattObject = gattObject;
            this.type = gattObject instanceof BluetoothGattCharacteristic ?
                    Type.WriteCharacteristic : Type.WriteDescriptor;
            this.value = value.clone();
        }

        public GattOperation(int mtu) {
            this.type = Type.MtuRequest;
            // Stores the MTU as two little-endian bytes, e.g. 247 becomes F7 00;
            // executeGattOperation() decodes it with a 0xFFFF mask so values above 32767 come back
            // unsigned.
            this.value = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) mtu).array();
        }

        public BluetoothGattCharacteristic getCharacteristic() {
            return (BluetoothGattCharacteristic) gattObject;
        }

        public BluetoothGattDescriptor getDescriptor() {
            return (BluetoothGattDescriptor) gattObject;
        }

        public Type getType() {
            return type;
        }

        public byte[] getValue() {
            return value;
        }
    }

    /**
     * Enqueues a GATT operation to be executed.
     *
     * @param operation The GATT operation to be enqueued.
     */
    private synchronized void enqueueGattOperation(GattOperation operation) {
        // Dropped without notice when no GATT object exists, as after cleanup().
        if (_bluetoothGatt == null) {
            return;
        }

        // Keeps at most one operation in flight: a new one starts now only when nothing is
        // pending, otherwise it waits its turn.
        if (_gattOperationPending != null) {
            _gattQueue.add(operation);
        } else {
            executeGattOperation(operation);
        }
    }

    /**
     * Enqueues a GATT operation at the front of the queue.
     *
     * @param operation The GATT operation to be enqueued.
     */
    private synchronized void enqueueGattOperationWithPriority(GattOperation operation) {
        if (_bluetoothGatt == null) {
            return;
        }

        // Only queued, not started; it runs on the next dequeueGattOperation(), ahead of older
        // entries.
        _gattQueue.addFirst(operation);
    }

    /**
     * Dequeues a GATT operation and executes it if available.
     */
    private synchronized void dequeueGattOperation() {
        // Clearing the marker first lets the next operation start; with an empty queue the manager
        // becomes idle and the next enqueue runs at once.
        _gattOperationPending = null;
        if (_gattQueue.isEmpty()) {
            return;
        }

        GattOperation operation = _gattQueue.poll();
        executeGattOperation(Objects.requireNonNull(operation));
    }

    /**
     * Executes a GATT operation based on its type.
     *
     * @param operation The GATT operation to be executed.
     */
    private void executeGattOperation(GattOperation operation) {
        LWPrintLogger.d(TAG, "executeGattOperation: " + operation.type);
        // Marked pending before the call so operations enqueued meanwhile queue behind it. Not
        // synchronized itself; its callers are the synchronized enqueue and dequeue methods.
        _gattOperationPending = operation;

        switch (operation.getType()) {
            case WriteCharacteristic:
                executeWriteCharacteristic(operation.getCharacteristic());
                break;
            case WriteDescriptor:
                executeWriteDescriptor(operation.getDescriptor());
                break;
            case MtuRequest:
                int mtu = 0xFFFF & ByteBuffer.wrap(operation.getValue()).order(ByteOrder.LITTLE_ENDIAN).getShort();
                executeMtuRequest(mtu);
                break;
        }
    }

    /**
     * Executes a write operation for a GATT characteristic.
     *
     * @param characteristic The GATT characteristic to write to.
     */
    private void executeWriteCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Takes the bytes from the pending operation, not from the characteristic, since many
        // queued operations share the same characteristic object.
        byte[] packet = _gattOperationPending.getValue();
        if (packet == null) {
            LWPrintLogger.e(TAG,"Packet is null");
            return;
        }

        // Counted before the write, so a retried packet is counted again.
        _totalWriteLength += packet.length;

        LWPrintLogger.d(TAG, String.format(Locale.US,
                "Writing: %d Total: %d bytes: %s", packet.length, _totalWriteLength,
                LWPrintUtil.toHexString(packet)));

        characteristic.setValue(packet);
        // Every characteristic write here, RX chunks and the FC byte alike, uses no-response mode.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        if (!_bluetoothGatt.writeCharacteristic(characteristic)) {
            LWPrintLogger.e(TAG, "Error writing characteristic: " + characteristic.getUuid());
            // A packet the stack refuses goes back to the queue front; _gattOperationPending stays
            // set, so it runs when write()'s loop or another callback next dequeues.
            retryWriteCharacteristic(characteristic, packet);
        }
    }

    /**
     * Executes a write operation for a GATT descriptor.
     *
     * @param descriptor The GATT descriptor to write to.
     */
    private void executeWriteDescriptor(BluetoothGattDescriptor descriptor) {
        byte[] value = _gattOperationPending.getValue();
        if (value == null) {
            LWPrintLogger.e(TAG, "Descriptor value is null");
            return;
        }

        descriptor.setValue(value);
        // On refusal the queue is advanced only for a notification-enable descriptor, so the
        // remaining setup writes go ahead; that characteristic stays listed in
        // _pendingEnableNotifications.
        if (!_bluetoothGatt.writeDescriptor(descriptor)) {
            LWPrintLogger.e(TAG, "Error writing descriptor: " + descriptor.getCharacteristic().getUuid() + " " + descriptor.getUuid());
            if (_pendingEnableNotifications.contains(descriptor.getCharacteristic())) {
                dequeueGattOperation();
            }
        }
    }

    /**
     * Executes a MTU request operation.
     *
     * @param mtu The requested MTU (Maximum Transmission Unit) size.
     */
    private void executeMtuRequest(int mtu) {
        // A refused request advances the queue at once, so the descriptor writes run with the
        // default MTU and 20-byte chunks.
        if (!_bluetoothGatt.requestMtu(mtu)) {
            LWPrintLogger.e(TAG, "MTU request error");
            dequeueGattOperation();
        }
    }

    /**
     * Writes the specified packet to the given GATT characteristic.
     *
     * @param characteristic The GATT characteristic to write to.
     * @param packet         The packet to write.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] packet) {
        enqueueGattOperation(new GattOperation(characteristic, packet));
    }

    /**
     * Retries writing the specified packet to the given GATT characteristic with higher priority.
     *
     * @param characteristic The GATT characteristic to write to.
     * @param packet         The packet to write retry.
     */
    public void retryWriteCharacteristic(BluetoothGattCharacteristic characteristic, byte[] packet) {
        LWPrintLogger.d(TAG, "Retry writing characteristic");
        // Goes ahead of everything already queued but waits for the next dequeue to start.
        enqueueGattOperationWithPriority(new GattOperation(characteristic, packet));
    }

    /**
     * Writes the specified value to the given GATT descriptor.
     *
     * @param descriptor The GATT descriptor to write to.
     * @param value      The value to write.
     */
    private void writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        enqueueGattOperation(new GattOperation(descriptor, value));
    }

    /**
     * Requests a change in MTU size.
     * @param mtu The new MTU size to request.
     */
    public void requestMtu(int mtu) {
        // The result arrives in onMtuChanged(), which also advances the queue when this request
        // was the one in flight.
        enqueueGattOperation(new GattOperation(mtu));
    }

    /**
     * Sends data to the device.
     *
     * @param data Data to be sent.
     * @param timeoutMs Timeout in milliseconds for writing to become possible.
     * @return true if the data was sent successfully, false otherwise.
     */
    public boolean write(byte[] data, int timeoutMs) {
        int length = data.length;

        // Waits at most once: the FC acknowledgement, a canceled pairing or the timeout ends the
        // wait, and then only the flag decides.
        if (!_canWrite)
        {
            synchronized (_writeLock) {
                try {
                    _writeLock.wait(timeoutMs);
                } catch (InterruptedException e) {
                    LWPrintLogger.e(TAG, "Thread interrupted while waiting for write completion", e);
                    return false;
                }

                if (!_canWrite) {
                    LWPrintLogger.e(TAG, "Failed to complete writing within timeout");
                    return false;
                }
                else {
                    LWPrintLogger.d(TAG, "FC Writing completed successfully");
                }
            }
        }

        if (!isConnected() || _rxCharacteristic == null) {
            LWPrintLogger.e(TAG, "Device is not connected or RX characteristic is null");
            return false;
        }

        // Splits data into _chunkSize pieces: 500 bytes at MTU 247 give 244, 244 and 12; at the
        // default MTU they give 25 chunks of 20. Empty data enqueues nothing and returns true once
        // the checks below pass.
        for (int index = 0; index < length; index += _chunkSize) {
            int byteLength = Math.min(_chunkSize, length - index);
            byte[] chunk = new byte[byteLength];
            System.arraycopy(data, index, chunk, 0, byteLength);

            _totalPendingLength += byteLength;

            LWPrintLogger.d(TAG, String.format(Locale.US,
                    "Pending: %s Total: %d bytes: %s", byteLength, _totalPendingLength,
                        LWPrintUtil.toHexString(chunk)));

            // The first chunk starts at once if the queue is idle; the rest wait behind it.
            writeCharacteristic(_rxCharacteristic, chunk);
        }

        // Starts one queued operation per 50 ms pass while flow control is ON, since RX write
        // completions do not advance the queue. Three chunks need two passes to start the second
        // and third, and a third pass finds the queue empty. No time limit: it ends when the queue
        // empties, the link drops or the adapter is off. True means every chunk was handed to the
        // stack, not acknowledged.
        while (true) {
            if (isBluetoothDisabled()) {
                LWPrintLogger.e(TAG, "Bluetooth is not available");
                return false;
            }
            if (!isConnected()) {
                return false;
            }

            if (_gattQueue.isEmpty()) {
                break;
            }

            // After the printer sends OFF, passes only sleep, so chunks wait until an ON
            // notification arrives.
            if (_flowControlOn) {
                dequeueGattOperation();
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                LWPrintLogger.e(TAG, "Thread was interrupted: " + e);
            }
        }

        return true;
    }

    /**
     * Read data from the device.
     *
     * @param timeoutMs Timeout for response in milliseconds.
     * @return Read data if successful, null otherwise.
     */
    public byte[] readAll(int timeoutMs) {
        if (!isConnected() || _txCharacteristic == null) {
            LWPrintLogger.e(TAG, "Device is not connected or TX characteristic is null");
            return null;
        }

        byte[] value;

        synchronized (_readLock) {
            try {
                // Waits only when nothing is stored; a value already queued is returned at once,
                // and a canceled pairing ends the wait early with null.
                if (_readValues.isEmpty()) {
                    _readLock.wait(timeoutMs);
                }
            } catch (InterruptedException e) {
                LWPrintLogger.e(TAG, "Thread interrupted while waiting for received data", e);
                return null;
            }

            // If no data has arrived even after waiting timeoutMs, return null.
            if (_readValues.isEmpty()) {
                LWPrintLogger.e(TAG, "No received data within timeout");
                return null;
            }

            LWPrintLogger.d(TAG, "Receive data from TX Characteristic");

            // Returns a single notification value, the oldest; further values stay for later
            // calls.
            value = _readValues.poll();
        }

        return value;
    }

    /**
     * Set the connection state of the BLE device.
     *
     * @param connectionState The new connection state.
     */
    public void setConnectionState(ConnectionState connectionState) {
        // Notifies no waiter; the waits in doConnect(), reconnect() and disconnect() are woken
        // only by onConnectionStateChange() or their timeouts.
        this._connectionState = connectionState;
    }
}
