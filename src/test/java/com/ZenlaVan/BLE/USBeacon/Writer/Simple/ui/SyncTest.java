/*
 * Tests how the beacon list screen syncs the account's beacon list from the vendor service on
 * start. Setup registers an account with two devices and points the app at its data UUID.
 * Depending on the network state set through Phone, starting UIBLEList downloads and parses the
 * list, falls back to the stored zip, shows a network dialog, or asks first before using mobile
 * data.
 */
package com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.Elsalia.BLE.USBeacon.Writer.Simple.R;
import com.ZenlaVan.USBeacon.App.Lib.USBeaconConnection;

import java.io.File;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Phone;
import stubs.VendorService;

public class SyncTest extends AppTest {
  VendorService.Account account;

  @Before
  public void loggedIn() throws Exception {
    account = service.register("ann@example.com", "secret");
    // Desk becomes entry 0 and Door entry 1, so the tests look at index 1 for Door with major 3.
    addDevice(account, "Desk", 1, 2);
    addDevice(account, "Door", 3, 4);
    THLApp.getApp().queryUuid = account.dataUuid;
  }

  @Test
  public void wifiSyncDownloadsAndParsesTheList() {
    start(UIBLEList.class);
    waitForToast(str(R.string.update_update) + "(2)");
    THLApp app = THLApp.getApp();
    assertEquals(2, app.BeaconList.getList().size());
    assertEquals("Door", app.BeaconList.getList().get(1).name);
    assertEquals(3, app.BeaconList.getList().get(1).major);
    assertTrue(new File(UIBLEList.STORE_PATH, "USBeaconList.zip").exists());
  }

  @Test
  public void withNoUpdateTheStoredListIsLoaded() {
    start(UIBLEList.class);
    waitForToast(str(R.string.update_update) + "(2)");
    // The first run leaves the zip on disk. Resetting the app, clearing the list and using an
    // unknown UUID makes the server report no update, so the list must come from that stored file.
    THLApp.getApp().onCreate();
    THLApp.getApp().BeaconList = null;
    THLApp.getApp().queryUuid = UUID.randomUUID().toString();
    start(UIBLEList.class);
    waitForToast(str(R.string.hasnoupdate));
    waitFor(() -> THLApp.getApp().BeaconList != null && THLApp.getApp().BeaconList.getList().size() == 2);
    assertEquals("Door", THLApp.getApp().BeaconList.getList().get(1).name);
  }

  @Test
  public void withoutNetworkTheNetworkDialogShows() {
    Phone.setNetworks(THLApp.getApp(), false, false);
    start(UIBLEList.class);
    assertEquals(str(R.string.network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    assertNull(THLApp.getApp().BeaconList);
  }

  @Test
  public void mobileDataOnlyAsksFirst() throws Exception {
    Phone.setNetworks(THLApp.getApp(), false, true);
    start(UIBLEList.class);
    AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(str(R.string.app3gwarning), shadowOf(dlg).getMessage().toString());
    dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // The sleep lets background work from the refusal finish, and the empty waitFor drains the
    // main looper, so the null check sees the settled state.
    Thread.sleep(300);
    waitFor(() -> true);
    assertNull(THLApp.getApp().BeaconList);
    // A second start shows the warning again. Accepting it runs the sync and records the consent
    // in Config.allow3G.
    start(UIBLEList.class);
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitForToast(str(R.string.update_update) + "(2)");
    assertTrue(THLApp.Config.allow3G);
  }
}
