// Stand-in for the phone that runs the app (Robolectric is the host): it has BLE, Bluetooth is on
// and Wi-Fi is connected before the app's own THLApp.onCreate runs.
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui.THLApp;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

public class Phone extends THLApp {
  /** Whether the phone has Bluetooth LE; a test's own call may take it away. */
  public static boolean hasBle = true;

  @Override
  public void onCreate() {
    ((ShadowPackageManager) Shadow.extract(getPackageManager())).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, hasBle);
    ((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setState(BluetoothAdapter.STATE_ON);
    setNetworks(this, true, false);
    super.onCreate();
  }

  /** Which networks the phone has: Wi-Fi and mobile data, each connected or not. */
  public static void setNetworks(Context context, boolean wifi, boolean mobile) {
    ShadowConnectivityManager cm = Shadow.extract(context.getSystemService(Context.CONNECTIVITY_SERVICE));
    cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, wifi));
    cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, mobile));
  }

  static NetworkInfo network(int type, boolean on) {
    return ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
        type, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
  }
}
