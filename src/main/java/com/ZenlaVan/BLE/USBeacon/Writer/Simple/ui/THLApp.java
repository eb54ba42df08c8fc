/*
 * Application subclass holding the process-wide state that the screens share. Its constructor
 * publishes the instance through getApp. onCreate builds the BLE manager, config, beacon data and
 * server connection, loads the saved settings and records whether BLE is supported. Screens read
 * and write its public fields directly to pass server and device data between activities.
 */
package com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ZenlaVan.USBeacon.App.Lib.USBeaconConnection;
import com.ZenlaVan.USBeacon.App.Lib.USBeaconData;
import com.ZenlaVan.USBeacon.App.Lib.USBeaconList;
import com.ZenlaVan.USBeacon.Writer.Lib.BLEManager;
import com.ZenlaVan.Util.THLLog;

import java.util.ArrayList;
import java.util.List;

public class THLApp extends Application {
	/**
	 * Static services, created once in onCreate and shared by every screen.
	 */
	public static USBeaconConnection BeaconServer = null;
	public static BLEManager BleMgr = null;

	public static THLConfig Config = null;

	public static USBeaconData USBeacon = null;

	public String accountUuid = "";
	public String queryUuid = "";
	public String beaconUuid = "00000000-0000-0000-0000-000000000000";
	public String serverbeaconUuid = "00000000-0000-0000-0000-000000000000";
	public boolean isdownloaded = false;
	public int major = -1;
	public int minor = -1;
	public int rssi = -1;
	public String servername = "";
	public String servermajor = "";
	public String serverminor = "";
	public String serverID = "";
	public String servernote = "";
	public String tempserverID = "";
	public String mbr_id = "";
	/**
	 * Only serverMacAddress has an initializer; MacAddress is null until it is assigned.
	 */
	public String MacAddress, serverMacAddress = "";
	public String userId;
	public String userPassword;
	public String FW = "";

	public boolean isBLEin = false;
	int showdialogtime = 0;

	public USBeaconList BeaconList = null;

	public int List_position = -1;
	/**
	 * Replaced by DeviceList with its own list of NEW-row indexes.
	 */
	public List<Integer> NewServerDevicePosition = new ArrayList<Integer>();


	public String fbId;
	public String fbName;

	static THLApp App = null;

	public THLApp() {
		// Set during construction, so getApp returns null until the framework has created the
		// Application.
		App = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// BLEManager is built only on API 18 (JELLY_BEAN_MR2) or later; on older systems BleMgr
		// stays null.
		if (Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT) {
			BleMgr = new BLEManager(this);
		}

		Config = new THLConfig(this);

		USBeacon = new USBeaconData();
		BeaconServer = new USBeaconConnection();

		// Settings load only after Config exists, and before the logging flag is read from it.
		Config.loadSettings();

		THLLog.SHOW_DEBUG = Config.enableLog;


		if (Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT)
		{
			PackageManager pm = getPackageManager();
			// BLE counts as available only when the package manager reports the Bluetooth LE
			// feature.
			Config.isBleAvailable = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		}
		else
		{
			Config.isBleAvailable = false;
		}
	}

	@Override
	public void onTerminate() {
		// Writes the settings back through THLConfig before the base teardown.
		Config.saveSettings();
		super.onTerminate();
	}

	public static THLApp getApp() {
		return App;
	}

	public THLConfig getConfig() {
		return Config;
	}
}
