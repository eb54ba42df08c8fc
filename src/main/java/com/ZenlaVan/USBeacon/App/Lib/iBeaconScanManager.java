/*
 * Runs a Bluetooth LE scan for a limited time and passes each advertisement that parses as an
 * iBeacon to a listener. startScaniBeacon starts the scan on the adapter taken in the constructor,
 * and a background thread counts the time down, then calls stopScaniBeacon. Callers may also stop
 * the scan earlier. The volatile fields are shared between the caller's thread and that timer
 * thread.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import com.ZenlaVan.Util.THLLog;

//////////////////////////////////////////////////////////////////////////////////////
//名称：iBeacon扫描管理员
//备忘：
//     *BLE扫描仅在Android4.3以上
//////////////////////////////////////////////////////////////////////////////////////
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class iBeaconScanManager implements BluetoothAdapter.LeScanCallback
{
  public interface OniBeaconScan {
    public void onScaned(iBeaconData scanedItem);
  }

  Context mContext = null;
  BluetoothAdapter mBTAdapter = null;
  OniBeaconScan mIScaned = null;
  Thread mTScan = null;
  volatile boolean mContinueScan = false;
  volatile boolean mIsScaning = false;
  volatile long mScanTime;

  public iBeaconScanManager(Context context, OniBeaconScan iScaned) {
    this.mContext = context;
    this.mIScaned = iScaned;

    if (Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT) {
      BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
      if (null == btManager)
        THLLog.e("error", "iBeaconScanManager-get BluetoothManager failed.");
      else {
        this.mBTAdapter = btManager.getAdapter();
        if (null == mBTAdapter)
          THLLog.e("error", "iBeaconScanManager-get BT Adapter failed.");
      }
    }
  }

  public boolean startScaniBeacon(int millis) {
    // A duration of zero or less returns false and starts nothing.
    if(millis <= 0)
      return false;

    mScanTime = millis;
    mContinueScan = true;
    // Without the adapter set in the constructor (below API 18 or when the lookup failed) no scan
    // starts.
    mIsScaning = null != mBTAdapter && mBTAdapter.startLeScan(this);
    if (mIsScaning) {
      // start timeout thread
      mTScan = new Thread(new Runnable() {
        @Override
        public void run() {
          long timeCurr = System.currentTimeMillis();
          // The real elapsed time is subtracted, not a fixed 50, so late wake-ups still count; a
          // 1000 ms scan ends after about 20 passes. An early stopScaniBeacon clears both
          // conditions and ends the loop at its next check.
          while (mContinueScan && 0 < mScanTime) {
            try {
              Thread.sleep(50);
            }
            catch (InterruptedException e) {
              e.printStackTrace();
            }
            long timeLast = timeCurr;
            timeCurr = System.currentTimeMillis();
            long timeDiff = timeCurr - timeLast;
            mScanTime -= timeDiff;
          }
          // This also runs after an early stop, and the mIsScaning guard then skips a second
          // stopLeScan.
          stopScaniBeacon();
        }
      });
      mTScan.start();
    }
    return mIsScaning;
  }

  public void stopScaniBeacon() {
    mContinueScan = false;
    mScanTime = 0;
    // stopLeScan is called at most once for each scan that started.
    if (mIsScaning) {
      mIsScaning = false;
      mBTAdapter.stopLeScan(this);
    }
  }

  @Override
  public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
    // Advertisements that generateiBeacon rejects with null are dropped.
    iBeaconData beacon = iBeaconData.generateiBeacon(scanRecord);
    if (null != beacon) {
      String macAddress = device.getAddress();
      // A device that reports no address gets an empty MAC string.
      if(null == macAddress) macAddress = "";
      beacon.macAddress = macAddress;
      // The signal strength is narrowed to a byte, which holds -128 to 127.
      beacon.rssi = (byte) rssi;
      if (null != mIScaned)
        mIScaned.onScaned(beacon);
    }
  }
}
//////////////////////////////////////////////////////////////////////////////////////
