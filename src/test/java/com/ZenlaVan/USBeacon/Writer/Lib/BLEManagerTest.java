/*
 * Tests BLEManager's framing, encryption and link handling with the Bluetooth stack shadowed.
 * Commands are checked by decrypting what cmdData queues, and acks by encoding a plain frame by
 * hand and reading what onAck posts. RSSI is tested by calling the GATT callback directly, and the
 * link by connecting to a placed stub beacon. Fields are read and set directly, and the private
 * callback and decryptData are reached through ReflectionHelpers.
 */
package com.ZenlaVan.USBeacon.Writer.Lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui.AppTest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.Beacon;

public class BLEManagerTest extends AppTest {
  BLEManager mgr = new BLEManager(RuntimeEnvironment.getApplication());

  static byte[] decrypt(byte[] frame) {
    return ReflectionHelpers.callStaticMethod(BLEManager.class, "decryptData", ClassParameter.from(byte[].class, frame));
  }

  @Test
  public void eachCommandIsFramedAndEncryptedOverItsOwnLength() {
    // Each pair is a command code and a frame length. Only bytes 1 up to that length are compared
    // after decryption.
    int[][] lengths = {{0x01, 2}, {0x03, 18}, {0x06, 7}, {0x11, 2}, {0x20, 18}, {0x21, 4}, {0x23, 3}, {0x26, 3}, {0x2C, 11}, {0x33, 8}};
    // cmdData queues nothing while the link is not connected, and nothing for an unknown code once
    // it is.
    mgr.cmdData(USBeaconCommand.genCmd((byte) 0x11));
    assertTrue(mgr.mCmdDataList.isEmpty()); // not connected
    mgr.mBLEConnectState = BluetoothProfile.STATE_CONNECTED;
    mgr.cmdData(USBeaconCommand.genCmd((byte) 0x07));
    assertTrue(mgr.mCmdDataList.isEmpty()); // no such command
    Set<Integer> types = new HashSet<>();
    for (int round = 0; round < 40; round++) {
      for (int[] cl : lengths) {
        byte[] data = new byte[16];
        // The data changes each round, so over the 400 frames all four encryption types turn up,
        // each marked in the low two bits of byte 0.
        for (int i = 0; i < 16; i++) data[i] = (byte) (round * 31 + i * 17);
        byte[] frame = USBeaconCommand.genCmdData((byte) cl[0], data);
        mgr.cmdData(frame);
        byte[] sent = mgr.mCmdDataList.remove(0);
        assertEquals(18, sent.length);
        types.add(sent[0] & 3);
        assertArrayEquals(Arrays.copyOfRange(frame, 1, cl[1]), Arrays.copyOfRange(decrypt(sent), 1, cl[1]));
      }
    }
    assertEquals(4, types.size());
  }

  @Test
  public void ackIsDecryptedToTheHandler() {
    Message[] got = new Message[1];
    mgr.setHandler(new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        got[0] = Message.obtain(msg);
      }
    });
    for (int type = 0; type < 4; type++) {
      // Byte 0 picks the type. Bytes 1 to 4 are encoded as XOR with 0x5A, its inverse, a left
      // rotation by 2 or a right rotation by 2. For type 0, 0x11 becomes 0x4B, and for type 2,
      // 0xF0 becomes 0xC3.
      byte[] plain = {(byte) type, 0x11, 0x01, (byte) 0xF0, 0x7F};
      byte[] enc = plain.clone();
      for (int i = 1; i < 5; i++) {
        int v = plain[i] & 0xff;
        enc[i] = (byte) (type == 0 ? v ^ 0x5A : type == 1 ? ~(v ^ 0x5A) : type == 2 ? (v << 2) | (v >>> 6) : (v >>> 2) | (v << 6));
      }
      mgr.onAck(enc);
      // Running the main looper delivers the posted message. arg1 carries the command byte and obj
      // the three bytes after it.
      org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
      assertEquals(BLEManager.MSG_BLE_ACK, got[0].what);
      assertEquals(0x11, got[0].arg1);
      assertArrayEquals(new byte[] {0x01, (byte) 0xF0, 0x7F}, (byte[]) got[0].obj);
    }
  }

  @Test
  public void rssiIsAveragedOverTheLast30Reads() {
    BluetoothGattCallback cb = ReflectionHelpers.getField(mgr, "mGattCallback");
    cb.onReadRemoteRssi(null, -50, 0);
    cb.onReadRemoteRssi(null, -61, 0);
    // -50 and -61 average to -55.5, and the asserted -55 matches integer division rounding toward
    // zero.
    assertEquals(-55, mgr.realrssi);
    // The list keeps the last 30 reads, so the first two drop out. Fifteen reads of -70 and
    // fifteen of -71 average -70.5, read as -70. The last read, at i = 29, is -71.
    for (int i = 0; i < 30; i++) cb.onReadRemoteRssi(null, -70 - i % 2, 0);
    assertEquals(30, mgr.rssiList.size());
    assertEquals(-70, mgr.realrssi);
    assertEquals(-71, mgr.current_rssi);
  }

  @Test
  public void commandsWaitForABusyLinkAndALostLinkIsClosedOnReconnect() throws Exception {
    String mac = "00:1A:7D:DA:71:13";
    Beacon.place(mac);
    List<Integer> got = new CopyOnWriteArrayList<>();
    mgr.setHandler(new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        got.add(msg.what == BLEManager.MSG_BLE_ACK ? msg.arg1 : msg.what);
      }
    });
    mgr.connectBLE(mac);
    waitFor(() -> got.contains(BLEManager.MSG_BLE_CONNECTED_FINISH));
    mgr.cmdData(USBeaconCommand.genCmd((byte) 0x11));
    mgr.cmdData(USBeaconCommand.genCmd((byte) 0x12));
    Thread.sleep(150); // the second write comes while the first one's ack is still unread
    waitFor(() -> got.contains(0x11) && got.contains(0x12));

    BluetoothGatt lost = mgr.mBLEGatt;
    BluetoothGattCallback cb = ReflectionHelpers.getField(mgr, "mGattCallback");
    cb.onConnectionStateChange(lost, 8, BluetoothProfile.STATE_DISCONNECTED); // link timeout
    // The callback alone must mark the link down and post MSG_BLE_DISCONNECTED.
    assertFalse(mgr.isBLEConnected());
    waitFor(() -> got.contains(BLEManager.MSG_BLE_DISCONNECTED));
    mgr.connectBLE(mac);
    // Reconnecting closes the GATT of the lost link before the new one comes up.
    assertTrue(shadowOf(lost).isClosed());
    waitFor(mgr::isBLEConnected);
  }
}
