/*
 * Exercises DeviceManagerBLE's connect, service setup and chunked writes against Robolectric's
 * GATT shadow. A Printer callback sits between the shadow and the manager's own callback to behave
 * like a real printer. connect() lets only the first GATT client through and answers it from a new
 * thread, because the manager's connect call waits for that answer. discoverServices() then adds
 * the DSPS service with its TX, RX and flow-control characteristics and triggers discovery. Writes
 * run on a daemon thread under a timeout, so a write that never finishes fails the test instead of
 * hanging it.
 */
package com.epson.lwprint.sdk.android.androidcore;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerBLETest {

    private static final String ADDRESS = "00:11:22:33:44:77";

    private DeviceManagerBLE manager;
    private BluetoothDevice device;
    /** The printer's GATT client: the first one connected, the only one that answers. */
    private BluetoothGatt gatt;

    /**
     * The printer's side. As a device does, it answers a descriptor write only after service
     * discovery has returned. When refusing, it answers the MTU request and the TX notification
     * enable with an error.
     */
    static class Printer extends BluetoothGattCallback {
        /**
         * The manager's own callback, to which every event is forwarded.
         */
        private final BluetoothGattCallback to;
        private final boolean refusing;
        /**
         * True only while the manager is handling onServicesDiscovered.
         */
        private boolean discovering;
        /**
         * A descriptor-write answer held back during discovery. Only the last one is kept, and it
         * runs once discovery returns.
         */
        private Runnable held;

        Printer(BluetoothGattCallback to, boolean refusing) {
            this.to = to;
            this.refusing = refusing;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            to.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            discovering = true;
            to.onServicesDiscovered(gatt, status);
            discovering = false;
            if (held != null) {
                held.run();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // When refusing, the printer reports an MTU of 23, the BLE default, with a failure
            // status instead of the requested size.
            to.onMtuChanged(gatt, refusing ? 23 : mtu, refusing ? BluetoothGatt.GATT_FAILURE : status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only the TX characteristic's notification enable is refused; every other descriptor
            // write keeps its status.
            boolean refused = refusing
                    && descriptor.getCharacteristic().getUuid().equals(DeviceManagerBLE.Uuid.TX_CHARACTERISTIC);
            Runnable answer = () -> to.onDescriptorWrite(gatt, descriptor, refused ? BluetoothGatt.GATT_FAILURE : status);
            // An answer arriving inside onServicesDiscovered would reach the manager before its
            // discovery handler returns, so it is held until then.
            if (discovering) {
                held = answer;
            } else {
                answer.run();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            to.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        manager = new DeviceManagerBLE(new DeviceConnection());
    }

    private static void addCharacteristic(BluetoothGattService service, UUID uuid, int properties) {
        // Every characteristic gets a client configuration descriptor so the manager can enable
        // notifications on it.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                DeviceManagerBLE.Uuid.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
    }

    /** Connects to the printer; only the first connect gets an answer. */
    private void connect(boolean refusing) {
        // The interceptor sees every connectGatt. Once gatt is set, later clients are left without
        // an answer.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            if (gatt != null) {
                return;
            }
            gatt = newGatt;
            // Wraps the manager's callback in Printer before any event is delivered.
            shadowOf(gatt).setGattCallback(new Printer(shadowOf(gatt).getGattCallback(), refusing));
            // The connect call is still waiting for this answer.
            new Thread(() -> shadowOf(newGatt).notifyConnection(ADDRESS)).start();
        });
        // connect waits for the connection notice from the thread above and must report success.
        assertTrue(manager.connect(device));
    }

    /** As on a device, the DSPS service comes in after the connect call has returned. */
    private void discoverServices(int flowControlWrite) {
        BluetoothGattService service = new BluetoothGattService(DeviceManagerBLE.Uuid.DSPS_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        addCharacteristic(service, DeviceManagerBLE.Uuid.TX_CHARACTERISTIC, PROPERTY_NOTIFY);
        addCharacteristic(service, DeviceManagerBLE.Uuid.RX_CHARACTERISTIC, PROPERTY_WRITE_NO_RESPONSE);
        // Flow control always notifies; flowControlWrite adds the write property, or 0 adds
        // nothing.
        addCharacteristic(service, DeviceManagerBLE.Uuid.FLOW_CONTROL_CHARACTERISTIC, PROPERTY_NOTIFY | flowControlWrite);
        shadowOf(gatt).addDiscoverableService(service);
        gatt.discoverServices();
    }

    /** Writes on a thread of its own, so that a write that never ends fails the test. */
    private boolean write(int length) throws Exception {
        // Writes zero-filled bytes, because only their count matters for the chunking.
        FutureTask<Boolean> task = new FutureTask<>(() -> manager.write(new byte[length], 2000));
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        // The 10-second limit turns a blocked write into a test failure.
        return task.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void aRefusedMtuAndNotificationLeaveThePrinterWritableInChunksOfTheDefaultMtu() throws Exception {
        connect(true);
        discoverServices(PROPERTY_WRITE);
        // With the MTU left at 23, each write carries 20 bytes after the 3-byte ATT header, so 50
        // bytes go out as 20, 20 and 10.
        assertTrue(write(50));
        // 20, 20, then 10 bytes.
        assertEquals(10, shadowOf(gatt).getLatestWrittenBytes().length);
    }

    @Test
    public void anMtuChangeFromThePrinterWithNothingInFlightIsTaken() throws Exception {
        connect(false);
        // The printer changes the MTU to 100 on its own, before discovery and with no request from
        // the manager outstanding.
        shadowOf(gatt).getGattCallback().onMtuChanged(gatt, 100, BluetoothGatt.GATT_SUCCESS);
        discoverServices(PROPERTY_WRITE);
        // A 244-byte chunk means an MTU of 247 once the 3-byte header is added, larger than the
        // 100 the printer offered.
        assertTrue(write(300));
        // The MTU request still follows: 244, then 56 bytes.
        assertEquals(56, shadowOf(gatt).getLatestWrittenBytes().length);
    }

    @Test
    public void aReconnectWithNoAnswerLeavesThePrinterNotConnected() {
        connect(false);
        // Flow control takes no write, so the link drops before writing is possible.
        discoverServices(0);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(manager.isConnected());
    }
}
