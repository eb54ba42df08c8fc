/*
 * Row model for DeviceList, tagged CREATE, NEW, NOT_SYNCE or SYNCED. Its constructors fill text1
 * and text2 from a string, a device or a name and id.
 */
package com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui;

import android.bluetooth.BluetoothDevice;

class ListItemD {
  public enum Type {
    CREATE,
    NEW,
    NOT_SYNCE,
    SYNCED
  };

  /**
   * Constructors that take no type leave rows as CREATE.
   */
  public Type type = ListItemD.Type.CREATE;

  public String text1 = "";
  public String text2 = "";

  public BluetoothDevice device;

  public ListItemD(Type type) {
    this.type = type;
  }

  public ListItemD(Type type, String str) {
    this.type = type;
    this.text1 = str;
  }

  public ListItemD(BluetoothDevice device, String name, String uuid) {
    // Normal: NAME / ID
    // New: UUID / Major Minor
    this.device = device;
    this.text1 = name;
    this.text2 = uuid;
  }

  public ListItemD(BluetoothDevice device, int rssi) {
    this.device = device;
    // The first line is the device name and address followed by two spaces; text2 holds just the
    // address.
    this.text1 = device.getName() +" / " + device.getAddress() +"  ";
    this.text2 = device.getAddress();
  }

  public ListItemD(String name, String id, int rssi) {
    // Pads "name / id" with three trailing spaces and keeps the id alone in text2.
    this.text1 = name +" / " + id +"   ";
    this.text2 = id;
  }
}
