/*
 * Drives the beacon list screen under Robolectric: setup signs a user in, places one beacon and
 * adds one other BLE device in range, and each test starts UIBLEList to check the list, the
 * refresh toggle, the dialogs and the connect flow. scanning() reads the callbacks registered on
 * the shadow adapter. scanned() waits for the list to fill, so tests call it before tapping a row.
 * Time moves only through idleFor and waitFor, so the ten-second stop is checked without real
 * waiting.
 */
package com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.Elsalia.BLE.USBeacon.Writer.Simple.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Beacon;
import stubs.Phone;

public class ScanTest extends AppTest {
  static final String MAC = "00:1A:7D:DA:71:13";
  UIBLEList ui;

  @Before
  public void loggedInWithABeaconNearby() {
    THLApp.getApp().queryUuid = service.register("ann@example.com", "secret").dataUuid;
    Beacon.place(MAC);
    // This second device is in range, but scanned() expects only the placed beacon to reach the
    // list.
    Beacon.IN_RANGE.add(new Beacon("11:22:33:44:55:66", "Heart Rate"));
  }

  boolean scanning() {
    return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
  }

  ListItem scanned() {
    idleFor(200);
    // There are two rows: the new-devices separator at position 0 and the beacon at position 1,
    // which is why the taps below use position 1.
    assertEquals(2, ui.mListAdapter.getCount());
    assertEquals(ListItem.Type.SeparatorNewDevices, ((ListItem) ui.mListAdapter.getItem(0)).type);
    return (ListItem) ui.mListAdapter.getItem(1);
  }

  @Test
  public void scanListsSysBeaconsAndStopsAfterTenSeconds() {
    ui = start(UIBLEList.class);
    assertEquals(MAC, scanned().text2);
    assertTrue(scanning());
    assertTrue(((ToggleButton) ui.findViewById(R.id.refresh)).isChecked());
    idleFor(10000);
    assertFalse(scanning());
    assertFalse(((ToggleButton) ui.findViewById(R.id.refresh)).isChecked());
  }

  @Test
  public void refreshToggleScansAndCancelStops() {
    ui = start(UIBLEList.class);
    // 10200 ms lets the first ten-second scan run out, so scanning is off before the refresh
    // click.
    idleFor(10200);
    ui.findViewById(R.id.refresh).performClick();
    idleFor(10);
    assertTrue(scanning());
    assertEquals(MAC, scanned().text2);
    ((ProgressDialog) ui.mPDSearch).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idleFor(10);
    assertFalse(scanning());
  }

  @Test
  public void bottomButtonShowsAndHidesTheReminder() {
    ui = start(UIBLEList.class);
    View remind = ui.findViewById(R.id.blelist_remind);
    ui.findViewById(R.id.ble_bottom).performClick();
    assertEquals(View.GONE, remind.getVisibility());
    ui.findViewById(R.id.ble_bottom).performClick();
    assertEquals(View.VISIBLE, remind.getVisibility());
  }

  @Test
  public void missingBleGivesADialog() {
    Phone.hasBle = false;
    // onCreate runs again so that the changed Phone.hasBle takes effect before the screen starts.
    THLApp.getApp().onCreate();
    start(UIBLEList.class);
    assertEquals("Bluetooth Low-Engery", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
  }

  @Test
  public void tappingABeaconConnectsAndReadsIt() {
    Beacon b = Beacon.find(MAC);
    b.major = 496;
    b.minor = 42;
    ui = start(UIBLEList.class);
    scanned();
    ui.mListView.performItemClick(null, 1, 0);
    shadowOf(Looper.getMainLooper()).runOneTask(); // the link starts
    // Cancelling the connect dialog must drop the link and enable the list again, which is checked
    // after a second of idle time.
    ui.mPDConnect.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idleFor(1000);
    assertFalse(THLApp.BleMgr.isBLEConnected());
    assertTrue(ui.mListView.isEnabled());
    // The second tap disables the list while the connection runs. The screen then finishes, opens
    // DeviceList and leaves the beacon's values on the app.
    ui.mListView.performItemClick(null, 1, 0);
    assertFalse(ui.mListView.isEnabled());
    waitFor(ui::isFinishing);
    assertTrue(startedActivity(DeviceList.class));
    THLApp app = THLApp.getApp();
    assertEquals(496, app.major);
    assertEquals(42, app.minor);
    assertEquals("1.5", app.FW);
    assertEquals(MAC, app.MacAddress);
  }

  @Test
  public void failedConnectionGivesConnectFailed() {
    // With the config service off on the stub beacon the connection fails, and the toast shows the
    // MAC in parentheses.
    Beacon.find(MAC).configService = false;
    ui = start(UIBLEList.class);
    scanned();
    ui.mListView.performItemClick(null, 1, 0);
    waitForToast(str(R.string.connect_failed) + "(" + MAC + ")");
    assertTrue(ui.mListView.isEnabled());
    assertFalse(ui.mPDConnect.isShowing());
  }
}
