package com.ZenlaVan.USBeacon.Writer.Lib;

/** Builds the 18-byte command frame that BLEManager.cmdData encrypts: [0] key byte, [1] command, data from [2]. */
public class USBeaconCommand {
    public static final int FRAME_LENGTH = 18;

    public static byte[] genCmd(byte cmd) {
        return genCmdData(cmd, new byte[0]);
    }

    public static byte[] genCmdData(byte cmd, byte data) {
        return genCmdData(cmd, new byte[]{data});
    }

    public static byte[] genCmdData(byte cmd, byte[] data) {
        byte[] frame = new byte[FRAME_LENGTH];
        frame[1] = cmd;
        System.arraycopy(data, 0, frame, 2, Math.min(data.length, FRAME_LENGTH - 2));
        return frame;
    }
}
