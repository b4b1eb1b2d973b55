/*
 * Checks that a connected Wi-Fi Direct peer seen before the group owner's address is known gets
 * reported to LWPrintDiscoverPrinter once that address arrives, paired with it.
 */
package com.epson.lwprint.sdk;

import static org.junit.Assert.assertEquals;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LWPrintDiscoverPrinterWifiDirectTest {

    @Test
    public void aConnectedPrinterSeenBeforeTheGroupOwnerIpIsReportedWhenTheIpArrives() throws Exception {
        BlockingQueue<String> reported = new LinkedBlockingQueue<>();
        // Overriding addPeersDevice records each report as the device name and IP address.
        LWPrintDiscoverPrinter discover = new LWPrintDiscoverPrinter() {
            @Override
            protected void addPeersDevice(String deviceName, String ipAddress, String macAddress, String deviceClass,
                    int deviceStatus) {
                reported.add(deviceName + " " + ipAddress);
            }
        };
        LWPrintDiscoverPrinterWifiDirect wifiDirect = new LWPrintDiscoverPrinterWifiDirect(RuntimeEnvironment.getApplication(), discover);
        // Robolectric's Wi-Fi P2P channel can't start a peer search, so the background step logs an
        // exception once it has registered its receiver; the test needs only what startDiscover resets.
        wifiDirect.startDiscover();

        WifiP2pDevice printer = new WifiP2pDevice();
        printer.deviceName = "printer";
        printer.deviceAddress = "02:00:00:00:00:01";
        printer.primaryDeviceType = "3-0050F204-1";
        // The peer is marked connected, so its report waits for the group owner's address.
        printer.status = WifiP2pDevice.CONNECTED;
        ArrayList<WifiP2pDevice> peers = new ArrayList<>();
        peers.add(printer);
        wifiDirect.onPeersAvailable(new WifiP2pDeviceList(peers));
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        // The group owner address arrives after the peer list, which is the order under test.
        wifiDirect.onConnectionInfoAvailable(info);

        // Reporting can happen on another thread, so the check waits up to 10 seconds for the
        // first report.
        assertEquals("printer 127.0.0.1", reported.poll(10, TimeUnit.SECONDS));
        wifiDirect.stopDiscover();
    }
}
