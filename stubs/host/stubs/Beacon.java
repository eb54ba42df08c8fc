// Stand-in for the beacon (a device these machines lack): its settings, the command protocol that
// BLEManager speaks to it (decrypting each 18-byte frame, answering with an encrypted ack) and its
// iBeacon advertisement. ShadowBeaconGatt and ShadowBeaconAdapter put it on the air.
package stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class Beacon {
  public static final List<Beacon> IN_RANGE = new CopyOnWriteArrayList<>();
  static final int KEY = 0x5A;
  public static final byte ACK_OK = (byte) 0x80, ACK_REFUSED = (byte) 0x82, ACK_FREE = (byte) 0x85;

  public final String address;
  public String name;
  public byte[] account = null; // null while the beacon is free
  public byte[] uuid = new byte[16];
  public int major, minor, advertsPerSecond = 10, bootDelay = 20, txPower = 3, fwMajor = 1, fwMinor = 5;
  public int battery = 270, rssi = -62;
  public byte oneMeterRssi = -59;
  public boolean onBattery = true, configService = true;
  public int resets;
  public final List<Integer> commands = new ArrayList<>();
  boolean loggedIn;
  private final Random random = new Random();

  public Beacon(String address, String name) {
    this.address = address;
    this.name = name;
  }

  public static Beacon place(String address) {
    Beacon b = new Beacon(address, "Sys Beacon " + address.substring(address.length() - 5));
    IN_RANGE.add(b);
    return b;
  }

  public static Beacon find(String address) {
    for (Beacon b : IN_RANGE) if (b.address.equalsIgnoreCase(address)) return b;
    return null;
  }

  /** A reading as the phone sees it: the beacon's level with a little noise. */
  public synchronized int readRssi() {
    return rssi + random.nextInt(5) - 2;
  }

  /** Flags, the iBeacon record (UUID, major, minor, measured power) and the local name. */
  public synchronized byte[] scanRecord() {
    byte[] rec = new byte[62];
    byte[] head = {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15};
    System.arraycopy(head, 0, rec, 0, 9);
    System.arraycopy(uuid, 0, rec, 9, 16);
    rec[25] = (byte) (major >> 8); rec[26] = (byte) major;
    rec[27] = (byte) (minor >> 8); rec[28] = (byte) minor;
    rec[29] = oneMeterRssi;
    byte[] n = name.getBytes();
    rec[30] = (byte) (n.length + 1);
    rec[31] = 0x09;
    System.arraycopy(n, 0, rec, 32, Math.min(n.length, 30));
    return rec;
  }

  /** Decrypts a command frame, acts on it and gives the encrypted ack frame. */
  public synchronized byte[] answer(byte[] frame) {
    byte[] f = new byte[frame.length];
    int type = frame[0] & 3;
    for (int i = 1; i < frame.length; i++) f[i] = decode(type, frame[i]);
    int cmd = f[1] & 0xff;
    commands.add(cmd);
    byte[] d = Arrays.copyOfRange(f, 2, f.length);
    byte[] ack;
    switch (cmd) {
      case 0x01: resets++; loggedIn = false; ack = ack(ACK_OK); break;
      case 0x03:
        if (account == null) ack = ack(ACK_FREE);
        else ack = ack((loggedIn = Arrays.equals(account, Arrays.copyOf(d, 16))) ? ACK_OK : ACK_REFUSED);
        break;
      case 0x04:
        if (account != null && !Arrays.equals(account, Arrays.copyOf(d, 16))) ack = ack(ACK_REFUSED);
        else { account = Arrays.copyOf(d, 16); loggedIn = true; ack = ack(ACK_OK); }
        break;
      case 0x06:
        ack = ack((byte) cmd, (byte) fwMajor, (byte) fwMinor, (byte) (onBattery ? 1 : 2), (byte) battery, (byte) (battery >> 8));
        break;
      case 0x10: ack = ack((byte) cmd, uuid); break;
      case 0x11: ack = ack((byte) cmd, (byte) (major >> 8), (byte) major); break;
      case 0x12: ack = ack((byte) cmd, (byte) (minor >> 8), (byte) minor); break;
      case 0x13: ack = ack((byte) cmd, oneMeterRssi); break;
      case 0x14: ack = ack((byte) cmd, (byte) advertsPerSecond); break;
      case 0x15: ack = ack((byte) cmd, (byte) bootDelay); break;
      case 0x16: ack = ack((byte) cmd, (byte) txPower); break;
      default:
        if (cmd < 0x20 || cmd > 0x26 || !loggedIn) { ack = ack(ACK_REFUSED); break; }
        write(cmd, d);
        ack = ack(ACK_OK);
    }
    byte[] out = new byte[18];
    random.nextBytes(out);
    System.arraycopy(ack, 0, out, 1, ack.length);
    int t = out[0] & 3;
    for (int i = 1; i < out.length; i++) out[i] = encode(t, out[i]);
    return out;
  }

  void write(int cmd, byte[] d) {
    switch (cmd) {
      case 0x20: uuid = Arrays.copyOf(d, 16); break;
      case 0x21: major = ((d[0] & 0xff) << 8) | (d[1] & 0xff); break;
      case 0x22: minor = ((d[0] & 0xff) << 8) | (d[1] & 0xff); break;
      case 0x23: oneMeterRssi = d[0]; break;
      case 0x24: advertsPerSecond = d[0] & 0xff; break;
      case 0x25: bootDelay = d[0] & 0xff; break;
      case 0x26: txPower = d[0] & 0xff; break;
    }
  }

  static byte[] ack(byte code, byte... data) {
    byte[] a = new byte[data.length + 1];
    a[0] = code;
    System.arraycopy(data, 0, a, 1, data.length);
    return a;
  }

  static byte decode(int type, byte b) {
    int v = b & 0xff;
    switch (type) {
      case 0: return (byte) (v ^ KEY);
      case 1: return (byte) ~(v ^ KEY);
      case 2: return (byte) ((v >>> 2) | (v << 6));
      default: return (byte) ((v << 2) | (v >>> 6));
    }
  }

  static byte encode(int type, byte b) {
    return decode(type < 2 ? type : 5 - type, b);
  }
}
