// Stand-in for the beacon vendor's web service (a server that can't be had here): a small working
// replacement on loopback. It keeps accounts, devices and burn records in memory and answers the
// app's http URLs in the XML that the app's parsers read. The app's host names stay; a run points
// them here with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
// Run on its own: java stubs/host/stubs/VendorService.java [port]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class VendorService {
  public static class Account {
    public String email, password;
    public String accUuid = UUID.randomUUID().toString().toUpperCase();
    public String dataUuid = UUID.randomUUID().toString().toUpperCase();
    public String beaconUuid = UUID.randomUUID().toString().toUpperCase();
    public int mbrId;
  }

  /** One row of a device; a device the app adds is four rows, one per distance. */
  public static class Row {
    public int gid, mbrId, major, minor, distance, views;
    public String name, mac = "", macStatus = "";
  }

  public final Map<String, Account> accounts = new LinkedHashMap<>();
  public final Map<Integer, Row> rows = new LinkedHashMap<>();
  private int nextGid = 1, nextMbrId = 1;
  private final HttpServer server;

  public VendorService(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** Starts a service on a free loopback port and points this JVM's http traffic at it. */
  public static VendorService startForThisJvm() throws IOException {
    VendorService service = new VendorService(0);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(service.port()));
    return service;
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    VendorService service = new VendorService(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("Vendor service replacement on 127.0.0.1:" + service.port());
  }

  void handle(HttpExchange ex) throws IOException {
    Map<String, String> q = query(ex.getRequestURI().getRawQuery());
    String path = ex.getRequestURI().getPath();
    byte[] body;
    String type = "text/xml";
    synchronized (this) {
      if (path.endsWith("/api/func") && "managerLogin".equals(q.get("func"))) body = xml(login(q));
      else if (path.endsWith("/api/func") && "getDataquery".equals(q.get("func"))) body = xml(dataquery(q, ex));
      else if (path.endsWith("/api/func") && "setBurn".equals(q.get("func"))) body = xml(setBurn(q));
      else if (path.endsWith("/api/func") && "addViewdTimes".equals(q.get("func"))) body = xml(addViewedTimes(q));
      else if (path.endsWith("/func/register")) body = xml(register(q));
      else if (path.endsWith("/func/pw_get")) body = xml(result(accounts.containsKey(q.get("mail")), ""));
      else if (path.endsWith("/func/add")) body = xml(add(q));
      else if (path.endsWith("/func/update")) body = xml(update(q));
      else if (path.startsWith("/download/") && path.endsWith("/USBeaconList.zip")) {
        body = listZip(path.split("/")[2]);
        type = "application/zip";
      } else if (path.startsWith("/img/") && path.endsWith(".png")) {
        body = image(path.substring(5, path.length() - 4));
        type = "image/png";
      } else body = null;
    }
    if (body == null) {
      ex.sendResponseHeaders(404, -1);
      ex.close();
      return;
    }
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(200, body.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(body);
    }
  }

  String login(Map<String, String> q) {
    Account a = accounts.get(q.get("account"));
    boolean ok = a != null && ("facebook".equals(q.get("login_type")) || a.password.equals(q.get("password")));
    if (!ok) return "<login><status>fail</status></login>";
    return "<login><status>success</status><acc_uuid>" + a.accUuid + "</acc_uuid><data_uuid>" + a.dataUuid
        + "</data_uuid><beacon_uuid>" + a.beaconUuid + "</beacon_uuid><mbr_id>" + a.mbrId + "</mbr_id></login>";
  }

  String register(Map<String, String> q) {
    return result(register(q.get("mail"), q.get("password")) != null, "");
  }

  /** Opens an account, as /func/register does; null when a field is empty or the e-mail is used. */
  public synchronized Account register(String mail, String password) {
    if (mail == null || mail.isEmpty() || password == null || password.isEmpty() || accounts.containsKey(mail)) return null;
    Account a = new Account();
    a.email = mail;
    a.password = password;
    a.mbrId = nextMbrId++;
    accounts.put(mail, a);
    return a;
  }

  String dataquery(Map<String, String> q, HttpExchange ex) {
    Account a = byDataUuid(q.get("dataquery_uuid"));
    if (a == null) return "<download><status>fail</status></download>";
    String host = ex.getRequestHeaders().getFirst("Host");
    return "<download><status>success</status><zip_path>http://" + host + "/download/" + a.dataUuid
        + "/USBeaconList.zip</zip_path></download>";
  }

  String add(Map<String, String> q) {
    Account a = byMbrId(q.get("mbr_id"));
    if (a == null || q.get("dvc_name") == null) return result(false, "");
    int gid = nextGid;
    for (int d = 0; d < 4; d++) {
      Row r = new Row();
      r.gid = nextGid++;
      r.mbrId = a.mbrId;
      r.distance = d;
      fill(r, q);
      rows.put(r.gid, r);
    }
    return result(true, "<gid>" + gid + "</gid>");
  }

  String update(Map<String, String> q) {
    Row r = rows.get(toInt(q.get("dvc_gid"), -1));
    if (r == null || r.mbrId != toInt(q.get("mbr_id"), -1)) return result(false, "");
    fill(r, q);
    return result(true, "");
  }

  String setBurn(Map<String, String> q) {
    Row r = rows.get(toInt(q.get("id"), -1));
    if (r == null || q.get("mac") == null) return "<ZenlaVan><status>Fail</status></ZenlaVan>";
    r.mac = q.get("mac");
    r.macStatus = q.getOrDefault("status", "");
    return "<ZenlaVan><status>success</status></ZenlaVan>";
  }

  /** Counts a device's views (id, time). */
  String addViewedTimes(Map<String, String> q) {
    Row r = rows.get(toInt(q.get("id"), -1));
    if (r == null) return result(false, "");
    r.views += toInt(q.get("time"), 0);
    return result(true, "");
  }

  /** USBeaconList.zip holding myxml.xml: the account's devices, four device elements each. */
  byte[] listZip(String dataUuid) throws IOException {
    Account a = byDataUuid(dataUuid);
    if (a == null) return null;
    StringBuilder sb = new StringBuilder();
    int count = 0;
    for (Row r : rows.values()) {
      if (r.mbrId != a.mbrId) continue;
      count++;
      sb.append("<device><id>").append(r.gid).append("</id><version>").append(r.major).append('.').append(r.minor)
          .append("</version><name>").append(escape(r.name)).append("</name><beacon_uuid>").append(a.beaconUuid)
          .append("</beacon_uuid>");
      if (!r.mac.isEmpty())
        sb.append("<mac_address>").append(r.mac).append("</mac_address><mac_status>").append(r.macStatus).append("</mac_status>");
      sb.append("<distance>").append(r.distance).append("</distance></device>");
    }
    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ZenlaVan><count>" + count / 4 + "</count>" + sb + "</ZenlaVan>";
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try (ZipOutputStream zos = new ZipOutputStream(bos)) {
      zos.putNextEntry(new ZipEntry("myxml.xml"));
      zos.write(xml.getBytes(StandardCharsets.UTF_8));
      zos.closeEntry();
    }
    return bos.toByteArray();
  }

  /** A plain picture of the size the path names, as WIDTHxHEIGHT. */
  byte[] image(String size) throws IOException {
    String[] wh = size.split("x");
    if (wh.length != 2 || toInt(wh[0], 0) <= 0 || toInt(wh[1], 0) <= 0) return null;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(toInt(wh[0], 0), toInt(wh[1], 0), BufferedImage.TYPE_INT_RGB), "png", bos);
    return bos.toByteArray();
  }

  void fill(Row r, Map<String, String> q) {
    r.name = q.get("dvc_name");
    r.major = toInt(q.get("dvc_version_major"), 0);
    r.minor = toInt(q.get("dvc_version_minor"), 0);
  }

  Account byDataUuid(String uuid) {
    for (Account a : accounts.values()) if (a.dataUuid.equalsIgnoreCase(uuid)) return a;
    return null;
  }

  Account byMbrId(String id) {
    for (Account a : accounts.values()) if (String.valueOf(a.mbrId).equals(id)) return a;
    return null;
  }

  static String result(boolean ok, String extra) {
    return "<ZenlaVan><result>" + (ok ? "ok" : "error") + "</result>" + extra + "</ZenlaVan>";
  }

  static byte[] xml(String s) {
    return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + s).getBytes(StandardCharsets.UTF_8);
  }

  static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  static int toInt(String s, int dflt) {
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return dflt;
    }
  }

  static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw == null) return q;
    for (String kv : raw.split("&")) {
      int i = kv.indexOf('=');
      if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
    }
    return q;
  }
}
