/*
 * Drives the beacon configuration screen against the Beacon and VendorService test classes. Each
 * test registers an account, connects the beacon, opens the screen and waits for its read chain to
 * bind the beacon to the account. It then checks the shown fields, calibration, saving and reset.
 * Beacon and service state is read directly to confirm what the screen sent.
 */
package com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.Elsalia.BLE.USBeacon.Writer.Simple.R;
import com.ZenlaVan.USBeacon.App.Lib.USBeaconData;
import com.ZenlaVan.USBeacon.App.Lib.USBeaconList;
import com.ZenlaVan.USBeacon.Writer.Lib.BLEManager;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Beacon;
import stubs.VendorService;

public class ConfigScreenTest extends AppTest {
  static final String MAC = "00:1A:7D:DA:71:13";
  VendorService.Account account;
  Beacon beacon;
  THLApp app;
  UIMain ui;

  /**
   * Gives a UUID string as its 16 big-endian bytes, the form the beacon's account and uuid arrays
   * are compared in.
   */
  static byte[] bytes(String uuid) {
    UUID u = UUID.fromString(uuid);
    return ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
  }

  @Before
  public void connected() {
    account = service.register("ann@example.com", "secret");
    beacon = connect(account, MAC);
    app = THLApp.getApp();
    // These are the values the device list gives its create-new row, so a save adds a service
    // device instead of updating one.
    app.servername = "";
    app.servermajor = "-1";
    app.serverminor = "-1";
  }

  void open() {
    ui = start(UIMain.class);
    // Waits until the beacon has received command 3 and holds an account, then allows time for the
    // chain's last ack.
    waitFor(() -> beacon.commands.contains(3) && beacon.account != null);
    try {
      Thread.sleep(200); // the last ack of the read chain
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    // A condition that is already true makes waitFor idle the main looper once, so queued messages
    // are handled before the test reads the screen.
    waitFor(() -> true);
  }

  void save() {
    // Update asks for confirmation first; the positive button starts the write.
    ui.findViewById(R.id.update).performClick();
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> true);
  }

  String text(TextView v) {
    return v.getText().toString();
  }

  @Test
  public void readsTheBeaconAndBindsItWhenFree() {
    open();
    // A free beacon gets the logged-in account written during the read chain; the rest shows what
    // was read back.
    assertArrayEquals(bytes(account.accUuid), beacon.account);
    assertEquals("-59", text(ui.tv_rssi));
    assertEquals("10", text(ui.ETpersecond));
    assertEquals("20", text(ui.ETentersecond));
    assertEquals(3, ui.txpower_spin.getSelectedItemPosition());
    assertEquals(account.beaconUuid, text(ui.TVbeacon_uuid));
    assertEquals(View.VISIBLE, ui.iv_battery_3.getVisibility());
    assertEquals("70 Days Left", text(ui.tv_day_left));
    assertEquals(MAC, text(ui.TVmac));
  }

  @Test
  public void batteryLevelsAndUsbPower() {
    // A battery value of 250 drops the display from three bars to two.
    beacon.battery = 250;
    open();
    assertEquals(View.INVISIBLE, ui.iv_battery_3.getVisibility());
    assertEquals(View.VISIBLE, ui.iv_battery_2.getVisibility());
    // A battery frame fed straight to the screen switches to the USB icon and hides the level row.
    ui.BatteryDetect(new byte[] {1, 5, 2, 0, 0});
    assertEquals(View.VISIBLE, ui.iv_battery_usb.getVisibility());
    assertEquals(View.GONE, ui.ll_battery.getVisibility());
  }

  @Test
  public void pagesSwitchAndDaysLeftFollowMahAdvertsAndTxPower() {
    open();
    ui.findViewById(R.id.btn_info_pm).performClick();
    assertEquals(1, UIMain.mPager.getCurrentItem());
    ui.btn_pm_ca.performClick();
    assertEquals(2, UIMain.mPager.getCurrentItem());
    ui.btn_ca_info.performClick();
    assertEquals(0, UIMain.mPager.getCurrentItem());
    ui.et_mah.setText("2000");
    // At 2000 mAh the estimate is 140, twice the opening 70.
    assertEquals("140 Days Left", text(ui.tv_day_left));
    // Days for transmit power positions 0 to 3; position 3, selected when the screen opened,
    // matches the 140 above.
    int[] days = {240, 198, 172, 140};
    for (int tx = 0; tx < 4; tx++) {
      ui.txpower_spin.setSelection(tx);
      waitFor(() -> true);
      assertEquals(days[tx] + " Days Left", text(ui.tv_day_left));
    }
  }

  @Test
  public void calibrateReads30TimesAndSetsTheAverage() {
    open();
    ui.btn_ca_calibrate.performClick();
    ui.btn_ca_startover.performClick();
    // Calibration reads once a second: after 29 seconds the set button is still off, and the 30th
    // read enables it and shows the last mark.
    for (int i = 0; i < 29; i++) idleFor(1000);
    assertFalse(ui.btn_ca_setrssi.isEnabled());
    idleFor(1000);
    assertTrue(ui.btn_ca_setrssi.isEnabled());
    assertEquals(View.VISIBLE, ui.imageViews[29].getVisibility());
    // The average of the readings must fall between -64 and -60 and is then written as the
    // beacon's one-metre power.
    int avg = THLApp.BleMgr.realrssi;
    assertTrue(avg <= -60 && avg >= -64);
    ui.btn_ca_setrssi.performClick();
    assertEquals("-59", text(ui.tv_rssi_before));
    assertEquals(String.valueOf(avg), text(ui.tv_rssi_after));
    waitFor(() -> beacon.oneMeterRssi == avg);
    // Pressing start over again after three seconds cancels the run: the counter returns to 0 and
    // no reads arrive in the next five seconds.
    ui.btn_ca_calibrate.performClick();
    ui.btn_ca_startover.performClick();
    idleFor(3000);
    ui.btn_ca_startover.performClick();
    int reads = THLApp.BleMgr.rssiList.size();
    idleFor(5000);
    assertEquals(0, ui.rssi_count);
    assertEquals(reads, THLApp.BleMgr.rssiList.size());
  }

