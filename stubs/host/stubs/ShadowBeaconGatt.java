// Stand-in for the beacon's GATT side (a device these machines lack): a Robolectric shadow that
// connects to a Beacon in range, exposes its service f000 (f001 commands, f002 acks, f003 notify),
// hands each written command to the Beacon and serves its ack on f002. Every callback is posted
// to the main looper, never called inside the app's own call. As on a phone, a command write or
// ack read is refused while the one before it waits for its callback.
package stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowBeaconGatt extends ShadowBluetoothGatt {
  static final UUID SERVICE = UUID.fromString("0000f000-0000-1000-8000-00805f9b34fb");
  static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

  @RealObject BluetoothGatt gatt;
  Beacon beacon;
  BluetoothGattCharacteristic ackChar;
  volatile boolean linked, busy;

  @Override
  public void setGattCallback(BluetoothGattCallback callback) {
    super.setGattCallback(callback);
    beacon = Beacon.find(gatt.getDevice().getAddress());
    if (beacon == null) return; // out of range: no answer comes
    addDiscoverableService(beacon.configService ? service() : new BluetoothGattService(DEVICE_INFO, 0));
    post(() -> {
      linked = true;
      getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    });
  }

  BluetoothGattService service() {
    BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    s.addCharacteristic(new BluetoothGattCharacteristic(uuid(0xf001), BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE));
    ackChar = new BluetoothGattCharacteristic(uuid(0xf002), BluetoothGattCharacteristic.PROPERTY_READ,
        BluetoothGattCharacteristic.PERMISSION_READ);
    s.addCharacteristic(ackChar);
    BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid(0xf003),
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    notify.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
    s.addCharacteristic(notify);
    return s;
  }

  static UUID uuid(int shortId) {
    return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortId));
  }

  void post(Runnable r) {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (!isClosed()) r.run();
    });
  }

  @Implementation
  @Override
  protected boolean discoverServices() {
    post(() -> super.discoverServices());
    return true;
  }

  @Implementation
  @Override
  protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
    if (!linked || ackChar == null || busy) return false;
    if (!Beacon.IN_RANGE.contains(beacon)) return true; // gone out of range: the write is lost
    byte[] ack = beacon.answer(c.getValue());
    boolean reset = beacon.commands.get(beacon.commands.size() - 1) == 0x01;
    busy = true;
    post(() -> {
      busy = false;
      ackChar.setValue(ack);
      getGattCallback().onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS);
    });
    if (reset) drop();
    return true;
  }

  @Implementation
  @Override
  protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
    if (!linked || busy) return false;
    busy = true;
    post(() -> {
      busy = false;
      getGattCallback().onCharacteristicRead(gatt, c, BluetoothGatt.GATT_SUCCESS);
    });
    return true;
  }

  @Implementation
  @Override
  protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
    return linked;
  }

  @Implementation
  @Override
  protected boolean readRemoteRssi() {
    if (!linked) return false;
    post(() -> getGattCallback().onReadRemoteRssi(gatt, beacon.readRssi(), BluetoothGatt.GATT_SUCCESS));
    return true;
  }

  @Implementation
  @Override
  protected void disconnect() {
    if (linked) drop();
  }

  void drop() {
    linked = false;
    post(() -> getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
  }
}
