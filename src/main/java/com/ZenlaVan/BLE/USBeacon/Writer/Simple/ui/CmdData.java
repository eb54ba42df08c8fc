/*
 * Holds one command byte and the packet that USBeaconCommand builds from it. The packet can carry
 * no payload, a single data byte or a byte array.
 */
package com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui;

import com.ZenlaVan.USBeacon.Writer.Lib.USBeaconCommand;

class CmdData {
  byte cmd;
  public byte[] buffer;
  public CmdData(byte command) {
    cmd = command;
    buffer = USBeaconCommand.genCmd(cmd);
  }
  public CmdData(byte command, byte data) {
    cmd = command;
    buffer = USBeaconCommand.genCmdData(cmd, data);
  }
  public CmdData(byte command, byte[] data) {
    cmd = command;
    buffer = USBeaconCommand.genCmdData(cmd, data);
  }
}
