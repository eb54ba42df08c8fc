/*
 * Exercises USBeaconConnection and the URL builder against the stubbed vendor service: login by
 * e-mail and Facebook, the check, download, load and failure paths of the list sync, and image
 * fetching. Each call reports its outcome as an integer code to the callback given to
 * setServerInfo. The test collects these codes in a queue and reads them with next() in the order
 * they were sent. All calls share one USBeaconServerInfo, so a login or a test's own change to
 * queryUuid or downloadPath affects every later call.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import static org.junit.Assert.assertEquals;

import com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui.AppTest;
import com.ZenlaVan.USBeacon.Writer.Lib.USBeaconHttpCommandWriter;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.VendorService;

public class USBeaconConnectionTest extends AppTest {
  static final String API = "http://www.vendor.example/api/func";
  /**
   * Receives the codes the connection reports. The blocking poll in next() waits for codes sent
   * after a call returns.
   */
  final LinkedBlockingQueue<Integer> responses = new LinkedBlockingQueue<>();
  USBeaconConnection conn = new USBeaconConnection();
  USBeaconServerInfo info = new USBeaconServerInfo();
  VendorService.Account account;

  @Before
  public void connect() {
    account = service.register("ann@example.com", "secret");
    info.serverUrl = API;
    info.downloadPath = RuntimeEnvironment.getApplication().getCacheDir().getPath();
    conn.setServerInfo(info, responses::add);
  }

  int next() throws InterruptedException {
    Integer r = responses.poll(10, TimeUnit.SECONDS);
    // A timeout gives -1, so the assertion fails with a readable value instead of unboxing null.
    return r == null ? -1 : r;
  }

  @Test
  public void logsInWithEmailOrFacebook() throws Exception {
    conn.loginWithEmail("ann@example.com", "wrong");
    assertEquals(USBeaconConnection.MSG_LOGIN_FAILED, next());
    conn.loginWithEmail("ann@example.com", "secret");
    assertEquals(USBeaconConnection.MSG_LOGIN_SUCCESSFUL, next());
    // A successful login stores the account's data UUID in the shared info.
    assertEquals(UUID.fromString(account.dataUuid), info.queryUuid);
    // Characters such as +, &, = and space in the account and password must survive the query
    // string.
    service.register("bob+1@example.com", "a&b=c d");
    conn.loginWithEmail("bob+1@example.com", "a&b=c d");
    assertEquals(USBeaconConnection.MSG_LOGIN_SUCCESSFUL, next());
    // The UUID is cleared first to show that the Facebook login sets it again.
    info.queryUuid = null;
    conn.loginWithFB("ann@example.com");
    assertEquals(USBeaconConnection.MSG_LOGIN_SUCCESSFUL, next());
    assertEquals(UUID.fromString(account.dataUuid), info.queryUuid);
  }

  String get(String url) throws Exception {
    try (java.io.InputStream in = new URL(url).openStream()) {
      return new String(in.readAllBytes(), "UTF-8");
    }
  }

  @Test
  public void urlBuildersGiveUrlsTheServiceAnswers() throws Exception {
    USBeaconHttpCommand cmd = new USBeaconHttpCommandWriter(API);
    // @ and & are percent-encoded, so an & in the password cannot end the parameter.
    assertEquals(API + "?func=managerLogin&login_type=normal&account=ann%40example.com&password=s%26cret",
        cmd.getEmailLoginUrl("ann@example.com", "s&cret"));
    XmlParserLogin login = new XmlParserLogin();
    login.parse(new URL(cmd.getEmailLoginUrl("ann@example.com", "secret")).openStream());
    assertEquals("success", login.status);
    assertEquals(account.mbrId + "", login.mbr_id);
    login.parse(new URL(cmd.getFBLoginUrl("ann@example.com")).openStream());
    assertEquals(account.beaconUuid, login.beacon_uuid);
    XmlParserDownloadFile download = new XmlParserDownloadFile();
    download.parse(new URL(cmd.getUpdateDataUrl(account.dataUuid, 0)).openStream());
    assertEquals("success", download.status);
    assertEquals("http://www.vendor.example/download/" + account.dataUuid + "/USBeaconList.zip", download.zipPath);
    // Adds a device for the account straight through the service URL, without the builder.
    String add = get("http://vendor.example/func/add?dvc_name=Desk&dvc_version_major=1&dvc_version_minor=2&mbr_id=" + account.mbrId);
    assertEquals(true, add.contains("<gid>1</gid>"));
    assertEquals(true, get(cmd.getViewedCountUrl("1", "3")).contains("<result>ok</result>"));
    // The viewed-count call sets row 1's count to 3.
    assertEquals(3, service.rows.get(1).views);
    assertEquals(true, get(cmd.getWriteBeaconUrl("4", "burn", "00:11:22:33:44:55")).contains("<status>success</status>"));
    assertEquals("00:11:22:33:44:55", service.rows.get(4).mac);
    assertEquals("burn", service.rows.get(4).macStatus);
  }

  @Test
  public void syncsTheListAndLoadsTheStoredOne() throws Exception {
    // Later lines append file names straight to downloadPath, so it must end with a slash.
    assertEquals('/', info.downloadPath.charAt(info.downloadPath.length() - 1));
    conn.downloadBeaconListFile();
    // With no query UUID set yet, the download fails.
    assertEquals(USBeaconConnection.MSG_DOWNLOAD_FAILED, next());
    info.queryUuid = UUID.fromString(account.dataUuid);
    conn.checkForUpdates();
    assertEquals(USBeaconConnection.MSG_HAS_UPDATE, next());
    conn.downloadBeaconListFile();
    assertEquals(USBeaconConnection.MSG_DOWNLOAD_FINISHED, next());
    // A finished download is followed by a second code for the parse. With no devices yet, the
    // data update fails.
    assertEquals(USBeaconConnection.MSG_DATA_UPDATE_FAILED, next()); // no devices yet
    addDevice(account, "Desk", 1, 2);
    conn.checkForUpdates();
    assertEquals(USBeaconConnection.MSG_HAS_UPDATE, next());
    conn.downloadBeaconListFile();
    assertEquals(USBeaconConnection.MSG_DOWNLOAD_FINISHED, next());
    assertEquals(USBeaconConnection.MSG_DATA_UPDATE_FINISHED, next());
    assertEquals("Desk", conn.getUSBeaconList().getList().get(0).name);
    info.queryUuid = UUID.randomUUID();
    conn.checkForUpdates();
    assertEquals(USBeaconConnection.MSG_HAS_NO_UPDATE, next());

    // A fresh connection with the same info reads the zip already stored under downloadPath.
    USBeaconConnection fresh = new USBeaconConnection();
    fresh.setServerInfo(info, responses::add);
    fresh.loadLocalBeaconList();
    assertEquals(USBeaconConnection.MSG_LOAD_BEACON_LIST_SUCCESSFULLY, next());
    assertEquals(1, fresh.getUSBeaconList().getList().size());
    new java.io.File(info.downloadPath + "USBeaconList.zip").delete();
    fresh = new USBeaconConnection();
    fresh.setServerInfo(info, responses::add);
    fresh.loadLocalBeaconList();
    assertEquals(USBeaconConnection.MSG_LOAD_BEACON_LIST_FAILED, next());

    String stored = info.downloadPath;
    // A download folder that does not exist makes the download fail.
    info.downloadPath = stored + "missing/";
    conn.downloadBeaconListFile();
    assertEquals(USBeaconConnection.MSG_DOWNLOAD_FAILED, next());
    info.downloadPath = stored;
    // A loopback server on a free port sends 200 with length 0, which the JDK server treats as
    // chunked. It then writes ten bytes and throws, so the client gets a cut-off body.
    HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    cut.createContext("/", ex -> {
      ex.sendResponseHeaders(200, 0);
      ex.getResponseBody().write(new byte[10]);
      ex.getResponseBody().flush();
      throw new java.io.IOException("the link drops after 10 bytes");
    });
    cut.start();
    conn.webZipFile = "http://127.0.0.1:" + cut.getAddress().getPort() + "/USBeaconList.zip";
    conn.downloadBeaconListFile();
    assertEquals(USBeaconConnection.MSG_DOWNLOAD_FAILED, next());
    // Exactly one failure code is sent, and the list parsed earlier stays in place.
    assertEquals(null, responses.poll(500, TimeUnit.MILLISECONDS));
    assertEquals("Desk", conn.getUSBeaconList().getList().get(0).name);
    cut.stop(0);
  }

  @Test
  public void fetchesAWebImageAndSavesIt() throws Exception {
    java.io.File png = new java.io.File(info.downloadPath, "logo.png");
    // A served image is written to the path and reported as fetched. An unknown image reports
    // failure.
    conn.fetchWebImage(new URL("http://www.vendor.example/img/32x16.png"), png.getPath());
    assertEquals(USBeaconConnection.MSG_FETCH_IMAGE_SUCCESSFULLY, next());
    assertEquals(true, png.length() > 0);
    conn.fetchWebImage(new URL("http://www.vendor.example/img/none.png"), png.getPath());
    assertEquals(USBeaconConnection.MSG_FETCH_IMAGE_FAILED, next());
  }
}
