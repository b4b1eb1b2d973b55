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

/**
 * Finds Wi-Fi Direct peers whose primary device type is category 3, subcategory 1, and passes them
 * to LWPrintDiscoverPrinter with the group owner IP.
 */
public class LWPrintDiscoverPrinterWifiDirect
  implements WifiP2pManager.PeerListListener, WifiP2pManager.ConnectionInfoListener
{
  private final String TAG = getClass().getSimpleName();

  private static final int WIFIDIRECT_CATEGORY_PRINTERS = 3;

  private static final int WIFIDIRECT_SUB_CATEGORY_PRINTER = 1;

  private Context mContext;

  private LWPrintDiscoverPrinter mDiscoverPrinter;

  private WifiP2pManager p2pManager;

  private WifiP2pManager.Channel channel;
  private boolean mConnected;
  private WifiP2pDevice mConnectedDevice;
  private String mGroupOwnerIP;
  private volatile boolean mStopped;
  /**
   * Serializes addPeersDevice calls made from separate background tasks.
   */
  private Object lockObject = new Object();
  public LWPrintDiscoverPrinterWifiDirect(Context context, LWPrintDiscoverPrinter dp) {
    this.mContext = context;
    this.mDiscoverPrinter = dp;

    this.p2pManager = ((WifiP2pManager)context.getSystemService("wifip2p"));


    // Channel callbacks are delivered on the main looper.
    this.channel = this.p2pManager.initialize(context, context.getMainLooper(), null);

    LWPrintLogger.d(this.TAG, "Wi-Fi P2P: initialize success");
  }
  public void startDiscover() {
    this.mStopped = false;
    this.mConnected = false;
    this.mConnectedDevice = null;
    // An empty group owner IP means no group is known yet, and onPeersAvailable then reports no
    // peer.
    this.mGroupOwnerIP = "";

    new AsyncTask()
    {
      protected Object doInBackground(Object[] params)
      {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.p2p.STATE_CHANGED");

        filter.addAction("android.net.wifi.p2p.PEERS_CHANGED");

        filter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");

        filter.addAction("android.net.wifi.p2p.THIS_DEVICE_CHANGED");
          // The flag overload of registerReceiver exists only from API 33; the receiver is
          // exported so it can take system broadcasts.
          if(Build.VERSION.SDK_INT >= 33) {
              LWPrintDiscoverPrinterWifiDirect.this.mContext.registerReceiver(LWPrintDiscoverPrinterWifiDirect.this.wifiDirectReceiver,
                      filter, Context.RECEIVER_EXPORTED);
          }
          else{
              LWPrintDiscoverPrinterWifiDirect.this.mContext.registerReceiver(LWPrintDiscoverPrinterWifiDirect.this.wifiDirectReceiver,
                      filter);
          }
          LWPrintLogger.d(LWPrintDiscoverPrinterWifiDirect.this.TAG, "Wi-Fi P2P: registerReceiver success");
          // A stop that came before the receiver was registered could not unregister it.
          if (LWPrintDiscoverPrinterWifiDirect.this.mStopped) {
            LWPrintDiscoverPrinterWifiDirect.this.stopDiscover();
            return null;
          }
        try
        {
          LWPrintDiscoverPrinterWifiDirect.this.p2pManager.discoverPeers(LWPrintDiscoverPrinterWifiDirect.this.channel, new WifiP2pManager.ActionListener()
          {
            public void onSuccess()
            {
              LWPrintLogger.d(LWPrintDiscoverPrinterWifiDirect.this.TAG, "Wi-Fi P2P: discovery initiated");
              // Asking for connection info here picks up the owner IP of a group that already
              // exists.
              LWPrintDiscoverPrinterWifiDirect.this.p2pManager.requestConnectionInfo(LWPrintDiscoverPrinterWifiDirect.this.channel, LWPrintDiscoverPrinterWifiDirect.this);
            }
            public void onFailure(int reasonCode) {
              LWPrintLogger.d(LWPrintDiscoverPrinterWifiDirect.this.TAG, "Wi-Fi P2P: discovery failed - " + reasonCode);
            }
          });
        } catch (SecurityException e) {
          e.printStackTrace();
        }
        return null;
      }
    }
    .execute(new Object[0]);
  }

  public void stopDiscover() {
    this.mStopped = true;
    // unregisterReceiver throws if the receiver is not registered, so calling this twice or before
    // startDiscover is ignored.
    try {
      this.mContext.unregisterReceiver(this.wifiDirectReceiver);
      LWPrintLogger.d(this.TAG, "Wi-Fi P2P: unregisterReceiver success");
    }
    catch (Exception localException)
    {
    }
  }

  private void disConnectDevice() {
    if (this.p2pManager != null)
      this.p2pManager.removeGroup(this.channel, new WifiP2pManager.ActionListener()
      {
        public void onSuccess() {
          LWPrintLogger.d(LWPrintDiscoverPrinterWifiDirect.this.TAG, "Wi-Fi P2P: disconnect success");
        }

        public void onFailure(int reason)
        {
          LWPrintLogger.d(LWPrintDiscoverPrinterWifiDirect.this.TAG, "Wi-Fi P2P: disconnect failed - " + reason);
        }
      });
  }

  public void onPeersAvailable(WifiP2pDeviceList peers)
  {
    List peerList = new ArrayList();

    peerList.clear();
    peerList.addAll(peers.getDeviceList());
    LWPrintLogger.d(this.TAG, "Wi-Fi P2P: found devices=" + peerList.size());

    for (int index = 0; index < peerList.size(); index++) {
      final WifiP2pDevice device = (WifiP2pDevice)peerList.get(index);
      LWPrintLogger.d(this.TAG, "Wi-Fi P2P: found device[" + index + "] - Device=" + device.deviceName + ", deviceAddress=" + device.deviceAddress + ", primary type=" + device.primaryDeviceType + ", status=" + getDeviceStatus(device.status));

      // A connected peer (status 0) whose type matches is kept in mConnectedDevice, so
      // onConnectionInfoAvailable can report it when the IP arrives later. It is reported here
      // only when the owner IP is already known.
      if ((device.status == 0) && (isSearchModelForWifiDirect(device)))
      {
        this.mConnectedDevice = device;
        if((this.mDiscoverPrinter != null) && (!"".equals(this.mGroupOwnerIP))) {
          new AsyncTask()
          {
            protected Object doInBackground(Object[] params)
            {
              synchronized (LWPrintDiscoverPrinterWifiDirect.this.lockObject) {
                LWPrintDiscoverPrinterWifiDirect.this.mDiscoverPrinter.addPeersDevice(device
                        .deviceName, LWPrintDiscoverPrinterWifiDirect.this.mGroupOwnerIP, device.deviceAddress, device
                        .primaryDeviceType, device.status);
              }
              return null;
            }
          }
                  .execute(new Object[0]);
        }
      }
    }
  }

  private boolean isSearchModelForWifiDirect(WifiP2pDevice device)
  {
    boolean found = false;

    // Primary device types look like "3-0050F204-1": element 0 is the category and element 2 is
    // the subcategory.
    String[] primaryTypes = split(device.primaryDeviceType, "-");
    if ((primaryTypes != null) && (primaryTypes.length >= 3))
    {
      String category = primaryTypes[0];
      String subCategory = primaryTypes[2];

      String validCategory = String.valueOf(3);
      String validSubCategory = String.valueOf(1);

      // This is a string comparison, so a padded value such as "03" does not match.
      if ((validCategory.equals(category)) && (validSubCategory.equals(subCategory)))
      {
        found = true;
      }
    }
    return found;
  }
  private String[] split(String value, String regex) {
    String[] empty = new String[0];

    // Null or empty input gives an empty array, which fails the caller's length check.
    if ((TextUtils.isEmpty(value)) || (TextUtils.isEmpty(regex))) {
      return empty;
    }

    // The separator is treated as a regular expression; "-" matches literally.
    return value.split(regex);
  }
  public void onConnectionInfoAvailable(WifiP2pInfo info)
  {
    // The address is null until a group has formed; the stored IP is then left as it was.
    if (info.groupOwnerAddress != null) {
      this.mGroupOwnerIP = info.groupOwnerAddress.getHostAddress();

      LWPrintLogger.d(this.TAG, "Wi-Fi P2P: Group Owner IP=" + this.mGroupOwnerIP + ", Group Owner=" + info.isGroupOwner);

      // This covers a matching peer that was seen before the owner IP was known.
      if ((this.mConnectedDevice != null) && (isSearchModelForWifiDirect(this.mConnectedDevice))) {
        // Read now: the receiver may clear both fields before the task runs.
        final WifiP2pDevice device = this.mConnectedDevice;
        final String groupOwnerIP = this.mGroupOwnerIP;
        if(this.mDiscoverPrinter != null) {
          new AsyncTask()
          {
            protected Object doInBackground(Object[] params)
            {
              synchronized (LWPrintDiscoverPrinterWifiDirect.this.lockObject) {
                LWPrintDiscoverPrinterWifiDirect.this.mDiscoverPrinter.addPeersDevice(device
                        .deviceName, groupOwnerIP, device.deviceAddress, device
                        .primaryDeviceType, device.status);
              }
              return null;
            }
          }
                  .execute(new Object[0]);
        }
      }
    }
  }

  private String getDeviceStatus(int deviceStatus) {
    // These cases follow the platform WifiP2pDevice status constants: 0 connected, 1 invited, 2
    // failed, 3 available, 4 unavailable.
    switch (deviceStatus) {
      case 0:
        return "Connected";
      case 1:
        return "Invited";
      case 3:
        return "Available";
      case 2:
        return "Failed";
      case 4:
        return "Unavailable";
    }
    return "Unknown";
  }

  private final BroadcastReceiver wifiDirectReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("android.net.wifi.p2p.STATE_CHANGED".equals(action)) {
        // Value 2 is the platform's enabled state; -1 is used when the extra is absent.
        int state = intent.getIntExtra("wifi_p2p_state", -1);
        if (state == 2) {
          LWPrintLogger.d(LWPrintDiscoverPrinterWifiDirect.this.TAG, "Wi-Fi P2P: state changed - enabled");
        }
        else {
          LWPrintLogger.d(LWPrintDiscoverPrinterWifiDirect.this.TAG, "Wi-Fi P2P: state changed - disabled");
        }
      }
      else if ("android.net.wifi.p2p.PEERS_CHANGED".equals(action))
      {
        if (LWPrintDiscoverPrinterWifiDirect.this.p2pManager == null) {
          return;
        }
        try
        {
          // The result is delivered to onPeersAvailable.
          LWPrintDiscoverPrinterWifiDirect.this.p2pManager.requestPeers(LWPrintDiscoverPrinterWifiDirect.this.channel, LWPrintDiscoverPrinterWifiDirect.this);
        }
        catch (SecurityException e)
        {
          e.printStackTrace();
        }
        LWPrintLogger.d(LWPrintDiscoverPrinterWifiDirect.this.TAG, "Wi-Fi P2P: peers changed");
      }
      else if ("android.net.wifi.p2p.CONNECTION_STATE_CHANGE".equals(action)) {
        if (LWPrintDiscoverPrinterWifiDirect.this.p2pManager == null) {
          return;
        }
        NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra("networkInfo");

        if (networkInfo.isConnected()) {
          LWPrintLogger.d(LWPrintDiscoverPrinterWifiDirect.this.TAG, "Wi-Fi P2P: connection changed - connected");

          // The result is delivered to onConnectionInfoAvailable, which records the owner IP.
          LWPrintDiscoverPrinterWifiDirect.this.p2pManager.requestConnectionInfo(LWPrintDiscoverPrinterWifiDirect.this.channel, LWPrintDiscoverPrinterWifiDirect.this);
        }
        else {
          LWPrintLogger.d(LWPrintDiscoverPrinterWifiDirect.this.TAG, "Wi-Fi P2P: connection changed - disconnected");
        }
      }
      else if ("android.net.wifi.p2p.THIS_DEVICE_CHANGED".equals(action)) {
        WifiP2pDevice wifiP2pDevice = (WifiP2pDevice)intent.getParcelableExtra("wifiP2pDevice");

        String deviceStatus = LWPrintDiscoverPrinterWifiDirect.this.getDeviceStatus(wifiP2pDevice.status);

        LWPrintLogger.d(LWPrintDiscoverPrinterWifiDirect.this.TAG, "Wi-Fi P2P: this device changed - " + deviceStatus);

        if (wifiP2pDevice.status == 0) {
          LWPrintDiscoverPrinterWifiDirect.this.mConnected = true;
        }
        else {
          // Any status other than connected clears the device and IP, so a stale owner is not
          // reported.
          LWPrintDiscoverPrinterWifiDirect.this.mConnected = false;
          LWPrintDiscoverPrinterWifiDirect.this.mConnectedDevice = null;
          LWPrintDiscoverPrinterWifiDirect.this.mGroupOwnerIP = "";
        }
      }
    }
  };
}