  @Test
  public void saveWritesTheBeaconAndAddsANewDeviceToTheService() {
    open();
    ui.ETname.setText("Hall");
    ui.ETmajor.setText("5");
    ui.ETminor.setText("6");
    save();
    waitForToast(str(R.string.create_device_success));
    assertTrue(ShadowToast.showedToast(str(R.string.save_data_success)));
    assertEquals(5, beacon.major);
    assertEquals(6, beacon.minor);
    assertArrayEquals(bytes(account.beaconUuid), beacon.uuid);
    // The add created four rows keyed 1 to 4, with the name on the first and the MAC on the last;
    // the local entry takes id 4.
    assertEquals(4, service.rows.size());
    assertEquals("Hall", service.rows.get(1).name);
    assertEquals(MAC, service.rows.get(4).mac);
    USBeaconData added = app.BeaconList.getList().get(0);
    assertEquals(MAC, added.macAddress);
    assertEquals(4, added.id);
    assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(new Date()), THLApp.Config.lastupdate);
  }

  @Test
  public void saveUpdatesAnExistingServiceDevice() throws Exception {
    // Recreates what the device list leaves after a service device is picked: the entry's id is
    // the last of the add's four rows, and List_position 1 selects index 0 of
    // NewServerDevicePosition.
    int gid = addDevice(account, "Desk", 1, 2);
    USBeaconData desk = new USBeaconData();
    desk.id = gid + 3;
    app.BeaconList = new USBeaconList();
    app.BeaconList.addUSBeaconNotCompare(desk);
    app.NewServerDevicePosition = Arrays.asList(0);
    app.List_position = 1;
    app.servername = "Desk";
    app.servermajor = "1";
    app.serverminor = "2";
    app.serverID = String.valueOf(gid);
    open();
    ui.ETname.setText("Desk2");
    save();
    waitForToast(str(R.string.edit_device_complete));
    // Every row is renamed, the entry gains the MAC, and major stays at the service's 1.
    waitFor(() -> service.rows.values().stream().allMatch(r -> r.name.equals("Desk2")));
    assertEquals(MAC, app.BeaconList.getList().get(0).macAddress);
    assertEquals(1, beacon.major);
  }

  @Test
  public void refusedWriteOffersARetry() {
    // A beacon already bound to another account refuses the write, and the failure dialog offers a
    // retry.
    beacon.account = new byte[16];
    open();
    save();
    waitFor(() -> str(R.string.update_data_failed).equals(
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    // Clearing the binding before retry lets the second attempt bind the logged-in account.
    beacon.account = null;
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitForToast(str(R.string.create_device_success));
    assertArrayEquals(bytes(account.accUuid), beacon.account);
  }

  @Test
  public void saveCorrectsOutOfRangeValuesAndReportsLostLinks() {
    open();
    // Major 70000 is clamped to 65535 and an empty minor becomes 0, with a notice; adverts 60 and
    // boot delay 3 are written as 50 and 5.
    ui.ETmajor.setText("70000");
    ui.ETminor.setText("");
    ui.ETpersecond.setText("60");
    ui.ETentersecond.setText("3");
    save();
    assertTrue(ShadowToast.showedToast(str(R.string.data_motify)));
    assertEquals("65535", text(ui.ETmajor));
    assertEquals("0", text(ui.ETminor));
    waitForToast(str(R.string.create_device_success));
    assertEquals(65535, beacon.major);
    assertEquals(50, beacon.advertsPerSecond);
    assertEquals(5, beacon.bootDelay);
    // With the beacon out of range the writes go unanswered and the save reports failure after ten
    // seconds.
    Beacon.IN_RANGE.clear();
    save();
    idleFor(10000);
    assertEquals(str(R.string.save_data_failed), toast());
    Beacon.IN_RANGE.add(beacon);
    // Clearing the log limits the count below to the next save.
    beacon.commands.clear();
    save();
    waitForToast(str(R.string.create_device_success));
    assertEquals(1, Collections.frequency(beacon.commands, 0x21)); // the timed-out writes are not sent again
    THLApp.BleMgr.disconnectBLE();
    save();
    assertEquals(str(R.string.reconnect), toast());
  }

  @Test
  public void readChainStopsOnAWrongOrShortAck() {
    open();
    // Acks injected into the screen's handler, one byte for 0x11 and 16 bytes for 0x33, are both
    // rejected with the command in hex, and calibration stays off.
    ui.mHandler.obtainMessage(BLEManager.MSG_BLE_ACK, 0x11, 0, new byte[1]).sendToTarget();
    waitFor(() -> true);
    assertEquals(str(R.string.read_data_failed) + "(0x11)", toast());
    assertFalse(ui.btn_ca_calibrate.isEnabled());
    ui.mHandler.obtainMessage(BLEManager.MSG_BLE_ACK, 0x33, 0, new byte[16]).sendToTarget();
    waitFor(() -> true);
    assertEquals(str(R.string.read_data_failed) + "(0x33)", toast());
  }

  @Test
  public void resetRestartsTheBeaconAndReturnsToTheBleList() {
    open();
    // Reset restarts the beacon once, disconnects and returns to the BLE list.
    ui.findViewById(R.id.reset).performClick();
    assertTrue(startedActivity(UIBLEList.class));
    assertEquals(1, beacon.resets);
    assertFalse(THLApp.BleMgr.isBLEConnected());
  }
}
