/*
 * Exercises the device list shown after a beacon connects, and the back paths among the login, BLE
 * list, device list and configuration screens. Setup gives the app a two-entry beacon list, one
 * entry with a MAC and one without. The tests check the app fields the list sets before opening
 * the configuration screen.
 */
package com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;

import com.Elsalia.BLE.USBeacon.Writer.Simple.R;
import com.ZenlaVan.USBeacon.App.Lib.USBeaconData;
import com.ZenlaVan.USBeacon.App.Lib.USBeaconList;

import org.junit.Before;
import org.junit.Test;

import stubs.VendorService;

public class DeviceListTest extends AppTest {
  static final String MAC = "00:1A:7D:DA:71:13";
  THLApp app;

  /**
   * Major mirrors the id, so each entry's major is distinct and checkable.
   */
  static USBeaconData device(long id, String name, String mac) {
    USBeaconData d = new USBeaconData();
    d.id = id;
    d.name = name;
    d.major = (int) id;
    d.macAddress = mac;
    return d;
  }

  @Before
  public void syncedList() {
    app = THLApp.getApp();
    app.BeaconList = new USBeaconList();
    // Door has a MAC other than the connected one, while Desk has none.
    app.BeaconList.addUSBeaconNotCompare(device(8, "Door", "AA:BB:CC:DD:EE:FF"));
    app.BeaconList.addUSBeaconNotCompare(device(4, "Desk", ""));
    app.MacAddress = MAC;
  }

  @Test
  public void listsCreateNewAndServiceDevicesWithoutMac() {
    DeviceList ui = start(DeviceList.class);
    // Two rows: the create-new row at 0 and Desk; Door is left out because it already has a MAC.
    assertEquals(2, ui.mListAdapter.getCount());
    ui.mListView.performItemClick(null, 1, 0);
    assertTrue(startedActivity(UIMain.class));
    assertEquals("Desk", app.servername);
    assertEquals("4", app.servermajor);
    // serverID is the entry id minus 3: Desk's 4 gives 1, and Door's 8 gives 5 below, matching the
    // first of the four rows an add creates.
    assertEquals("1", app.serverID);
    // NewServerDevicePosition maps the 1-based List_position back to the BeaconList index, here 1
    // for Desk.
    assertEquals(1, (int) app.NewServerDevicePosition.get(app.List_position - 1));
    ui = start(DeviceList.class);
    ui.mListView.performItemClick(null, 0, 0);
    assertTrue(startedActivity(UIMain.class));
    // The create-new row sets major to -1 and leaves serverID empty.
    assertEquals("-1", app.servermajor);
    assertEquals("", app.serverID);
  }

  @Test
  public void aServiceDeviceWithTheConnectedMacOpensConfigAtOnce() {
    // The lower-case address still matches Door, so the list finishes and opens the configuration
    // screen at once.
    app.MacAddress = "aa:bb:cc:dd:ee:ff";
    DeviceList ui = start(DeviceList.class);
    assertTrue(ui.isFinishing());
    assertTrue(startedActivity(UIMain.class));
    assertEquals("Door", app.servername);
    assertEquals("5", app.serverID);
  }

  @Test
  public void backReturnsToTheBleListAndCloseHidesTheReminder() {
    DeviceList ui = start(DeviceList.class);
    // Close hides the reminder and itself; serverback and the Back key both return to the BLE
    // list.
    ui.findViewById(R.id.close).performClick();
    assertEquals(View.GONE, ui.findViewById(R.id.remind_layout).getVisibility());
    assertEquals(View.GONE, ui.findViewById(R.id.close).getVisibility());
    ui.findViewById(R.id.serverback).performClick();
    assertTrue(startedActivity(UIBLEList.class));
    ui = start(DeviceList.class);
    ui.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertTrue(startedActivity(UIBLEList.class));
  }

  @Test
  public void bleListBackLogsOutAndDisconnects() {
    VendorService.Account a = service.register("ann@example.com", "secret");
    connect(a, MAC);
    THLApp.Config.lastEMail = "ann@example.com";
    UIBLEList ui = start(UIBLEList.class);
    // Takes the activity the BLE list started on creation, so the next check sees the one started
    // by Back.
    started();
    // Back and the BLEback button both log out: the stored e-mail or password is cleared and the
    // beacon disconnected.
    ui.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertTrue(startedActivity(UILogin.class));
    assertEquals("", THLApp.Config.lastEMail);
    assertFalse(THLApp.BleMgr.isBLEConnected());
    connect(a, MAC);
    THLApp.Config.lastPassword = "secret";
    ui = start(UIBLEList.class);
    ui.findViewById(R.id.BLEback).performClick();
    assertTrue(startedActivity(UILogin.class));
    assertEquals("", THLApp.Config.lastPassword);
    assertFalse(THLApp.BleMgr.isBLEConnected());
  }

  @Test
  public void configBackGoesToTheBleListOrTheDeviceList() {
    connect(service.register("ann@example.com", "secret"), MAC);
    UIMain ui = start(UIMain.class);
    // Config back opens the device list while no entry has the connected MAC, and the BLE list
    // once one does; the menu item also clears FW.
    ui.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertTrue(startedActivity(DeviceList.class));
    app.BeaconList.getList().get(1).macAddress = MAC;
    ui = start(UIMain.class);
    ui.findViewById(R.id.back).performClick();
    assertTrue(startedActivity(UIBLEList.class));
    ui = start(UIMain.class);
    shadowOf(ui).clickMenuItem(R.id.menu_ble_list);
    assertTrue(startedActivity(UIBLEList.class));
    assertEquals("", app.FW);
  }
}
