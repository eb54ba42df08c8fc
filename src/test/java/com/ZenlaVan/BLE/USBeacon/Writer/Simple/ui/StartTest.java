/*
 * Checks app start-up and the help screen: the application object must have built its BLE manager,
 * server connection and config, the splash must finish into login, and the login info button must
 * open a one-page help pager that the back button closes.
 */
package com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.Elsalia.BLE.USBeacon.Writer.Simple.R;

import org.junit.Test;

public class StartTest extends AppTest {
  @Test
  public void appStartsThroughSplashToLogin() {
    assertNotNull(THLApp.BleMgr);
    assertNotNull(THLApp.BeaconServer);
    assertTrue(THLApp.Config.isBleAvailable);
    UISplash splash = start(UISplash.class);
    waitFor(splash::isFinishing);
    assertTrue(startedActivity(UILogin.class));
  }

  @Test
  public void helpOpensFromLoginAndBackCloses() {
    UILogin login = start(UILogin.class);
    login.findViewById(R.id.header_btn_info).performClick();
    assertTrue(startedActivity(UISettingHelp.class));
    // The help screen is started separately here so that its views can be inspected.
    UISettingHelp help = start(UISettingHelp.class);
    assertEquals(str(R.string.how_to_reset), ((TextView) help.findViewById(R.id.header_title)).getText().toString());
    assertEquals(1, ((ViewPager) help.findViewById(R.id.vp_help)).getAdapter().getCount());
    help.findViewById(R.id.header_back).performClick();
    assertTrue(help.isFinishing());
  }
}
