/*
 * Keeps the app's settings and stores them in the default SharedPreferences. loadSettings reads
 * the BLE address, last email, password, update text, remember flag, position and two string
 * lists. saveSettings writes the same fields back. The two lists are stored as JSON array text
 * through setStringArrayPref, which commits on its own, separate from the editor that saves the
 * other fields.
 */
package com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class THLConfig {
  /**
   * Key under which ConfigBleAddr is loaded and saved.
   */
  public static final String TAG_BLE_ADDR = "BLE_ADDR";

  Context mContext = null;

  public boolean isBleAvailable = false;

  /**
   * Both flags are final, so their values are fixed in code and never loaded from preferences.
   */
  public final boolean enableLog = true;
  public final boolean enableAuth = false;
  public boolean allow3G = false;

  public String ConfigBleAddr = "";
  public boolean AutoConnect = true;

  /**
   * Computed once, when the object is built, from the external storage directory plus
   * "/USBeaconWriter/".
   */
  public String StorePath = Environment.getExternalStorageDirectory().toString() + "/USBeaconWriter/";


  //---- AccountManager ----
  final String TAG_EMAIL = "TAG_EMAIL";
  final String TAG_PASSWORD = "TAG_PASSWORD";
  final String TAG_REMEMBER_PASSWORD = "TAG_REMEMBER_PASSWORD";
  final String TAG_PASS_SET = "TAG_PASS_SET";
  final String TAG_POSITION = "TAG_POSITION";
  final String TAG_LAST_EMAIL = "TAG_LAST_EMAIL";
  final String TAG_LAST_UPDATE = "TAG_LAST_UPDATE";

  public boolean keepmelogin = false;
  public String lastEMail = "";
  public String lastPassword = "";
  public String lastupdate = "";

  public ArrayList<String> UserIdStringSet = new ArrayList<String>();
  public ArrayList<String> PassStringSet = new ArrayList<String>();
  public int position = 0;

  public THLConfig(Context context) {
    mContext = context;
  }

  public void loadSettings() {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);

    //---- Configuration ----
    ConfigBleAddr = sp.getString(TAG_BLE_ADDR, "");
    lastEMail = sp.getString(TAG_LAST_EMAIL, "");
    lastupdate = sp.getString(TAG_LAST_UPDATE, "");

    UserIdStringSet = getStringArrayPref(TAG_EMAIL);
    PassStringSet = getStringArrayPref(TAG_PASS_SET);

    lastPassword = sp.getString(TAG_PASSWORD, "");
    // The field's current value is the default, so a missing key keeps false.
    keepmelogin = sp.getBoolean(TAG_REMEMBER_PASSWORD, keepmelogin);
    position = sp.getInt(TAG_POSITION, 0);
  }

  public void saveSettings() {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
    SharedPreferences.Editor edit = sp.edit();

    edit.putString(TAG_BLE_ADDR, ConfigBleAddr);
    edit.putString(TAG_LAST_EMAIL, lastEMail);
    edit.putString(TAG_PASSWORD, lastPassword);
    edit.putString(TAG_LAST_UPDATE, lastupdate);
    edit.putBoolean(TAG_REMEMBER_PASSWORD, keepmelogin);

    // Each list is committed by its own editor before edit.commit below writes the other fields.
    setStringArrayPref(TAG_EMAIL, UserIdStringSet);
    setStringArrayPref(TAG_PASS_SET, PassStringSet);
    edit.putInt(TAG_POSITION, position);

    edit.commit();
  }

  public void setStringArrayPref(String key, ArrayList<String> values) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    SharedPreferences.Editor editor = prefs.edit();
    JSONArray a = new JSONArray();
    for (int i = 0; i< values.size(); i++) {
      a.put(values.get(i));
    }
    // An empty list stores null, which SharedPreferences treats as removing the key; reading it
    // back then gives an empty list. Example: ["a", "b"] is stored as the text ["a","b"].
    if (!values.isEmpty()) {
      editor.putString(key, a.toString());
    } else {
      editor.putString(key, null);
    }
    editor.commit();
  }

  public ArrayList<String> getStringArrayPref(String key) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    // A missing key gives null here and an empty list as the result.
    String json = prefs.getString(key, null);
    ArrayList<String> urls = new ArrayList<String>();
    try {
      if (json != null) {
        JSONArray a = new JSONArray(json);
        for (int i = 0; i < a.length(); i++) {
          // optString turns each element into text, so non-string elements are read as strings
          // too.
          String url = a.optString(i);
          urls.add(url);
        }
      }
    } catch (JSONException e) {
      // Only the JSONArray constructor can throw here, so unparseable text yields an empty list.
      e.printStackTrace();
    }
    return urls;
  }
}
