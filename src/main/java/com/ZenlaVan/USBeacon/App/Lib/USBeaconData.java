/*
 * Beacon record that adds an id, a group, a name and one USBeaconDistData per distance band to the
 * scanned iBeacon fields. Instances come either from an existing iBeaconData or directly from a
 * BLE scan record through generateUSBeacon.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashMap;
import java.util.Map;

public class USBeaconData extends iBeaconData
{
	public long					id			= -1;
	public String				group		= "";
	public String				name		= "";
	/**
	 * Keyed by Dist. The constructor fills every key, and the LinkedHashMap keeps them in enum
	 * order: Immediate, Near, Far, VeryFar.
	 */
	public Map< Dist, USBeaconDistData >	DistData	= new LinkedHashMap< Dist, USBeaconDistData >();

	public enum Dist
	{
		  Immediate
		, Near
		, Far
		, VeryFar
	}

	public USBeaconData()
	{
		for (Dist dist : Dist.values())
		{
			USBeaconDistData distData = new USBeaconDistData();
			DistData.put(dist, distData);
		}
	}

	public USBeaconData(iBeaconData iData)
	{
		this();
		this.beaconUuid = iData.beaconUuid;
		this.major = iData.major;
		this.minor = iData.minor;
		this.oneMeterRssi = iData.oneMeterRssi;
		this.rssi = iData.rssi;
		this.macAddress = iData.macAddress;
		this.mac_status = iData.mac_status;
	}

	public static USBeaconData generateUSBeacon(BluetoothDevice device, byte[] scanRecord)
	{
		USBeaconData uData = null;

		// Returns null when the scan record is not an iBeacon advertisement; name and macAddress
		// are filled only when a device is given.
		if (iBeaconData.isiBeaconData(scanRecord))
		{
			iBeaconData iData = iBeaconData.generateiBeacon(scanRecord);
			uData = new USBeaconData();
			uData.beaconUuid = iData.beaconUuid;
			uData.major = iData.major;
			uData.minor = iData.minor;
			uData.oneMeterRssi = iData.oneMeterRssi;
			uData.rssi = iData.rssi;
			if (device != null)
			{
				uData.name = device.getName();
				uData.macAddress = device.getAddress();
			}
		}

		return uData;
	}
}
