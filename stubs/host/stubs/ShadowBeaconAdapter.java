// Stand-in for the air around the phone (the beacons are devices these machines lack): a Robolectric
// shadow of the Bluetooth adapter that, when an LE scan starts, posts each Beacon in range to the
// scan callback on the main looper, with its name, a reading and its advertisement.
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothAdapter.class)
public class ShadowBeaconAdapter extends ShadowBluetoothAdapter {
  @RealObject BluetoothAdapter adapter;

  @Implementation
  @Override
  protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
    if (!super.startLeScan(serviceUuids, callback)) return false;
    for (Beacon b : Beacon.IN_RANGE) {
      BluetoothDevice device = adapter.getRemoteDevice(b.address);
      ((ShadowBluetoothDevice) Shadow.extract(device)).setName(b.name);
      new Handler(Looper.getMainLooper()).post(() -> {
        if (getLeScanCallbacks().contains(callback)) callback.onLeScan(device, b.readRssi(), b.scanRecord());
      });
    }
    return true;
  }
}
