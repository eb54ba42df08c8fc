/*
 * Formats bytes and ints as upper-case hex; each byte is masked to two digits, so -1 prints FF.
 */
package com.ZenlaVan.Util;

public class Util {
  public static String toHexString(byte b) {
    return String.format("%02X", b & 0xff);
  }

  public static String toHexString(int i) {
    return Integer.toHexString(i).toUpperCase();
  }

  public static String toHexString(byte[] bts) {
    return bts == null ? "" : toHexString(bts, 0, bts.length);
  }

  public static String toHexString(byte[] bts, int offset, int count) {
    StringBuilder sb = new StringBuilder();
    // Stops at the array's end even when offset + count runs past it.
    for (int i = offset; i < offset + count && i < bts.length; i++) sb.append(toHexString(bts[i]));
    return sb.toString();
  }
}
