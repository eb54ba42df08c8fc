/*
 * Row model for a Bluetooth device list: a row type, two text lines and an optional
 * BluetoothDevice. Each constructor fills the text for one kind of row.
 */
package com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.Elsalia.BLE.USBeacon.Writer.Simple.R;

class ListItem {
  public enum Type {
    SeparatorBondDevices,
    SeparatorNewDevices,
    Normal
  };

  /**
   * Constructors that take no type leave it as Normal.
   */
  public Type type = ListItem.Type.Normal;

  public String text1 = "";
  public String text2 = "";

  public BluetoothDevice device;

  /**
   * Separator rows get their first line from string resources; a Normal type passed here keeps
   * empty text.
   */
  public ListItem(Type type, Context context) {
    this.type = type;
    if (ListItem.Type.SeparatorBondDevices == type) {
      this.text1 = context.getString(R.string.connect_device);
    }
    else if (ListItem.Type.SeparatorNewDevices == type) {
      this.text1 = context.getString(R.string.new_device);
    }
  }

  public ListItem(Type type, String str) {
    this.type = type;
    this.text1 = str;
  }

  public ListItem(BluetoothDevice device, String name, String uuid) {
    // Normal: NAME / ID
    // New: UUID / Major Minor
    this.device = device;
    this.text1 = name;
    this.text2 = uuid;
  }

  public ListItem(BluetoothDevice device, int rssi) {
    this.device = device;
    // Example: address 00:11:22:33:44:55 with rssi -60 gives "Sys Beacon / 00:11:22:33:44:55 / -60
    // dbm"; text2 keeps the bare address.
    this.text1 = "Sys Beacon / " + device.getAddress() + " / " + rssi + " dbm";
    this.text2 = device.getAddress();
  }

  public ListItem(String name, String id, int rssi) {
    // Builds "name / id" for the first line and keeps the id alone as the second.
    this.text1 = name + " / " + id;
    this.text2 = id;
  }
}
