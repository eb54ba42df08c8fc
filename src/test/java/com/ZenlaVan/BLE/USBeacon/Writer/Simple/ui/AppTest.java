package com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.Session;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Beacon;
import stubs.Phone;
import stubs.VendorService;

/** The phone with the vendor service replacement beside it and no beacon in range. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  protected VendorService service;

  @Before
  public void startService() throws Exception {
    service = VendorService.startForThisJvm();
    Beacon.IN_RANGE.clear();
    Phone.hasBle = true;
    if (Session.getActiveSession() != null) Session.getActiveSession().closeAndClearTokenInformation();
  }

  @After
  public void stopService() {
    service.stop();
  }

  /** Adds a device to the account through the service's own add call, as the app does; gives its first gid. */
  protected int addDevice(VendorService.Account account, String name, int major, int minor) throws Exception {
    String url = "http://vendor.example/func/add?dvc_name=" + name + "&dvc_version_major=" + major
        + "&dvc_version_minor=" + minor + "&mbr_id=" + account.mbrId;
    try (java.io.InputStream in = new java.net.URL(url).openStream()) {
      String xml = new String(in.readAllBytes(), "UTF-8");
      return Integer.parseInt(xml.replaceAll("(?s).*<gid>(\\d+)</gid>.*", "$1"));
    }
  }

  /** Logs the account in as the login screen does and connects a beacon as the BLE list does. */
  protected static Beacon connect(VendorService.Account a, String mac) {
    THLApp app = THLApp.getApp();
    app.accountUuid = a.accUuid;
    app.queryUuid = a.dataUuid;
    app.serverbeaconUuid = a.beaconUuid;
    app.mbr_id = String.valueOf(a.mbrId);
    Beacon b = Beacon.place(mac);
    THLApp.BleMgr.connectBLE(mac);
    waitFor(() -> THLApp.BleMgr.isBLEConnected() && THLApp.BleMgr.mBLECmdChar != null);
    app.MacAddress = mac;
    app.FW = "1.5";
    return b;
  }

  protected static void idleFor(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
  }

  /** Runs the main looper until the condition holds, while the app's threads work. */
  protected static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) fail("timed out");
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  protected static String str(int id) {
    return RuntimeEnvironment.getApplication().getString(id);
  }

  protected static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  protected static void waitForToast(String text) {
    waitFor(() -> text.equals(toast()));
  }

  protected static <T extends Activity> T start(Class<T> type) {
    return Robolectric.buildActivity(type).setup().get();
  }

  /** The next activity the app started, or null. */
  protected static Intent started() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  protected static boolean startedActivity(Class<?> type) {
    Intent i = started();
    return i != null && i.getComponent().getClassName().equals(type.getName());
  }
}
