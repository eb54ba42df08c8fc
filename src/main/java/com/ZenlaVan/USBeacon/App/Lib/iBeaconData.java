/*
 * Recognises iBeacon advertisements in raw BLE scan records and reads their UUID, major, minor and
 * one-metre power into a new object. findPayload walks the record's length-prefixed structures,
 * and isiBeaconData and generateiBeacon both depend on it.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import java.nio.ByteBuffer;
import java.util.UUID;

public class iBeaconData
{
	public String	beaconUuid		= "";
	public int		major			= 0;
	public int		minor			= 0;
	public byte		oneMeterRssi	= 0;
	public byte		rssi			= 0;
	public String	macAddress		= "";
	public String	mac_status		= "";

	/** Offset of the iBeacon payload (after 0x4C 0x00 0x02 0x15) in the scan record, or -1. */
	static int findPayload(byte[] scanRecord)
	{
		int i = 0;
		// Each structure is a length byte followed by that many bytes; a zero length ends the
		// record, and i + 1 < length keeps the type byte readable.
		while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0)
		{
			int len = scanRecord[i] & 0xff;
			// The 26 bytes are the type byte, the four prefix bytes and the 21-byte payload, and i
			// + len must still index inside the array.
			if (len >= 26 && (scanRecord[i + 1] & 0xff) == 0xFF && i + len < scanRecord.length
					&& scanRecord[i + 2] == 0x4C && scanRecord[i + 3] == 0x00 && scanRecord[i + 4] == 0x02 && scanRecord[i + 5] == 0x15)
				return i + 6;
			i += len + 1;
		}
		return -1;
	}

	public static boolean isiBeaconData(byte[] scanRecord)
	{
		return findPayload(scanRecord) != -1;
	}

	public static iBeaconData generateiBeacon(byte[] scanRecord)
	{
		int p = findPayload(scanRecord);
		if (p == -1)
			return null;
		// ByteBuffer reads big-endian by default: two longs form the UUID, and masking keeps major
		// and minor unsigned, so bytes FF FF give 65535 rather than -1.
		ByteBuffer bb = ByteBuffer.wrap(scanRecord, p, 21);
		iBeaconData data = new iBeaconData();
		data.beaconUuid = new UUID(bb.getLong(), bb.getLong()).toString().toUpperCase();
		data.major = bb.getShort() & 0xffff;
		data.minor = bb.getShort() & 0xffff;
		data.oneMeterRssi = bb.get();
		return data;
	}

	public boolean equals(iBeaconData other, boolean compareMac)
	{
		return other != null && beaconUuid.equalsIgnoreCase(other.beaconUuid) && major == other.major && minor == other.minor
				&& (!compareMac || macAddress.equalsIgnoreCase(other.macAddress));
	}
}
