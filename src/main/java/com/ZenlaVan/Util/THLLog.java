/*
 * Wraps android.util.Log so debug lines print only while SHOW_DEBUG is true, while error lines
 * always print.
 */
package com.ZenlaVan.Util;

import android.util.Log;

public class THLLog {
  public static boolean SHOW_DEBUG = true;

  public static void d(String tag, String msg) {
    if (SHOW_DEBUG) Log.d(tag, msg);
  }

  public static void d(String tag, String msg, Throwable tr) {
    if (SHOW_DEBUG) Log.d(tag, msg, tr);
  }

  public static void e(String tag, String msg) {
    Log.e(tag, msg);
  }

  public static void e(String tag, String msg, Throwable tr) {
    Log.e(tag, msg, tr);
  }
}
