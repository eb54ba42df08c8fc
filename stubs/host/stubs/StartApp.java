// Host stand-in that starts the app as the phone would (Robolectric is the host): the vendor
// service replacement on loopback, one stand-in beacon in range, then the launcher activity
// UISplash. It prints the screen the app reaches and what that screen shows.
// Run: mvn -q test -Dtest=StartApp (see README).
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui.UISplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    VendorService service = VendorService.startForThisJvm();
    Beacon.IN_RANGE.clear();
    Beacon.place("00:1A:7D:DA:71:13");
    Activity screen = Robolectric.buildActivity(UISplash.class).setup().get();
    for (int i = 0; i < 100 && screen.isFinishing(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
      Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      if (next != null) screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }
    System.out.println("Screen reached: " + screen.getClass().getSimpleName());
    print(screen.getWindow().getDecorView(), "  ");
    service.stop();
  }

  static void print(View v, String indent) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView) {
      TextView tv = (TextView) v;
      String hint = tv.getHint() == null ? "" : " (hint: " + tv.getHint() + ")";
      System.out.println(indent + v.getClass().getSimpleName() + ": " + tv.getText() + hint);
    } else if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
    } else if (v.getId() != View.NO_ID) {
      System.out.println(indent + v.getClass().getSimpleName());
    }
  }
}
