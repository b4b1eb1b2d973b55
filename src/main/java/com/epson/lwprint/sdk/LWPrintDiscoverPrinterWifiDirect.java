/*
 * Discovers Wi-Fi Direct printers and reports a connected one to LWPrintDiscoverPrinter.
 * startDiscover registers a broadcast receiver and starts peer discovery on a background task.
 * Peer-change broadcasts call requestPeers, which leads to onPeersAvailable; connection broadcasts
 * and a successful discovery call requestConnectionInfo, which leads to onConnectionInfoAvailable.
 * addPeersDevice is called only once both a connected printer-class peer (mConnectedDevice) and
 * the group owner IP (mGroupOwnerIP) are known, from whichever callback supplies the second. The
 * receiver clears both when this device leaves the connected state, and stopDiscover unregisters
 * it.
 */
package com.epson.lwprint.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class LWPrintDiscoverPrinterWifiDirect
  implements WifiP2pManager.PeerListListener, WifiP2pManager.ConnectionInfoListener
{
  private final String TAG = getClass().getSimpleName();

  /**
   * These two values are compared with the first and third dash-separated fields of a peer's
   * primary device type.
   */
  private static final int WIFIDIRECT_CATEGORY_PRINTERS = 3;

  private static final int WIFIDIRECT_SUB_CATEGORY_PRINTER = 1;

  private Context mContext;

  private LWPrintDiscoverPrinter mDiscoverPrinter;

  private WifiP2pManager p2pManager;

  private WifiP2pManager.Channel channel;
  /**
   * Set by the receiver from this device's own P2P status.
   */
  private boolean mConnected;
  private WifiP2pDevice mConnectedDevice;
  /**
   * An empty string means no owner IP is known yet; onPeersAvailable tests for exactly that.
   */
  private String mGroupOwnerIP;
  /**
   * Volatile because stopDiscover writes it while the background task in startDiscover reads it.
   */
  private volatile boolean mStopped;
  /**
   * Serializes addPeersDevice calls made from separate background tasks, so mDiscoverPrinter never
   * runs two of them at once.
   */
  private Object lockObject = new Object();
  public LWPrintDiscoverPrinterWifiDirect(Context context, LWPrintDiscoverPrinter dp) {
    this.mContext = context;
    this.mDiscoverPrinter = dp;

    this.p2pManager = (WifiP2pManager)context.getSystemService(Context.WIFI_P2P_SERVICE);


    // The channel uses the main looper, so PeerListListener and ConnectionInfoListener callbacks
    // arrive on the main thread.
    this.channel = this.p2pManager.initialize(context, context.getMainLooper(), null);

    LWPrintLogger.d(this.TAG, "Wi-Fi P2P: initialize success");
  }
  public void startDiscover() {
    // Reset so that a device or IP from an earlier session cannot be paired with new results.
    this.mStopped = false;
    this.mConnected = false;
    this.mConnectedDevice = null;
    this.mGroupOwnerIP = "";

    new AsyncTask<Object, Object, Object>()
    {
      protected Object doInBackground(Object... params)
      {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);

        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
          // On API 33 and later the receiver is registered with the explicit RECEIVER_EXPORTED
          // flag; older releases use the form without flags.
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
              mContext.registerReceiver(wifiDirectReceiver,
                      filter, Context.RECEIVER_EXPORTED);
          }
          else{
              mContext.registerReceiver(wifiDirectReceiver,
                      filter);
          }
          LWPrintLogger.d(TAG, "Wi-Fi P2P: registerReceiver success");
          // A stop that came before the receiver was registered could not unregister it.
          if (mStopped) {
            stopDiscover();
            return null;
          }
        try
        {
          // discoverPeers can throw SecurityException when the app lacks the needed permission.
          // The exception is only logged, and the receiver stays registered.
          p2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener()
          {
            public void onSuccess()
            {
              LWPrintLogger.d(TAG, "Wi-Fi P2P: discovery initiated");
              // Asks for connection info at once, so that the owner IP of a group that already
              // exists is learned without waiting for a connection broadcast.
              p2pManager.requestConnectionInfo(channel, LWPrintDiscoverPrinterWifiDirect.this);
            }
            public void onFailure(int reasonCode) {
              LWPrintLogger.d(TAG, "Wi-Fi P2P: discovery failed - " + reasonCode);
            }
          });
        } catch (SecurityException e) {
          e.printStackTrace();
        }
        return null;
      }
    }
    .execute();
  }

  public void stopDiscover() {
    this.mStopped = true;
    // unregisterReceiver throws when the receiver is not registered, for example on a second stop.
    // The empty catch lets stopDiscover be called repeatedly.
    try {
      this.mContext.unregisterReceiver(this.wifiDirectReceiver);
      LWPrintLogger.d(this.TAG, "Wi-Fi P2P: unregisterReceiver success");
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Removes the current P2P group; success or failure is only logged.
   */
  private void disConnectDevice() {
    if (this.p2pManager != null)
      this.p2pManager.removeGroup(this.channel, new WifiP2pManager.ActionListener()
      {
        public void onSuccess() {
          LWPrintLogger.d(TAG, "Wi-Fi P2P: disconnect success");
        }

        public void onFailure(int reason)
        {
          LWPrintLogger.d(TAG, "Wi-Fi P2P: disconnect failed - " + reason);
        }
      });
  }

  public void onPeersAvailable(WifiP2pDeviceList peers)
  {
    // Copied into a list so that peers can be indexed for logging.
    List<WifiP2pDevice> peerList = new ArrayList<WifiP2pDevice>();

    peerList.addAll(peers.getDeviceList());
    LWPrintLogger.d(this.TAG, "Wi-Fi P2P: found devices=" + peerList.size());

    for (int index = 0; index < peerList.size(); index++) {
      final WifiP2pDevice device = peerList.get(index);
      LWPrintLogger.d(this.TAG, "Wi-Fi P2P: found device[" + index + "] - Device=" + device.deviceName + ", deviceAddress=" + device.deviceAddress + ", primary type=" + device.primaryDeviceType + ", status=" + getDeviceStatus(device.status));

      // A connected peer whose type matches is kept in mConnectedDevice, so
      // onConnectionInfoAvailable can report it when the IP arrives later. It is reported here
      // only when the owner IP is already known.
      if ((device.status == WifiP2pDevice.CONNECTED) && (isSearchModelForWifiDirect(device)))
      {
        this.mConnectedDevice = device;
        if((this.mDiscoverPrinter != null) && (!"".equals(this.mGroupOwnerIP))) {
          // The report runs on a background task instead of the main-thread callback.
          // mGroupOwnerIP is read when that task runs.
          new AsyncTask<Object, Object, Object>()
          {
            protected Object doInBackground(Object... params)
            {
              synchronized (lockObject) {
                mDiscoverPrinter.addPeersDevice(device.deviceName, mGroupOwnerIP, device.deviceAddress,
                        device.primaryDeviceType, device.status);
              }
              return null;
            }
          }
                  .execute();
        }
      }
    }
  }

  /**
   * Splits the primary device type on "-" and needs at least three fields. With a type of
   * "3-0050F204-1", category "3" and subcategory "1" match, so it returns true; "7-0050F204-1", or
   * a type with fewer fields, gives false.
   */
  private boolean isSearchModelForWifiDirect(WifiP2pDevice device)
  {
    boolean found = false;

    String[] primaryTypes = split(device.primaryDeviceType, "-");
    if ((primaryTypes != null) && (primaryTypes.length >= 3))
    {
      String category = primaryTypes[0];
      String subCategory = primaryTypes[2];

      String validCategory = String.valueOf(WIFIDIRECT_CATEGORY_PRINTERS);
      String validSubCategory = String.valueOf(WIFIDIRECT_SUB_CATEGORY_PRINTER);

      if ((validCategory.equals(category)) && (validSubCategory.equals(subCategory)))
      {
        found = true;
      }
    }
    return found;
  }
  /**
   * A null or empty value, or separator, gives an empty array, which the caller treats as no
   * match. The separator is applied as a regular expression.
   */
  private String[] split(String value, String regex) {
    String[] empty = new String[0];

    if ((TextUtils.isEmpty(value)) || (TextUtils.isEmpty(regex))) {
      return empty;
    }

    return value.split(regex);
  }
  public void onConnectionInfoAvailable(WifiP2pInfo info)
  {
    // groupOwnerAddress is null when no group has formed; in that case nothing is stored or
    // reported.
    if (info.groupOwnerAddress != null) {
      this.mGroupOwnerIP = info.groupOwnerAddress.getHostAddress();

      LWPrintLogger.d(this.TAG, "Wi-Fi P2P: Group Owner IP=" + this.mGroupOwnerIP + ", Group Owner=" + info.isGroupOwner);

      // The type is checked again here even though onPeersAvailable only stores matching peers.
      if ((this.mConnectedDevice != null) && (isSearchModelForWifiDirect(this.mConnectedDevice))) {
        // Read now: the receiver may clear both fields before the task runs.
        final WifiP2pDevice device = this.mConnectedDevice;
        final String groupOwnerIP = this.mGroupOwnerIP;
        if(this.mDiscoverPrinter != null) {
          new AsyncTask<Object, Object, Object>()
          {
            protected Object doInBackground(Object... params)
            {
              synchronized (lockObject) {
                mDiscoverPrinter.addPeersDevice(device.deviceName, groupOwnerIP, device.deviceAddress,
                        device.primaryDeviceType, device.status);
              }
              return null;
            }
          }
                  .execute();
        }
      }
    }
  }

  /**
   * Turns a status code into text for logging; codes not listed here give "Unknown".
   */
  private String getDeviceStatus(int deviceStatus) {
    switch (deviceStatus) {
      case WifiP2pDevice.CONNECTED:
        return "Connected";
      case WifiP2pDevice.INVITED:
        return "Invited";
      case WifiP2pDevice.AVAILABLE:
        return "Available";
      case WifiP2pDevice.FAILED:
        return "Failed";
      case WifiP2pDevice.UNAVAILABLE:
        return "Unavailable";
    }
    return "Unknown";
  }

  /**
   * Runs on the main thread and routes each P2P broadcast to the request or state update it needs.
   */
  private final BroadcastReceiver wifiDirectReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
        // -1 is used when the extra is absent.
        int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
        if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
          LWPrintLogger.d(TAG, "Wi-Fi P2P: state changed - enabled");
        }
        else {
          LWPrintLogger.d(TAG, "Wi-Fi P2P: state changed - disabled");
        }
      }
      else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action))
      {
        if (p2pManager == null) {
          return;
        }
        try
        {
          // The peer list comes back asynchronously in onPeersAvailable.
          p2pManager.requestPeers(channel, LWPrintDiscoverPrinterWifiDirect.this);
        }
        catch (SecurityException e)
        {
          e.printStackTrace();
        }
        LWPrintLogger.d(TAG, "Wi-Fi P2P: peers changed");
      }
      else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
        if (p2pManager == null) {
          return;
        }
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

        // Once connected, connection info is requested so that onConnectionInfoAvailable can
        // record the owner IP.
        if (networkInfo.isConnected()) {
          LWPrintLogger.d(TAG, "Wi-Fi P2P: connection changed - connected");

          p2pManager.requestConnectionInfo(channel, LWPrintDiscoverPrinterWifiDirect.this);
        }
        else {
          LWPrintLogger.d(TAG, "Wi-Fi P2P: connection changed - disconnected");
        }
      }
      else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
        WifiP2pDevice wifiP2pDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

        String deviceStatus = getDeviceStatus(wifiP2pDevice.status);

        LWPrintLogger.d(TAG, "Wi-Fi P2P: this device changed - " + deviceStatus);

        if (wifiP2pDevice.status == WifiP2pDevice.CONNECTED) {
          mConnected = true;
        }
        else {
          mConnected = false;
          mConnectedDevice = null;
          mGroupOwnerIP = "";
        }
      }
    }
  };
}
