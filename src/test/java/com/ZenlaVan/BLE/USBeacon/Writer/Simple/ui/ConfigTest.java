/*
 * Tests THLConfig's stored string lists and the service answer parser directly, without the
 * screens. Lists are written and read back through the same THLConfig, and a raw preference write
 * checks how an unreadable value is handled.
 */
package com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.ZenlaVan.BLE.USBeacon.Writer.Simple.XmlParserCreateAccount;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ConfigTest extends AppTest {
  @Test
  public void storedListsKeepOrderAndAnEmptyListIsRemoved() {
    THLConfig config = new THLConfig(RuntimeEnvironment.getApplication());
    // Order and duplicates survive the round trip; an empty list, or a stored value that is not a
    // list, reads back empty.
    config.setStringArrayPref("K", new ArrayList<>(Arrays.asList("b@x", "a@x", "b@x")));
    assertEquals(Arrays.asList("b@x", "a@x", "b@x"), config.getStringArrayPref("K"));
    config.setStringArrayPref("K", new ArrayList<>());
    assertTrue(config.getStringArrayPref("K").isEmpty());
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("K", "not json").commit();
    assertTrue(config.getStringArrayPref("K").isEmpty());
  }

  @Test
  public void serviceAnswerParserKeepsFieldsTheAnswerLacks() throws Exception {
    XmlParserCreateAccount p = new XmlParserCreateAccount();
    p.parse(new ByteArrayInputStream("<ZenlaVan>\n <result>ok</result>\n <gid>17</gid>\n</ZenlaVan>".getBytes()));
    assertEquals("ok", p.Xresult);
    assertEquals("17", p.Xgid);
    // Only the tags present are assigned, so the second parse leaves Xresult from the first; text
    // is trimmed of the surrounding whitespace.
    p.parse(new ByteArrayInputStream("<ZenlaVan><status>success</status></ZenlaVan>".getBytes()));
    assertEquals("ok", p.Xresult);
    assertEquals("success", p.Xstatus);
  }
}
