/*
 * Scans for Bluetooth LE devices, lists those whose name matches a fixed prefix, connects to the
 * one the user taps, and reads its major, minor and firmware version before opening DeviceList.
 * Scan results arrive in onLeScan, are parked in mScannedItems and are moved into BLEListAdapter
 * by mHandler, which also runs the scan timers, the connect-and-read chain driven by BLEManager
 * replies, and the beacon-list server replies passed in through onResponse. onCreate wires the
 * views and dialogs, starts the first scan, and picks the server update path from the network
 * type. Results are shared with later screens through fields of App.
 */
package com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.Elsalia.BLE.USBeacon.Writer.Simple.R;
import com.ZenlaVan.USBeacon.App.Lib.USBeaconConnection;
import com.ZenlaVan.USBeacon.App.Lib.USBeaconData;
import com.ZenlaVan.USBeacon.App.Lib.USBeaconList;
import com.ZenlaVan.USBeacon.App.Lib.USBeaconServerInfo;
import com.ZenlaVan.USBeacon.Writer.Lib.BLEManager;
import com.ZenlaVan.USBeacon.Writer.Lib.USBeaconCommand;
import com.ZenlaVan.Util.THLLog;
import com.ZenlaVan.Util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class UIBLEList extends Activity implements BluetoothAdapter.LeScanCallback, View.OnClickListener, USBeaconConnection.OnResponse
{

  /**
   * Folder on external storage that onCreate creates if absent and that both update paths pass to
   * the server as downloadPath.
   */
  static String STORE_PATH = Environment.getExternalStorageDirectory().toString() + "/USBeaconWriter/";

  /**
   * "what" codes for mHandler. They share one switch with BLEManager's MSG_BLE_* codes, so any new
   * code must differ from those.
   */
  final int MSG_LE_START_SCAN = 20000;
  final int MSG_LE_STOP_SCAN = 20001;
  final int MSG_LE_LINK = 20002;
  final int MSG_UPDATE_LIST = 20003;
  final int MSG_SERVER_RESPONSE = 2003;
  final int MSG_CANNOT_LINK_IBEACON = 20004;
  final int MSG_LE_STOP_SCAN_DIALOG = 20005;
  final int CODE_REQUEST_ENABLE_BLE = 1000;

  /**
   * Scan timing: a scan that starts queues a stop-scan message at 2000 ms and a final stop at
   * 10000 ms; the stop-scan message queues a start 150 ms later.
   */
  final int TIME_FOR_SCAN_LE = 2000;// ms
  final int TIME_FOR_RESCAN_LE = 150; // ms
  final int TIME_FOR_STOP_SCAN_LE = 10000; // ms

  THLApp App = null;
  BLEManager BleMgr = null;
  THLConfig Config = null;
  BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
  ListView mListView = null;
  BLEListAdapter mListAdapter = null;
  ProgressDialog mPDSearch = null;
  ProgressDialog mPDConnect = null;
  /**
   * Set true only in the MSG_LE_START_SCAN case and false only in the MSG_LE_STOP_SCAN_DIALOG
   * case; while true, further start messages are ignored.
   */
  boolean mIsScaningBle = false;
  /**
   * Shared between onLeScan and the handler. Every add and remove locks on the list itself.
   */
  List<ListItem> mScannedItems = new ArrayList<ListItem>();
  int dialogshowtimes = 0;
  /**
   * RSSI of the latest scan result of any device. onCreate reads it for the connected-device row
   * before any scan has run, so that row gets 0.
   */
  int devrssi = 0;
  Button bottom = null;
  Button BLEback = null;
  TextView tRemind = null;
  View tvRemind = null;
  USBeaconList BList;
  USBeaconConnection mBServer = null;
  final String HTTP_API = "http://beacon-server.example/api/func";
  DisplayMetrics metrics = null;

  @Override
  public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
  {
    String devName = "";
    String devAddr = "";
    // The scan callback may run off the main thread, so it touches no views and only queues items
    // for the handler.
    devrssi = rssi;
    if (null != device)
    {
      devName = device.getName();
      devAddr = device.getAddress();
    }

    String strScanData = Util.toHexString(scanRecord);
    THLLog.d("debug", "Found Device(" + (null == devName ? "NULL" : devName) + "), (" + devAddr + ")" + ", scanData(len=" + scanRecord.length + "), (" + strScanData + ")");

    // A device is reported many times per scan. Only named devices with the required prefix and a
    // non-empty address are kept; repeats are removed later in BLEListAdapter.addItem.
    if (null != devName && devName.length() > 0 && devName.startsWith("Sys Beacon") && (null != devAddr && devAddr.length() > 0))
    {
      THLLog.d("debug", "add new device to list. (" + devName + "), (" + device.getType() + "), (" + devAddr + "), (" + (new String(scanRecord)) + ")");

      synchronized (mScannedItems)
      {
        /*
         * Dsc: Found devices are collected in "mScannedItems" first.
         * The handler then moves them into "mListAdapter".
         */
        mScannedItems.add(new ListItem(device, rssi));
      }
      // Each match posts one update. MSG_UPDATE_LIST drains the whole queue, so a later post may
      // find it already empty.
      mHandler.obtainMessage(MSG_UPDATE_LIST).sendToTarget();
    }
    else
    {
      THLLog.d("debug", "not match");
    }
  }

  /**
   * Built during field initialisation on the main thread, so every case below runs on the UI
   * thread and may touch views.
   */
  Handler mHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
        // arg1 carries the code that onResponse received.
        case MSG_SERVER_RESPONSE:
          switch (msg.arg1)
          {
            // new version is found on Server,do that next,and then
            // download the file
            case USBeaconConnection.MSG_HAS_UPDATE:
              // A newer list exists on the server. The result of the download comes back later as
              // response MSG_DATA_UPDATE_FINISHED.
              mBServer.downloadBeaconListFile();
              Toast.makeText(UIBLEList.this, getString(R.string.hasupdate), Toast.LENGTH_SHORT).show();
              break;

            // UUID has no update version, try update from local file
            case USBeaconConnection.MSG_HAS_NO_UPDATE:
              Toast.makeText(UIBLEList.this, getString(R.string.hasnoupdate), Toast.LENGTH_SHORT).show();
              mBServer.loadLocalBeaconList();
              App.isdownloaded = true;
              break;

            case USBeaconConnection.MSG_DOWNLOAD_FAILED:
              Toast.makeText(UIBLEList.this, getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
              break;

            case USBeaconConnection.MSG_DATA_UPDATE_FINISHED:
              // A null list means the update failed. App.isdownloaded is still set true below, as
              // it is for an empty list.
              BList = mBServer.getUSBeaconList();
              App.BeaconList = BList;
              THLLog.d("YA", "update finish.");

              if (null == BList)
              {
                Toast.makeText(UIBLEList.this, getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
                THLLog.d("YA", "update failed.");
              }
              else
              {
                if (BList.getList().isEmpty())
                {
                  Toast.makeText(UIBLEList.this, "Data Updated but empty.", Toast.LENGTH_SHORT).show();
                  THLLog.d("YA", "this account doesn't contain any devices.");
                }
                else
                {
                  Toast.makeText(UIBLEList.this, getString(R.string.update_update) + "(" + BList.getList().size() + ")", Toast.LENGTH_SHORT).show();
                  for (final USBeaconData item : BList.getList())
                  {
                    THLLog.d("YA", "Name(" + item.name + "), Ver(" + item.major + "." + item.minor + ")");
                    THLLog.d("YA", "MACS(" + item.mac_status + "), MAC(" + item.macAddress + ")");
                    // The loop overwrites the value for each item, so App.serverbeaconUuid ends up
                    // holding the last item's UUID.
                    App.serverbeaconUuid = item.beaconUuid;
                  }
                  updateUuidToUI(App.serverbeaconUuid.toUpperCase());
                }
              }
              App.isdownloaded = true;
              break;

            case USBeaconConnection.MSG_DATA_UPDATE_FAILED:
              THLLog.d("debug", "Update data failed.");
              break;

            case USBeaconConnection.MSG_LOAD_BEACON_LIST_SUCCESSFULLY:
              THLLog.d("debug", "Load BeaconList successfully.");
              App.BeaconList = mBServer.getUSBeaconList();
              break;

            case USBeaconConnection.MSG_LOAD_BEACON_LIST_FAILED:
              THLLog.d("debug", "Load BeaconList failed.");
              break;

            default:
              break;
          }
          break;

        case MSG_LE_START_SCAN:
        {
          // Starts only when the adapter is on and no scan is running. This stops the 150 ms
          // rescan and the toggle listener from starting a second scan.
          if (mBTAdapter.isEnabled() && !mIsScaningBle)
          {
            mIsScaningBle = true;

            ToggleButton btn = (ToggleButton) findViewById(R.id.refresh);

            if (!btn.isChecked())
            {
              // Checking the toggle fires its listener, which posts another MSG_LE_START_SCAN.
              // mIsScaningBle is already true, so that message does nothing.
              btn.setChecked(true);
            }

            // Drops the new-devices section from the last scan but keeps the connected-device
            // section added in onCreate.
            mListAdapter.clearNewDevices();
            mListAdapter.notifyDataSetChanged();
            mBTAdapter.startLeScan(UIBLEList.this);
            mHandler.sendEmptyMessageDelayed(MSG_LE_STOP_SCAN, TIME_FOR_SCAN_LE);
            // This final stop is queued only when a scan really starts, so each scan gets one 10 s
            // limit.
            mHandler.sendEmptyMessageDelayed(MSG_LE_STOP_SCAN_DIALOG, TIME_FOR_STOP_SCAN_LE);
            THLLog.d("debug", "mBTAdapter.startLeScan");
          }
        }
        break;

        case MSG_LE_STOP_SCAN:
        {
          // This does not stop the radio. It only queues a start 150 ms later, which is ignored
          // while mIsScaningBle is still true.
          mHandler.sendEmptyMessageDelayed(MSG_LE_START_SCAN, TIME_FOR_RESCAN_LE);
        }
        break;

        case MSG_LE_LINK:
          if (msg.what == MSG_LE_LINK)
          {
            // Opens the connecting dialog. Its cancel button disconnects and drops queued replies.
            if (false == mPDConnect.isShowing())
            {
              mPDConnect.show();
            }

            /*
             * Dsc:
             * 		When user selects a device from the device list on the
             * screen.
             * 		App will connect to the device with its address from
             * the list.
             */
            String bleAddr = (String) msg.obj;
            if (null != bleAddr && bleAddr.length() > 0)
            {
              // The result comes back on this handler as MSG_BLE_CONNECTED_FINISH or
              // MSG_BLE_CONNECT_FAIL.
              BleMgr.connectBLE(bleAddr);
            }
          }
          break;

        case MSG_UPDATE_LIST:
          // Unlocked quick check. The separator is added before the devices, so new rows appear
          // under it. addItem skips rows whose type and text2 match an existing row.
          if (!mScannedItems.isEmpty())
          {
            mListAdapter.addItem(new ListItem(ListItem.Type.SeparatorNewDevices, UIBLEList.this));
            synchronized (mScannedItems)
            {
              while (!mScannedItems.isEmpty())
              {
                mListAdapter.addItem(mScannedItems.remove(0));
              }
            }
          }
          mListAdapter.notifyDataSetChanged();
          break;

        case MSG_CANNOT_LINK_IBEACON:
          Toast.makeText(UIBLEList.this, "Cannot connect to iBeacon", Toast.LENGTH_SHORT).show();
          break;

        case MSG_LE_STOP_SCAN_DIALOG:
        {
          // Pending start and stop messages are removed first, so the rescan loop ends even when
          // no scan is running.
          mHandler.removeMessages(MSG_LE_START_SCAN);
          mHandler.removeMessages(MSG_LE_STOP_SCAN);
          if (mBTAdapter.isEnabled() && mIsScaningBle)
          {
            // Cleared before unchecking the toggle. The listener then posts another
            // MSG_LE_STOP_SCAN_DIALOG, and that one only removes messages.
            mIsScaningBle = false;

            ToggleButton btn = (ToggleButton) findViewById(R.id.refresh);

            if (btn.isChecked())
            {
              btn.setChecked(false);
            }

            if (mPDSearch != null && mPDSearch.isShowing())
            {
              mPDSearch.dismiss();
            }
            mBTAdapter.stopLeScan(UIBLEList.this);
            // Flushes any results that arrived just before the scan stopped.
            mHandler.obtainMessage(MSG_UPDATE_LIST).sendToTarget();
            THLLog.d("debug", "mBTAdapter.stopLeScan");
          }
        }
        break;

        // Response from the connected device: arg1 is the ack, obj the data
        case BLEManager.MSG_BLE_ACK:
        {
          int ack = msg.arg1;
          byte[] dataBuf = (byte[]) msg.obj;
          if (null == dataBuf)
          {
            THLLog.d("debug", "Ack(" + Util.toHexString((byte) msg.arg1) + ")");
          }
          else
          {
            THLLog.d("debug", "Ack(" + Util.toHexString((byte) msg.arg1) + "), Data(" + Util.toHexString((byte[]) msg.obj) + ")");
          }

          // Reply codes handled here: 17 gives the major and asks for 18, 18 gives the minor and
          // asks for 6, and 6 gives the firmware version and leaves this screen.
          switch (ack)
          {

            // Firmware version received, open the device list
            case 6:
              // Two bytes joined with a dot, for example {1, 2} gives "1.2".
              App.FW = dataBuf[0] + "." + dataBuf[1];
              mListView.setEnabled(true);
              if (true == mPDConnect.isShowing())
              {
                mPDConnect.dismiss();
              }
              Toast.makeText(UIBLEList.this, getString(R.string.connect) + "(" + BleMgr.getBLEAddress() + ")", Toast.LENGTH_SHORT).show();
              Intent intent = new Intent(UIBLEList.this, DeviceList.class);
              startActivity(intent);
              finish();
              onBackPressed();
              Log.d("info", "FW:" + App.FW);
              break;

            // Major received, request the minor next
            case 17:
            {
              // Big-endian 16-bit value. The 0xff00 mask removes the sign extension of the first
              // byte: {0x80, 0x01} gives (-128 << 8) & 0xff00 = 0x8000, then OR 0x01 = 32769.
              // {0x01, 0x2C} gives 300. Values fall in 0..65535.
              int val = ((dataBuf[0] << 8) & 0xff00) | (dataBuf[1] & 0xff);
              App.major = val;
              // Chains the next read, so the three reads go out one at a time, each after the
              // previous reply.
              BleMgr.cmdData(USBeaconCommand.genCmd((byte) 18));
              Log.d("major", "ma:" + val);
            }
            break;

            // Minor received, request the firmware version next
            case 18:
            {
              // Same two-byte decode as for the major.
              int val = ((dataBuf[0] << 8) & 0xff00) | (dataBuf[1] & 0xff);
              App.minor = val;
              BleMgr.cmdData(USBeaconCommand.genCmd((byte) 6));
              Log.d("minor", "mi:" + val);
            }
            break;

            case -126:
              Toast.makeText(UIBLEList.this, "Error.", Toast.LENGTH_SHORT).show();
              break;

            case -127:
            {
              // Opens DeviceList and finishes without storing a firmware version.
              Intent newIntent = new Intent(UIBLEList.this, DeviceList.class);
              startActivity(newIntent);
              UIBLEList.this.finish();
              onBackPressed();
            }
            break;

            default:
              break;
          }
        }
        break;

        // Connection failed
        case BLEManager.MSG_BLE_CONNECT_FAIL:
        {
          if (true == mPDConnect.isShowing())
          {
            mPDConnect.dismiss();
          }
          Toast.makeText(UIBLEList.this, getString(R.string.connect_failed) + "(" + BleMgr.getBLEAddress() + ")", Toast.LENGTH_SHORT).show();
          // Re-enables the list that the item click disabled.
          mListView.setEnabled(true);
        }
        break;
        // Connection attempt finished, start reading the device settings
        case BLEManager.MSG_BLE_CONNECTED_FINISH:
        {
          try
          {
            // Waits 300 ms on this thread before reading the connection state.
            Thread.sleep(300);
          }
          catch (InterruptedException e)
          {
            e.printStackTrace();
          }

          if (BleMgr.isBLEConnected() == true)
          {
            // Records the address and starts the read chain: 17, then 18, then 6, as each reply
            // arrives.
            App.MacAddress = BleMgr.getBLEAddress();
            THLLog.d("debug", "connected(" + BleMgr.getBLEAddress() + ")");
            BleMgr.cmdData(USBeaconCommand.genCmd((byte) 17));
          }
          else
          {
            Toast.makeText(UIBLEList.this, getString(R.string.connect_failed) + "(" + BleMgr.getBLEAddress() + ")", Toast.LENGTH_SHORT).show();
            if (true == mPDConnect.isShowing())
            {
              mPDConnect.dismiss();
            }
            // Connection not established: close the dialog and let the user pick again.
            mListView.setEnabled(true);
          }
        }
      }
      super.handleMessage(msg);
    }
  };


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // A window feature must be requested before setContentView, or the platform throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.ui_ble_list);
    metrics = new DisplayMetrics();
    // Screen size, used by getView to set row height.
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    App = THLApp.getApp();
    BleMgr = THLApp.BleMgr;
    Config = THLApp.Config;
    // BleMgr posts the connection results (connected, ack, failed) to this handler, so it must be
    // set before any connect is started.
    BleMgr.setHandler(mHandler);
    mBServer = THLApp.BeaconServer;

    THLLog.d("debug", "new BTListAdapter(this)");

    mListAdapter = new BLEListAdapter(this);
    mListView = (ListView) findViewById(R.id.bl_list);
     /*
     * Dsc: Assign a "BLEListAdapter" to the ListView to show the devices
     * which has been found.
     */
    mListView.setAdapter(mListAdapter);

    bottom = (Button) findViewById(R.id.ble_bottom);
    bottom.setBackgroundResource(R.drawable.bg_btn_ble_list_bottom);
    bottom.getBackground().setAlpha(120);
    bottom.setOnClickListener(this);

    BLEback = (Button) findViewById(R.id.BLEback);
    BLEback.setBackgroundResource(R.drawable.bg_btn_info_config_back);
    BLEback.setOnClickListener(this);
    
    tRemind = (TextView) findViewById(R.id.ble_text_remind);
    tRemind.getBackground().setAlpha(120);

    tvRemind = findViewById(R.id.blelist_remind);
    ToggleButton tbtn = (ToggleButton) findViewById(R.id.refresh);
    tbtn.setBackgroundResource(R.drawable.bg_btn_ble_list_refresh);
    // The handler also changes this toggle during scans. Both paths stay consistent because the
    // handler code checks mIsScaningBle.
    tbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (isChecked)
        {
          if (!mBTAdapter.isEnabled())
          {
            // Bluetooth is off, so the check is undone and no scan is queued.
            tbtn.setChecked(false);
          }
          else
          {
            // mPDSearch is created later in onCreate; the null check covers a toggle change before
            // then.
            if (null != mPDSearch && !mPDSearch.isShowing())
            {
              mPDSearch.show();
            }
            mHandler.obtainMessage(MSG_LE_START_SCAN).sendToTarget();
          }
        }
        else
        {
          mHandler.obtainMessage(MSG_LE_STOP_SCAN_DIALOG).sendToTarget();
        }
      }
    });

    /*
     * Dsc: Listener when user select a item on the list.
     */
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
      {
        // Separators are disabled rows, but the checks below still guard against a non-device row
        // or one with no address.
        final ListItem item = (ListItem) mListAdapter.getItem(position);
        if (null == item || ListItem.Type.Normal != item.type || null == item.text2 || 0 == item.text2.length())
        {
          if (null == item)
          {
            THLLog.d("debug", "item(null), position(" + position + ")");
          }

          if (ListItem.Type.Normal != item.type)
          {
            THLLog.d("debug", "item(" + item.text1 + ") is a sepatator.");
          }
          else
          {
            THLLog.d("debug", "item(" + item.text1 + "), address not found.");
          }
        }
        else
        {
          THLLog.d("debug", "click item(" + item.text1 + ", " + item.text2 + ")");
          // Check if the device is iBeacon
          if (0 == item.text1.indexOf("iBeacon_v"))
          {
            // Names with this prefix are rejected with a toast instead of a connection attempt.
            mHandler.obtainMessage(MSG_CANNOT_LINK_IBEACON).sendToTarget();
          }
          else
          {
            // Prevent click too many times
            mListView.setEnabled(false);
            // text2 holds the device address and goes to MSG_LE_LINK as msg.obj.
            mHandler.obtainMessage(MSG_LE_LINK, item.text2).sendToTarget();
          }
        }
      }
    });

    // A device that is still connected is shown in its own section above the scan results.
    // clearNewDevices keeps this section.
    if (BleMgr.isBLEConnected())
    {
      mListAdapter.addItem(new ListItem(ListItem.Type.SeparatorBondDevices, UIBLEList.this));
      mListAdapter.addItem(new ListItem(BleMgr.getBLEName(), BleMgr.getBLEAddress(), devrssi));
    }

    // Non-cancelable search dialog; only its cancel button dismisses it.
    mPDSearch = new ProgressDialog(this);
    mPDSearch.setMessage(getString(R.string.searching));
    mPDSearch.setCancelable(false);
    Window window = mPDSearch.getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();
    lp.alpha = 0.7F;
    lp.dimAmount = 0.8F;
    window.setAttributes(lp);
    mPDSearch.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // Removes every pending scan and link message, then posts one stop, so no queued start can
        // restart the scan after cancel.
        if (null != mPDSearch && mPDSearch.isShowing())
        {
          mPDSearch.dismiss();
        }
        mHandler.removeMessages(MSG_LE_STOP_SCAN_DIALOG);
        mHandler.removeMessages(MSG_LE_STOP_SCAN);
        mHandler.removeMessages(MSG_LE_START_SCAN);
        mHandler.removeMessages(MSG_LE_LINK);
        mHandler.obtainMessage(MSG_LE_STOP_SCAN_DIALOG).sendToTarget();
      }
    });

    if (App.showdialogtime < 1)
    {
      // Raises App.showdialogtime to at most 1.
      App.showdialogtime++;
    }

    mPDConnect = new ProgressDialog(this);
    mPDConnect.setMessage(getString(R.string.connecting));
    mPDConnect.setCancelable(false);
    mPDConnect.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        mPDConnect.dismiss();
        // Aborts the attempt, and drops a reply that is already queued, so it opens no screen.
        BleMgr.disconnectBLE();
        mHandler.removeMessages(BLEManager.MSG_BLE_ACK);
        mListView.setEnabled(true);
      }
    });

    if (mBTAdapter.isEnabled() == true)
    {
      // First scan 100 ms after creation, and only if Bluetooth is already on.
      mHandler.sendEmptyMessageDelayed(MSG_LE_START_SCAN, 100);
    }

    // mkdirs runs only when the folder is absent. A failed create just shows a toast.
    File file = new File(STORE_PATH);
    // If path doesn't exist.
    if ((false == file.exists()) && (false == file.mkdirs()))
    {
      Toast.makeText(UIBLEList.this, "Create folder(" + STORE_PATH + ") failed.", Toast.LENGTH_SHORT).show();
    }

    boolean is3G = false;
    boolean isWifi = false;
    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

    if (null != cm)
    {
      NetworkInfo info3G = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      if (null != info3G)
      {
        is3G = info3G.isConnectedOrConnecting();
      }
      NetworkInfo infoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      if (null != infoWifi)
      {
        isWifi = infoWifi.isConnectedOrConnecting();
      }
      // Wi-Fi is checked first. With Wi-Fi the update check starts at once; with mobile data only,
      // the user is asked first; with neither, a warning is shown.
      if (!is3G && !isWifi)
      {
        // Network is not available
        dlgNetworkNotAvailable();
      }
      else if (isWifi)
      {
        USBeaconServerInfo info = new USBeaconServerInfo();
        info.serverUrl = HTTP_API;
        // UUID.fromString throws IllegalArgumentException if App.queryUuid is not in standard UUID
        // form.
        info.queryUuid = UUID.fromString(App.queryUuid);
        info.downloadPath = STORE_PATH;

        // This activity is registered as the listener, so server results come back through
        // onResponse.
        mBServer.setServerInfo(info, this);
        mBServer.checkForUpdates();
      }
      else
      {
        // through 3G to ensure if allowed or not
        dlgNetwork3G();
      }
    }
    else
    {
      THLLog.d("debug", "CM null");
    }

    // Ask the user to turn on Bluetooth if BLE is supported.
    if (false == THLApp.Config.isBleAvailable)
    {
      // BLE is not available, so only a notice is shown and Bluetooth is not requested.
      dlgBleNotSupported();
    }
    else
    {
      // The enable request is sent whether or not Bluetooth is already on.
      Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		  /*
       * Dsc:
			* 		Show the popup dialog asking to enable Bluetooth.
			*/
      startActivityForResult(intent, CODE_REQUEST_ENABLE_BLE);
    }
  }

  @Override
  public void onBackPressed()
  {
    THLLog.d("debug", "onBackPressed()");
    // Stops the radio scan if one is marked as running, but leaves mIsScaningBle and the pending
    // timer messages as they are.
    if (mIsScaningBle)
    {
      mBTAdapter.stopLeScan(this);
    }
    if (mPDConnect.isShowing() == true)
    {
      mPDConnect.dismiss();
      mListView.setEnabled(true);
    }
    if (true == mPDConnect.isShowing())
    {
      mPDConnect.dismiss();
    }
    // The default back handling finishes this activity.
    super.onBackPressed();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The back key clears the saved login, disconnects any device, and returns to UILogin, the
    // same as the BLEback button.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      onBackPressed();
      Config.lastEMail = "";
      Config.lastPassword = "";
      if (BleMgr.isBLEConnected() == true)
      {
        BleMgr.disconnectBLE();
      }
      Intent intent = new Intent(this, UILogin.class);
      startActivity(intent);
      finish();
      App.isdownloaded = false;
    }

    // Returning false for every key lets the system keep its default handling.
    return false;
  }

  public void RemindDialog()
  {
    // Informational dialog with fixed text and a single OK button.
    AlertDialog dlg = new AlertDialog.Builder(this).create();
    dlg.setTitle("Remind!");
    dlg.setMessage("Once switched on, side LED will blink for 20 sec., showing that the beacon is in connectable, BLE mode.  Once LED stops blinking, broadcast begins.  To enter BLE mode again, press reset button or reconnect the power.");
    dlg.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int id)
      {

        dlg.dismiss();
      }
    });
    dlg.show();
  }

  @Override
  public void onClick(View v)
  {
    // Get the button ID
    int id = v.getId();

    // Response to the clicked button
    switch (id)
    {
      // Leaves for the login screen. The saved credentials are cleared and isdownloaded is reset,
      // so the next visit checks the server again.
      case R.id.BLEback:
        onBackPressed();
        if (BleMgr.isBLEConnected() == true)
        {
          BleMgr.disconnectBLE();
        }

        Config.lastEMail = "";
        Config.lastPassword = "";

        // Intent switch to Login
        Intent intent = new Intent(this, UILogin.class);
        startActivity(intent);
        finish();
        App.isdownloaded = false;
        break;

      case R.id.ble_bottom:
        // Toggles the reminder panel and swaps the button background to match the new state.
        if (tvRemind.getVisibility() == View.GONE)
        {
          /*
           * Dsc:
					* 		Show the remind text.
					*/
          tvRemind.setVisibility(View.VISIBLE);

          bottom.setBackgroundResource(R.drawable.bg_btn_ble_list_bottom);
          bottom.getBackground().setAlpha(120);
        }
        else
        {
              /*
           * Dsc:
					* 		Hide the remind text.
					*/
          tvRemind.setVisibility(View.GONE);

          bottom.setBackgroundResource(R.drawable.bg_btn_ble_list_bottom_show);
          bottom.getBackground().setAlpha(120);
        }

        break;
      default:
        break;
    }
  }

  void updateUuidToUI(String strUuid)
  {
    int[] uuidOffset = {8, 4, 4, 4, 12};
  }

  public void dlgBleNotSupported()
  {
    // Notice only; it changes no state.
    AlertDialog dlg = new AlertDialog.Builder(this).create();
    dlg.setTitle("Bluetooth Low-Engery");
    dlg.setMessage("Your device doesn't support Bluetooth 4.0 Low-engery.");
    dlg.setButton(DialogInterface.BUTTON_POSITIVE, "Got it", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int id)
      {
        dlg.dismiss();
      }
    });
    dlg.show();
  }

  public void dlgNetwork3G()
  {
    AlertDialog dlg = new AlertDialog.Builder(this).create();
    dlg.setTitle("3G");
    dlg.setMessage(getString(R.string.app3gwarning));
    dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.allow), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int id)
      {
        // Stores consent in Config, then runs the same update check as the Wi-Fi path in onCreate.
        Config.allow3G = true;

        dlg.dismiss();
        USBeaconServerInfo info = new USBeaconServerInfo();
        info.serverUrl = HTTP_API;
        info.queryUuid = UUID.fromString(App.queryUuid);
        info.downloadPath = STORE_PATH;

        mBServer.setServerInfo(info, UIBLEList.this);
        mBServer.checkForUpdates();
      }
    });

    dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.reject), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int id)
      {
        // Declined: no update check is started and no server list is loaded.
        Config.allow3G = false;
        dlg.dismiss();
      }
    });

    dlg.show();
  }

  public void dlgNetworkNotAvailable()
  {
    AlertDialog dlg = new AlertDialog.Builder(this).create();
    dlg.setTitle(getString(R.string.network));
    dlg.setMessage(getString(R.string.network_warning));
    dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int id)
      {
        dlg.dismiss();
      }
    });
    dlg.show();
  }

  @Override
  public void onResponse(int msg)
  {
    THLLog.d("debug", "Response(" + msg + ")");
    // Hands the server code to the handler as arg1, so the toasts and list updates run in the
    // MSG_SERVER_RESPONSE case on the handler's thread.
    mHandler.obtainMessage(MSG_SERVER_RESPONSE, msg, 0).sendToTarget();
  }

  /**
   * Rows for the list view, made of separator rows and device rows. It runs only on the UI thread,
   * fed by the handler.
   */
  class BLEListAdapter extends BaseAdapter
  {
    List<ListItem> mListItems = new ArrayList<ListItem>();

    public BLEListAdapter(Context context)
    {
      mContext = context;
    }

    @Override
    public int getCount()
    {
      return mListItems.size();
    }

    @Override
    public Object getItem(int position)
    {
      // Returns null for any position past the end. toArray copies the list on each call.
      return (mListItems.isEmpty() || mListItems.size() <= position) ? null : mListItems.toArray()[position];
    }

    public String getItemText(int position)
    {
      return (mListItems.isEmpty() || mListItems.size() <= position) ? null : ((ListItem) mListItems.toArray()[position]).text1;
    }

    @Override
    public long getItemId(int position)
    {
      // Every row reports id 0; rows are found by position.
      return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent)
    {
      // Recycles the row view if one is given, otherwise inflates a new one. Every visibility is
      // set explicitly below, so a recycled view carries nothing over.
      if (v == null)
      {
        v = View.inflate(mContext, R.layout.item_text_3, null);
      }

      if (mListItems.isEmpty() || mListItems.size() <= position)
      {
        v.setVisibility(View.GONE);
      }
      else
      {
        LinearLayout ll_item = (LinearLayout) v.findViewById(R.id.ll_item);
        TextView sep = (TextView) v.findViewById(R.id.it3_separator);
        TextView text1 = (TextView) v.findViewById(R.id.it3_text1);
        TextView text2 = (TextView) v.findViewById(R.id.it3_text2);
        ListItem item = (ListItem) mListItems.toArray()[position];

        if (ListItem.Type.Normal == item.type)
        {
          LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ll_item.getLayoutParams();
          // Device rows are one third of the screen width tall, for example 1080 px wide gives
          // (int)(0.33 * 1080) = 356 px.
          lp.height = (int) (0.33 * metrics.widthPixels);
          ll_item.setLayoutParams(lp); //set list ll_item hight

          ll_item.setBackgroundResource(R.drawable.bg_btn_device_list);

          ll_item.setVisibility(View.VISIBLE);
          sep.setVisibility(View.GONE);
          text1.setVisibility(View.VISIBLE);
          text2.setVisibility(View.GONE);
          text1.setText(item.text1);
          text1.setTextColor(Color.rgb(0, 0, 0));
        }
        else
        {
          // Separators show only a header with text1.
          sep.setVisibility(View.VISIBLE);
          ll_item.setVisibility(View.GONE);
          text1.setVisibility(View.GONE);
          text2.setVisibility(View.GONE);
          sep.setText(item.text1);
        }
      }
      return v;
    }

    @Override
    public boolean isEnabled(int position)
    {
      // Only device rows are clickable. Separators and positions past the end report disabled.
      return mListItems.size() <= position ? false : ListItem.Type.Normal == mListItems.get(position).type;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
      // Must be false when isEnabled varies by row, so the list view asks isEnabled for each row.
      return false;
    }

    /**
     * Linear scan for a row with the same type and text2. Returns true only when the item was
     * appended.
     */
    public boolean addItem(ListItem item)
    {
      boolean added = false;
      boolean isAlreadyIn = false;

      for (ListItem i : mListItems)
      {
        if (i.type == item.type && i.text2.equals(item.text2))
        {
          isAlreadyIn = true;
          break;
        }
      }

      if (false == isAlreadyIn)
      {
        added = mListItems.add(item);
      }

      return added;
    }

    /**
     * Removes the new-devices separator and every row after it. For example, [bond sep, A, new
     * sep, B, C] gives position 2 and leaves [bond sep, A]. With no such separator, nothing
     * changes.
     */
    public void clearNewDevices()
    {
      int size = mListItems.size();
      int posNewItem = -1;
      for (int i = 0; i < size; i++)
      {
        if (ListItem.Type.SeparatorNewDevices == mListItems.get(i).type)
        {
          posNewItem = i;
          break;
        }
      }

      if (-1 != posNewItem)
      {
        while (mListItems.size() > posNewItem)
        {
          mListItems.remove(posNewItem);
        }
      }
    }

    private Context mContext;

  }

  /**
   * Reads a zip stream and returns the bytes of the first non-directory entry whose name equals
   * fileName. Returns null if the stream is null, no entry matches, or an IOException occurs.
   */
  byte[] unZipFile(InputStream inputStream, String fileName)
  {
    byte[] result = null;
    if (inputStream != null)
    {
      try
      {
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(inputStream));
        ZipEntry ze;
        while ((ze = zis.getNextEntry()) != null)
        {
          if (!ze.isDirectory())
          {
            String tmpFile = ze.getName();
            if (tmpFile.equals(fileName))
            {
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              // Copies in 2048-byte chunks until read returns -1. A read of 0 just loops again.
              byte[] buffer = new byte[2048];
              do
              {
                int readLen = zis.read(buffer);
                if (-1 == readLen)
                {
                  break;
                }
                else if (readLen > 0)
                {
                  baos.write(buffer, 0, readLen);
                }
              }
              while (true);
              result = baos.toByteArray();
              return result;
            }
          }
        }
      }
      catch (IOException e)
      {
        THLLog.d("DEBUG", "", e);
      }
    }
    return result;
  }
}
