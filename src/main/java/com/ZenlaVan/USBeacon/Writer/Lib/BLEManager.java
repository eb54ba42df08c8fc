/*
 * Drives one Bluetooth LE GATT link to a beacon: it connects by address, finds a fixed service
 * with command, acknowledgement and notify characteristics, and reports progress to a
 * caller-supplied Handler through the MSG_BLE_* codes. Callers pass plain frames to cmdData, which
 * encodes each with a randomly chosen scheme and queues it. A background loop started on connect
 * sends the head of the queue about every 30 ms while the link is connected. Each write callback
 * triggers a read of the acknowledgement characteristic, whose value onAck decodes and posts as
 * MSG_BLE_ACK. Every Handler post is skipped while the handler is null, so setHandler belongs
 * before connectBLE.
 */
package com.ZenlaVan.USBeacon.Writer.Lib;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.ZenlaVan.Util.THLLog;
import com.ZenlaVan.Util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Link fields are written from the caller's thread, the GATT callback thread and the send loop,
 * which is why they are volatile and why the command queue is locked on the list itself.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BLEManager {
    // for service
    public final static UUID UUID_SERVICE = UUID.fromString("0000f000-0000-1000-8000-00805f9b34fb");
    /**
     * Looked up inside UUID_SERVICE after discovery: commands are written to the first,
     * acknowledgements are read from the second, and the third has notifications enabled.
     */
    public final static UUID UUID_CMD_CHAR = UUID.fromString("0000f001-0000-1000-8000-00805f9b34fb");
    public final static UUID UUID_ACK_CHAR = UUID.fromString("0000f002-0000-1000-8000-00805f9b34fb");
    public final static UUID UUID_NOTIFY_CHAR = UUID.fromString("0000f003-0000-1000-8000-00805f9b34fb");
    // for ble state
    public final static int MSG_BLE_CONNECTED_FINISH = 10000;
    /**
     * Sent as Message.what; MSG_BLE_ACK also carries the decoded command byte in arg1 and the
     * payload after it in obj.
     */
    public final static int MSG_BLE_ACK = 11000;
    public final static int MSG_BLE_CONNECT_FAIL = 12000;
    public final static int MSG_BLE_DISCONNECTED = 13000;
    // for ble gatt
    Context mContext = null;
    Handler mHandler = null;
    BluetoothAdapter mBTAdapter = null;
    volatile public String mBLEAddress = "";
    /**
     * Holds a BluetoothProfile STATE_* value; its initial 0 equals STATE_DISCONNECTED, and only
     * onConnectionStateChange and disconnectBLE change it.
     */
    volatile public int mBLEConnectState = 0;
    volatile public BluetoothDevice mBLEDevice = null;
    volatile public BluetoothGatt mBLEGatt = null;
    volatile public BluetoothGattService mBLEService = null;
    volatile public BluetoothGattCharacteristic mBLECmdChar = null;
    volatile public BluetoothGattCharacteristic mBLEAckChar = null;
    volatile public BluetoothGattCharacteristic mBLENotifyChar = null;

    // for thread loop time
    final short TIME_THREAD_SLEEP_TIME = 5;
    /**
     * Milliseconds; the loop sleeps TIME_THREAD_SLEEP_TIME per pass and counts
     * mTimeLastKeyWritePeriod down by the measured elapsed time, sending one queued frame whenever
     * it reaches zero or below.
     */
    final short TIME_READ_PERIOD = 10;
    short mTimeLastReadPeriod = 0;
    final short TIME_DATA_WRITE_PERIOD = 30;
    /**
     * Starts at 0, so the first connected pass sends at once; after that it restarts at
     * TIME_DATA_WRITE_PERIOD, e.g. 30 ms at about 5 ms per pass gives roughly six passes between
     * frames.
     */
    short mTimeLastKeyWritePeriod = 0;
    Thread mThreadLoop = null;
    /**
     * Checked once per pass by the loop thread, so clearing it ends the loop within about one
     * sleep interval.
     */
    volatile boolean mIsContinue = false;

    // for security
    private static byte SECURITY_KEY = 0x5A;

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Writes one already-encoded frame to the command characteristic and does nothing while
     * mBLECmdChar is null, which is the case until service discovery has found it.
     */
    public void __cmdData(byte[] bts) {
        if (mBLECmdChar != null) {
            boolean isOK = mBLECmdChar.setValue(bts);
            if (isOK) {
                isOK = mBLEGatt.writeCharacteristic(mBLECmdChar);
                if (!isOK) {
                    THLLog.d("blem", "mBLEGatt.writeCharacteristic() failed");
                    // the link is busy with the previous command: send this one again next round
                    synchronized (mCmdDataList) {
                        // Reinserting at index 0 rather than appending keeps the frame ahead of
                        // everything queued after it, so command order holds across retries.
                        mCmdDataList.add(0, bts);
                    }
                }
            } else {
                THLLog.d("blem", "mBLECmdChar.setValue() failed");
            }
        }
    }

    /**
     * Only looks up the adapter; when BluetoothManager or its adapter is unavailable, mBTAdapter
     * stays null and every connectBLE call takes the address-error path.
     */
    public BLEManager(Context context) {
        mContext = context;
        BluetoothManager btMng = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (btMng == null) {
            THLLog.d("blem", "get BluetoothManager failed.");
        } else {
            mBTAdapter = btMng.getAdapter();
            if (mBTAdapter == null) {
                THLLog.d("blem", "getAdapter failed.");
            }
        }
    }

    /**
     * Tears down any earlier link and loop first, so one instance drives one device. With
     * autoConnect false the result arrives later in onConnectionStateChange; the loop starts now
     * but sends nothing until the state becomes connected.
     */
    public void connectBLE(String bleAddr) {
        if (mBTAdapter != null && (bleAddr != null) && (!bleAddr.isEmpty())) {
            disconnectBLE();
            mBLEAddress = bleAddr;
            BluetoothDevice tmpDev = mBTAdapter.getRemoteDevice(bleAddr);
            if (tmpDev == null) {
                if (mHandler != null) {
                    // An unresolved device and a bad address both post MSG_BLE_CONNECTED_FINISH,
                    // not MSG_BLE_CONNECT_FAIL, so a receiver can tell them from success only
                    // through isBLEConnected.
                    mHandler.obtainMessage(MSG_BLE_CONNECTED_FINISH).sendToTarget();
                }
            } else {
                try {
                    // Blocks the calling thread for 200 ms before connecting; an interrupt only
                    // cuts the wait short.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // nothing
                }
                mBLEDevice = tmpDev;
                mBLEGatt = mBLEDevice.connectGatt(mContext, false, mGattCallback);
                startBLELoop();
            }
        } else {
            THLLog.d("blem", "connect address error.");
            if (mHandler != null) {
                mHandler.obtainMessage(MSG_BLE_CONNECTED_FINISH).sendToTarget();
            }
        }
    }

    /**
     * Stops the loop before clearing mBLEGatt so the loop stops using it first. disconnect is only
     * requested while connected, but close runs whenever a GATT exists. Queued frames are kept;
     * clearAllCmd empties them.
     */
    public void disconnectBLE() {
        stopBLELoop();
        if (mBLEGatt != null && BluetoothProfile.STATE_CONNECTED == mBLEConnectState) {
            mBLEGatt.disconnect();
        }
        if (mBLEGatt != null) {
            mBLEGatt.close();
        }
        mBLEGatt = null;
        mBLEDevice = null;
        mBLEConnectState = BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * mBLEDevice is only set between a connectBLE that resolved a device and the next
     * disconnectBLE.
     */
    public String getBLEName() {
        return mBLEDevice.getName();
    }

    public String getBLEAddress() {
        return mBLEAddress;
    }

    /**
     * Any earlier loop is told to stop and joined before the new thread starts.
     */
    private void startBLELoop() {
        stopBLELoop();
        mIsContinue = true;
        mThreadLoop = new Thread(new Runnable() {

            @Override
            public void run() {
                long tmLast = 0;
                long tmElapsed = 0;
                long tmCurr = System.currentTimeMillis();


                while (mIsContinue) {
                    try {
                        Thread.sleep(TIME_THREAD_SLEEP_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Uses real time between passes instead of assuming the sleep length, since a
                    // sleep can overrun.
                    tmLast = tmCurr;
                    tmCurr = System.currentTimeMillis();
                    tmElapsed = (tmCurr - tmLast);

                    // loop here
                    if (isBLEConnected()) {

                        // check for __cmdData
                        mTimeLastKeyWritePeriod -= tmElapsed;
                        // The short counter takes the long elapsed value through the compound
                        // assignment's implicit narrowing; e.g. 30 less six passes of 5 ms reaches
                        // 0 and triggers a send.
                        if (mTimeLastKeyWritePeriod <= 0) {
                            mTimeLastKeyWritePeriod = TIME_DATA_WRITE_PERIOD;

                            byte[] bts = null;
                            // Only the head frame goes out per period; if its write is refused,
                            // __cmdData puts it back at the head.
                            if (mCmdDataList.size() > 0) {
                                synchronized (mCmdDataList) {
                                    bts = mCmdDataList.remove(0);
                                }
                                if (bts != null) {
                                    __cmdData(bts);
                                }
                            }
                        }
                    }
                }
            }
        });
        mThreadLoop.start();
        THLLog.d("blem", "startBLELoop()");
    }

    private void stopBLELoop() {
        // Waits at most 300 ms for the thread to end, then drops the reference either way.
        mIsContinue = false;
        if (mThreadLoop != null) {
            if (mThreadLoop.isAlive()) {
                try {
                    mThreadLoop.join(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mThreadLoop = null;
        }
    }

    public boolean isBLEConnected() {
        return mBLEConnectState == BluetoothProfile.STATE_CONNECTED;
    }

    // common gatt callback
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            THLLog.d("blem", "onConnectionStateChange(" + status + ", " + newState + ")");
            // A disconnect is applied whatever its status, so an error disconnect still stops the
            // loop and notifies; other transitions are applied only on GATT_SUCCESS.
            if (BluetoothGatt.GATT_SUCCESS == status || BluetoothProfile.STATE_DISCONNECTED == newState) {
                mBLEConnectState = newState;

                switch (mBLEConnectState) {
                    case BluetoothProfile.STATE_CONNECTED: {
                        // The result arrives in onServicesDiscovered; frames taken from the queue
                        // before then are not written, because __cmdData skips them while
                        // mBLECmdChar is null.
                        mBLEGatt.discoverServices();
                        THLLog.d("blem", "STATE_CONNECTED");
                    }
                    break;
                    case BluetoothProfile.STATE_CONNECTING: {
                        THLLog.d("blem", "StateChange(" + status + ", STATE_CONNECTING)");
                    }
                    break;
                    case BluetoothProfile.STATE_DISCONNECTED: {
                        // Runs on the GATT callback thread, so that thread can block for up to 300
                        // ms while the loop ends.
                        stopBLELoop();
                        if (mHandler != null) {
                            mHandler.obtainMessage(MSG_BLE_DISCONNECTED).sendToTarget();
                        }
                        THLLog.d("blem", "STATE_DISCONNECTED");
                    }
                    break;
                    case BluetoothProfile.STATE_DISCONNECTING: {
                        THLLog.d("blem", "StateChange(" + status + ", STATE_DISCONNECTING)");
                    }
                    break;
                }
            }

            super.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            THLLog.d("blem", "onServicesDiscovered(" + status + ")");
            // A failed discovery status posts nothing, so the caller gets neither
            // MSG_BLE_CONNECTED_FINISH nor MSG_BLE_CONNECT_FAIL then.
            if (BluetoothGatt.GATT_SUCCESS == status) {
                THLLog.d("blem", "onServicesDiscovered(GATT_SUCCESS)");
                listService(gatt);
                // check char
                BluetoothGattService bleServ = gatt.getService(UUID_SERVICE);
                if (bleServ != null) {
                    // service
                    mBLECmdChar = bleServ.getCharacteristic(UUID_CMD_CHAR);
                    if (mBLECmdChar != null) {
                        THLLog.d("blem", "getCharacteristic(UUID_CMD_CHAR)");
                        // WRITE_TYPE_DEFAULT is write with response, so onCharacteristicWrite
                        // fires only after the device answers, which paces the acknowledgement
                        // reads.
                        mBLECmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    } else {
                        THLLog.d("blem", "getCharacteristic(UUID_CMD_CHAR) - failed");
                    }
                    mBLEAckChar = bleServ.getCharacteristic(UUID_ACK_CHAR);
                    if (mBLEAckChar != null) {
                        THLLog.d("blem", "getCharacteristic(UUID_ACK_CHAR)");
                    } else {
                        THLLog.d("blem", "getCharacteristic(UUID_ACK_CHAR) - failed");
                    }
                    mBLENotifyChar = bleServ.getCharacteristic(UUID_NOTIFY_CHAR);
                    if (mBLENotifyChar != null) {
                        THLLog.d("blem", "getCharacteristic(UUID_NOTIFY_CHAR)");
                        // setCharacteristicNotification only enables local delivery; the
                        // descriptor writes below ask the device to send, here with the indication
                        // value.
                        mBLEGatt.setCharacteristicNotification(mBLENotifyChar, true);
                        int cp = mBLENotifyChar.getPermissions();
                        THLLog.d("blem", "permissions(" + cp + ")");
                        List<BluetoothGattDescriptor> lsDesc = mBLENotifyChar.getDescriptors();
                        for (BluetoothGattDescriptor desc : lsDesc) {
                            desc.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            mBLEGatt.writeDescriptor(desc);
                            THLLog.d("blem", "desc -> ENABLE_NOTIFICATION_VALUE");
                        }
                    } else {
                        THLLog.d("blem", "getCharacteristic(UUID_NOTIFY_CHAR) - failed");
                    }
                } else {
                    THLLog.d("blem", "onServicesDiscovered(failed)");
                    if (mHandler != null) {
                        mHandler.obtainMessage(MSG_BLE_CONNECT_FAIL).sendToTarget();
                    }
                }
                // Posted after any successful discovery, even when the service is missing, so
                // MSG_BLE_CONNECT_FAIL is followed by MSG_BLE_CONNECTED_FINISH.
                if (mHandler != null) {
                    mHandler.obtainMessage(MSG_BLE_CONNECTED_FINISH).sendToTarget();
                }
            }

            super.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            THLLog.d("blem", "onCharacteristicChanged()");
            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Every write callback, whatever its status, starts a read of the acknowledgement
            // characteristic; its value returns through onCharacteristicRead.
            if ((mBLEAckChar != null) && (mBLEGatt != null)) {
                boolean isOK = mBLEGatt.readCharacteristic(mBLEAckChar);
                if (!isOK) {
                    THLLog.d("blem", "gatt.readCharacteristic(mBLEAckChar) failed.");
                }
            }
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only successful reads with a value reach onAck; a failed read produces no
            // MSG_BLE_ACK.
            if (BluetoothGatt.GATT_SUCCESS == status) {
                byte[] val = characteristic.getValue();
                if (val != null) {
                    onAck(val);
                    THLLog.d("blem", "Read");
                }
            }
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Keeps the last 30 readings in rssiList and sets realrssi to their integer mean, with
            // rssitotal as a scratch sum reset after each average. E.g. -60, -62 and -65 sum to
            // -187, and -187 / 3 truncates toward zero to -62.
            current_rssi = rssi;
            if (rssiList.size() == 30) {
                rssiList.remove(0);
                rssiList.add(rssi);

                for (int i = 0; i < rssiList.size(); i++) {
                    rssitotal = rssitotal + rssiList.get(i);
                }

                realrssi = rssitotal / rssiList.size();

                rssitotal = 0;
            } else {
                rssiList.add(rssi);
                for (int i = 0; i < rssiList.size(); i++) {
                    rssitotal = rssitotal + rssiList.get(i);
                }

                realrssi = rssitotal / rssiList.size();

                rssitotal = 0;
            }
        }
    };

    /**
     * current_rssi holds the latest reading and realrssi the moving average; both stay -1 until
     * the first onReadRemoteRssi.
     */
    public int current_rssi = -1;
    public int realrssi = -1;
    public int rssitotal = 0;
    public List<Integer> rssiList = new ArrayList<Integer>();

    /**
     * Expects a plain frame with byte 1 as the command code and the payload from byte 2. Frames
     * are queued only while connected and only for the codes listed below; any others are logged
     * but not queued.
     */
    public void cmdData(byte[] bts) {
        if (bts != null) {
            if (2 >= bts.length) {
                THLLog.d("blem", "cmd(" + Util.toHexString(bts[1]) + ")");
            } else {
                THLLog.d("blem", "cmd(" + Util.toHexString(bts[1]) + "), Data(" + Util.toHexString(bts, 2, bts.length - 2) + ")");
            }
        }

        if (isBLEConnected()) {
            byte[] nbts = null;
            // Each case gives how many leading bytes the frame spans: 2 for byte 0 and the command
            // byte, plus that command's payload length. E.g. 0x05 gives 2 + 5 = 7, so indices 1 to
            // 6 are encoded.
            switch (bts[1]) {
                case 0x01:
                case 0x02:
                case 0x2B: {
                    nbts = encryptData(bts, 2);
                }
                break;
                case 0x03:
                case 0x04: {
                    nbts = encryptData(bts, 2 + 16);
                }
                break;
                case 0x05:
                case 0x06: {
                    nbts = encryptData(bts, 2 + 5);
                }
                break;
                case 0x10:
                case 0x11:
                case 0x12:
                case 0x13:
                case 0x14:
                case 0x15:
                case 0x16:
                case 0x17:
                case 0x1B: {
                    nbts = encryptData(bts, 2);
                }
                break;
                case 0x20: {
                    nbts = encryptData(bts, 2 + 16);
                }
                break;
                case 0x21:
                case 0x22:
                case 0x2A: {
                    nbts = encryptData(bts, 2 + 2);
                }
                break;
                case 0x23: {
                    nbts = encryptData(bts, 2 + 1);
                }
                break;
                case 0x24:
                case 0x25:
                case 0x26: {
                    nbts = encryptData(bts, 2 + 1);
                }
                break;
                case 0x27: {
                    nbts = encryptData(bts, 2 + 16);
                }
                break;
                case 0x28:
                case 0x29: {
                    nbts = encryptData(bts, 2 + 4);
                }
                break;
                case 0x2C: {
                    nbts = encryptData(bts, 2 + 9);
                }
                break;
                case 0x30:
                case 0x31:
                case 0x32: {
                    nbts = encryptData(bts, 2 + 16);
                }
                break;
                case 0x33: {
                    nbts = encryptData(bts, 2 + 6);
                }
                break;
            }
            if (nbts != null) {
                synchronized (mCmdDataList) {
                    mCmdDataList.add(nbts);
                }
            }
        }
    }

    /**
     * Discards frames still waiting; a frame already handed to __cmdData is not affected.
     */
    public void clearAllCmd() {
        synchronized (mCmdDataList) {
            mCmdDataList.clear();
        }
    }

    /**
     * Works on a copy: byte 0 becomes a random value whose low two bits pick the scheme, and bytes
     * 1 to nCount - 1 are encoded with it, the command code included. The input must hold at least
     * USBeaconCommand.FRAME_LENGTH bytes, since padding writes up to that index minus one.
     */
    private static byte[] encryptData(byte[] pbts, int nCount) {
        byte[] rels = pbts.clone();

        Random random = new Random();
        rels[0] = (byte) (random.nextInt() & 0xff);
        int nEncryptType = rels[0] & 0x03;
        switch (nEncryptType) {
            case 0: {
                for (int i = nCount - 1; i > 0; i--)
                    rels[i] = (byte) (pbts[i] ^ SECURITY_KEY);
            }
            break;
            case 1: {
                for (int i = nCount - 1; i > 0; i--)
                    rels[i] = (byte) ~(pbts[i] ^ SECURITY_KEY);
            }
            break;
            case 2: {
                // Rotates each byte left by two bits, e.g. 0x81 becomes 0x06; the >>> 6 works on
                // the sign-extended byte, and the 0x03 mask keeps only its top two bits.
                for (int i = nCount - 1; i > 0; i--)
                    rels[i] = (byte) ((pbts[i] << 2 & 0xFD) | (pbts[i] >>> 6 & 0x03));
            }
            break;
            case 3: {
                for (int i = nCount - 1; i > 0; i--)
                    rels[i] = (byte) ((pbts[i] << 6 & 0xC0) | (pbts[i] >>> 2 & 0x3F));
            }
            break;
        }

        // pad the rest of the 18-byte frame with random bytes
        if (nCount < USBeaconCommand.FRAME_LENGTH) {
            // Bytes nCount through FRAME_LENGTH - 1 become random, so unused tail bytes change
            // with every frame; when nCount equals FRAME_LENGTH nothing is padded.
            rels[nCount] = (byte) (random.nextInt() & 0xff);
            for (int i = USBeaconCommand.FRAME_LENGTH - 1; nCount < i; i--) {
                rels[i] = (byte) (random.nextInt() & 0xff);
            }
        }

        return rels;
    }

    /**
     * Reverses encryptData using the scheme in byte 0 over every byte after index 0, not a
     * per-command count, so random padding is decoded too. Schemes 2 and 3 swap rotation
     * direction, e.g. 0x06 under scheme 2 rotates right back to 0x81.
     */
    private static byte[] decryptData(byte[] pbts) {
        byte[] rels = pbts.clone();
        int nEncryptType = pbts[0] & 0x03;
        switch (nEncryptType) {
            case 0: {
                for (int i = pbts.length - 1; i > 0; i--)
                    rels[i] = (byte) (pbts[i] ^ SECURITY_KEY);
            }
            break;
            case 1: {
                for (int i = pbts.length - 1; i > 0; i--)
                    rels[i] = (byte) ~(pbts[i] ^ SECURITY_KEY);
            }
            break;
            case 2: {
                for (int i = pbts.length - 1; i > 0; i--)
                    rels[i] = (byte) ((pbts[i] << 6 & 0xC0) | (pbts[i] >>> 2 & 0x3F));
            }
            break;
            case 3: {
                for (int i = pbts.length - 1; i > 0; i--)
                    rels[i] = (byte) ((pbts[i] << 2 & 0xFD) | (pbts[i] >>> 6 & 0x03));
            }
            break;
        }
        return rels;
    }

    /**
     * Posts the decoded command byte, sign-extended, as arg1 and a copy of bytes 2 onward as obj;
     * pbts must hold at least two bytes.
     */
    public void onAck(byte[] pbts) {
        byte[] rels = decryptData(pbts);
        byte[] ackData = Arrays.copyOfRange(rels, 2, rels.length);
        if (mHandler != null) {
            mHandler.obtainMessage(MSG_BLE_ACK, rels[1], 0, ackData).sendToTarget();
        }
    }

    /**
     * Only logs every discovered service and characteristic UUID and changes no state.
     */
    void listService(BluetoothGatt gatt) {
        List<BluetoothGattService> lsServ = gatt.getServices();
        for (BluetoothGattService serv : lsServ) {
            THLLog.d("blem", "serv uuid: " + serv.getUuid().toString().toUpperCase());
            List<BluetoothGattCharacteristic> lsChar = serv.getCharacteristics();
            for (BluetoothGattCharacteristic character : lsChar) {
                THLLog.d("blem", "char uuid: " + character.getUuid().toString().toUpperCase());
            }
        }
    }

    /**
     * FIFO of encoded frames shared by the caller thread, the send loop and __cmdData; each add,
     * remove and clear locks on the list itself.
     */
    List<byte[]> mCmdDataList = new ArrayList<byte[]>();
    List<byte[]> mAckDataList = new ArrayList<byte[]>();
}
