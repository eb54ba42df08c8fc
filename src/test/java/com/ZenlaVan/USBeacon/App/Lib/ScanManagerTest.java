/*
 * Tests iBeacon scanning and advertisement parsing against a stub beacon whose UUID bytes run from
 * E0 to EF, with major 0xABCD and minor 7. The scan test drives iBeaconScanManager through its
 * time limit, a manual stop and a missing adapter. The parse test feeds the beacon's scan record,
 * and altered copies of it, to iBeaconData and USBeaconData.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui.AppTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.Beacon;

public class ScanManagerTest extends AppTest {
  static final String MAC = "00:1A:7D:DA:71:13";

  Beacon beacon() {
    Beacon b = Beacon.place(MAC);
    for (int i = 0; i < 16; i++) b.uuid[i] = (byte) (0xE0 + i);
    b.major = 0xABCD;
    b.minor = 7;
    return b;
  }

  boolean scanning() {
    return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
  }

  @Test
  public void scanReportsIBeaconsUntilTheTimeRunsOut() throws Exception {
    beacon();
    List<iBeaconData> seen = new ArrayList<>();
    iBeaconScanManager scan = new iBeaconScanManager(RuntimeEnvironment.getApplication(), seen::add);
    // A zero duration starts no scan. A positive one returns true and reports each seen beacon to
    // the callback until the time runs out.
    assertFalse(scan.startScaniBeacon(0));
    assertTrue(scan.startScaniBeacon(300));
    waitFor(() -> !seen.isEmpty());
    assertEquals(MAC, seen.get(0).macAddress);
    // The reported RSSI only has to fall between -64 and -60.
    assertTrue(seen.get(0).rssi <= -60 && seen.get(0).rssi >= -64);
    assertEquals(7, seen.get(0).minor);
    waitFor(() -> !scanning());
    assertTrue(scan.startScaniBeacon(60000));
    scan.stopScaniBeacon();
    assertFalse(scanning());
    scan.mBTAdapter = null; // a phone without Bluetooth
    assertFalse(scan.startScaniBeacon(1000));
  }

  @Test
  public void advertisementGivesUuidMajorMinorAndPower() {
    byte[] rec = beacon().scanRecord();
    assertTrue(iBeaconData.isiBeaconData(rec));
    iBeaconData d = iBeaconData.generateiBeacon(rec);
    // The sixteen UUID bytes come out as upper-case hex in 8-4-4-4-12 groups.
    assertEquals("E0E1E2E3-E4E5-E6E7-E8E9-EAEBECEDEEEF", d.beaconUuid);
    assertEquals(0xABCD, d.major);
    assertEquals(-59, d.oneMeterRssi);
    USBeaconData u = USBeaconData.generateUSBeacon(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC), rec);
    assertEquals(MAC, u.macAddress);
    assertEquals(7, u.minor);
    assertEquals("", new USBeaconData(d).DistData.get(USBeaconData.Dist.Far).mac_address);
    byte[] other = rec.clone();
    other[5] = 0x59; // another maker's data
    assertFalse(iBeaconData.isiBeaconData(other));
    assertNull(USBeaconData.generateUSBeacon(null, other));
    // A record cut to 20 bytes is refused.
    assertFalse(iBeaconData.isiBeaconData(Arrays.copyOf(rec, 20)));
    // Here the record follows a four-byte prefix. Its first byte, 3, is the length of the
    // structure in bytes 1 to 3, so detection must find the iBeacon data at offset 4 and not only
    // at the start.
    byte[] later = new byte[62];
    later[0] = 3;
    later[1] = 0x03;
    System.arraycopy(rec, 0, later, 4, 58);
    assertTrue(iBeaconData.isiBeaconData(later));
  }
}
