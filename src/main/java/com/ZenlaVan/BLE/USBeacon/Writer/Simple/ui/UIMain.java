/*
 * Drives the settings screen for one connected BLE beacon. It reads the beacon's current values
 * through a chain of BLE commands and shows them on three pages (info, power management,
 * calibration). It writes edited values back to the beacon, then registers or updates the device
 * on an HTTP server. Every BLE reply and every worker-thread result arrives as a message on
 * mHandler on the main thread. Replies in read mode advance mAckList; replies in write mode
 * advance mCmdList, and mIsUpdateData selects the mode. The activity shares state with the
 * application object (App, BleMgr, Config), including server ids, major/minor, firmware version
 * and the known beacon list.
 */
package com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.Elsalia.BLE.USBeacon.Writer.Simple.R;
import com.ZenlaVan.BLE.USBeacon.Writer.Simple.XmlParserCreateAccount;
import com.ZenlaVan.USBeacon.App.Lib.USBeaconConnection;
import com.ZenlaVan.USBeacon.App.Lib.USBeaconData;
import com.ZenlaVan.USBeacon.App.Lib.USBeaconList;
import com.ZenlaVan.USBeacon.Writer.Lib.BLEManager;
import com.ZenlaVan.USBeacon.Writer.Lib.USBeaconCommand;
import com.ZenlaVan.Util.THLLog;
import com.ZenlaVan.Util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Targets API 18, the first Android level with the BLE GATT client API. The activity is the click
 * listener for every button on the three pages, the header and the calibrate dialog, so all clicks
 * meet in onClick.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class UIMain extends Activity implements View.OnClickListener{
	
	/****************************************/
	final UUID DEFAULT_UUID
		= UUID.fromString("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
	/**
	 * Account UUID as 16 raw bytes, sent with commands 3 and 4. StringToHex overwrites it from
	 * App.accountUuid in onCreate and onResume, so these initial bytes are only used when no
	 * account UUID is set.
	 */
	byte[] ACC_UUID
		= new byte[]{0x01,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x01};
	
	/**
	 * Static reference to the live instance, assigned in onCreate.
	 */
	static Activity MainActivity;
	/**
	 * Base directory on external storage; PATH appends the list file name to it.
	 */
	static String STORE_PATH = Environment.getExternalStorageDirectory().toString() + "/USBeaconWriter/";
	/**
	 * Static pager, assigned in initUI; page switches go through setCurrentItem with the PAGE_
	 * constants.
	 */
	static RMViewPager mPager = null;
	
	/**
	 * Request code that onActivityResult matches to handle the Bluetooth enable prompt.
	 */
	final int CODE_REQUEST_ENABLE_BLE = 1000; 
	/**
	 * Posted 5 s after the first back press so that the double-press window in onBackPressed
	 * closes again.
	 */
	final int MSG_CLEAR_EXIT_FLAG = 2000;
	final int MSG_UPDATE_DATA_TO_BEACON = 2001;
	/**
	 * Posted by the Write button of dlgWriteFailed to run the whole write sequence again.
	 */
	final int MSG_RESTART_WRITE_BEACON = 2002;	
	final int MSG_SERVER_RESPONSE = 2003;
	/**
	 * One tick of the 30-sample RSSI calibration; each tick reposts itself 1 s later until 30
	 * samples are taken.
	 */
	final int MSG_UPDATE_RSSI = 2004;
	/**
	 * Posted from the burn worker thread after a successful add, and only for the first success of
	 * a save (see count).
	 */
	final int MSG_CREATE_DEVICE_SUCCESS = 2005;
	final int MSG_CREATE_DEVICE_FAIL = 2006;
	/**
	 * Posted when the burn status is "Fail"; the handler takes no action for it.
	 */
	final int MSG_SET_BURN_FAIL = 2007;
	final int MSG_EDIT_DEVICE_SUCCESS = 2008;
	/**
	 * Watchdog posted 10 s after a write starts; it is removed when the last queued write is
	 * acked.
	 */
	final int MSG_CANCEL_UPDATE = 2009;
	/**
	 * Posted for each edit request the server answers "ok"; hasMessage limits the toast to one per
	 * save.
	 */
	final int MSG_EDIT_DEVICE_OK = 2010;
	final int MSG_EDIT_DEVICE_ERROR = 2011;
	
	/**
	 * Page indices; they must match the order in which initUI fills mViews.
	 */
	final int PAGE_INFO = 0;
	final int PAGE_PM = 1;
	final int PAGE_CA = 2;

	/**
	 * Application singleton; onCreate fills it from THLApp before initUI reads App fields.
	 */
	THLApp App = null;
	/**
	 * Shared BLE manager; onResume points its handler at mHandler so that beacon acks reach this
	 * activity.
	 */
	BLEManager BleMgr = null;
	
	ScheduledExecutorService scheduleTaskExecutor;
	
	/****************************************/
	
	boolean mIsExit = false;
	/**
	 * Used only by onActivityResult to confirm that Bluetooth is on after the enable prompt.
	 */
	BluetoothAdapter mBLEAdapter = BluetoothAdapter.getDefaultAdapter();
	// Write region	
	EditText mETVerMajor = null, mETVerMinor = null, mETAdvertCount = null, mETSecondBeacon1 = null, mETSecondBeacon2 = null;
	// Write region
	byte[] mUuidArr = new byte[16];
	/**
	 * Major and minor as big-endian byte pairs, the payloads of write commands 33 and 34.
	 */
	byte[] mVerMajor = new byte[2], mVerMinor = new byte[2];
	/**
	 * Narrowed copies of the page values; each is sent as a single byte in the write queue.
	 */
	short mTimesPerSecond = 0, mSecondBeforeBeacon = 0, mtxpower=0, mrealrssi=0;
	
	/**
	 * Chooses the branch of the ack handler: true follows mCmdList (writing), false follows
	 * mAckList (reading).
	 */
	boolean mIsUpdateData = false;
	/**
	 * Pending write commands. The head is sent after each success ack (-128), so order here is the
	 * order on the beacon.
	 */
	List<CmdData> mCmdList
		= new ArrayList<CmdData>();
	/**
	 * Pending read commands. In read mode one entry is sent for every ack received, whatever that
	 * ack's value.
	 */
	List<CmdData> mAckList
		= new ArrayList<CmdData>();
	/**
	 * Non-cancelable progress dialog, created in initUI and shown while a write sequence runs.
	 */
	ProgressDialog	mPDUpdate = null;
	
	
	/****************************************/
	
	// Http Request to the server
	final String HTTP_API = "http://www.vendor.example/api/func";
	/**
	 * Shared settings object; it holds lastupdate (written after a successful write) and allow3G.
	 */
	THLConfig Config  = null;
	USBeaconConnection mBServer = null;
	
	// REAL UUID //
	String[] REAL_ACC_UUID = new String[16];
	/**
	 * Sixteen two-hex-digit slices of App.serverbeaconUuid, filled by startUpdateDataToUSBeacon.
	 */
	String[] REAL_BEACON_UUID = new String[16];
	/**
	 * Dash-separated groups of mBeaconData.beaconUuid, filled by DivideBeaconUUID.
	 */
	String[] Divide_BEACON_UUID = new String[5];
	
	// USBeaconData
	USBeaconData mBeaconData = new USBeaconData();

	// USBeaconList
	String PATH = STORE_PATH + "USBeaconList.zip";
	USBeaconList BeaconList = new USBeaconList();
	USBeaconList BList;
	USBeaconData bData;
			
	// variable
	TextView TVmac,TVbeacon_uuid,TV_last_update;
	EditText ETmajor,ETminor,ETpersecond;
	EditText ETname,ETnote = null;
	EditText ETentersecond;
	Spinner txpower_spin = null;
	Button btnset = null, btn_info = null, btn_pm = null, config_info = null, config_config = null, btnback = null,
			btn_ca = null, back = null, close = null;
	View config_layout = null, info_layout = null, remind_layout = null;
	//RSSI
	TextView TVrealrssi;
	
	/**
	 * Single XML parser shared by the three synchronized http methods. Because they lock on this
	 * activity, only one response is parsed at a time, and its result fields are read right after
	 * parsing.
	 */
	XmlParserCreateAccount xmlca = new XmlParserCreateAccount();
	
	// server
	String addDeviceUrl = "http://vendor.example/func/add?";
	String EditDeviceUrl = "http://vendor.example/func/update?";
	String SetBurnUrl = "http://vendor.example/api/func?func=setBurn";
	
	
	BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * GATT handle copied from BleMgr in onResume; calibration calls readRemoteRssi on it.
	 */
	BluetoothGatt BLeGatt;
	
	/**
	 * count lets only the first burn success of a save post a success message; onResume and
	 * startUpdateDataToServer reset it to 0.
	 */
	int delaytime = 0,update_rssi = -1,count = 0;
	String Firmware_Ver = "";
	/**
	 * Result of CheckMacAddress; it keeps its last value when App.BeaconList is null or empty.
	 */
	boolean isFirstAck = true;
	boolean isHasMatchMacAddress = false;
	/**
	 * True once the edit-ok toast has shown, since one save can post up to four MSG_EDIT_DEVICE_OK
	 * messages; the Save button resets it.
	 */
	boolean hasMessage = false;
	
	//关于Page Manager
	Button btn_pm_info = null, btn_pm_ca = null, btn_save = null;
	TextView tv_day_left = null;
	EditText et_mah = null;
	TextView TVMaxRange = null;
	/**
	 * Advertise_per_sec is read from the 0x14 ack and from the page; time_before_enter_beacon is
	 * taken from the page at write time.
	 */
	int Advertise_per_sec,time_before_enter_beacon;
	/**
	 * Inputs and result of CalculateLifeTime: capacity from et_mah, rate from ETpersecond, output
	 * in day; battery is filled by BatteryDetect.
	 */
	int day = 0, battery = 0, mAh = 0, time_persecond = 0;	//寿命计算使用的变量
	
	int[] etUuid;

	//关于Calibrate
	Button btn_ca_info = null,btn_ca_pm = null,btn_ca_calibrate = null,btn_ca_close = null,btn_ca_startover = null,btn_ca_setrssi = null;
	TextView tv_rssi = null,tv_rssi_before = null,tv_rssi_after = null,tv_current_rssi = null,tv_time_left = null,tv_rssi_high = null,tv_rssi_low = null;
	/**
	 * isStartOver true means the start-over button begins sampling and false means it stops it.
	 * isFirstTimeCalibrate makes the first set-RSSI switch the before/after layouts.
	 */
	boolean isStartOver = true,isFirstTimeCalibrate = true;
	/**
	 * With rssi_high starting at -99 and rssi_low at 0, a first sample of -60 becomes both the
	 * high and the low value.
	 */
	int rssi_count=0,rssi_high=-99,rssi_low=0,realrssi,txpower;
	LinearLayout ll_calibrate_before = null,ll_calibrate_after = null,ll_calibrate_rssi = null;
	
	// pages
	View[] mViews = null;
	RMViewPagerAdapter mPagerAdapter = null;
	
	String name = "";
	
	Dialog dialog = null;
	LinearLayout ll_ca_dialog = null,ll_main_head = null,ll_battery = null;
	/**
	 * Filled when the calibrate dialog opens; the RSSI bar heights and the dialog size scale with
	 * it.
	 */
	DisplayMetrics metrics = null;
	ImageView iv_battery_3 = null,iv_battery_2 = null,iv_battery_1 = null,iv_battery_usb = null;
	/**
	 * Ids of the 30 bar views in the calibrate dialog, one per one-second sample; index i shows
	 * sample i+1.
	 */
	int[] ImageViewIds = new int[]{R.id.iv1,R.id.iv2,R.id.iv3,R.id.iv4,R.id.iv5,R.id.iv6,R.id.iv7,R.id.iv8,R.id.iv9,R.id.iv10,
									R.id.iv11,R.id.iv12,R.id.iv13,R.id.iv14,R.id.iv15,R.id.iv16,R.id.iv17,R.id.iv18,R.id.iv19,R.id.iv20,
									R.id.iv21,R.id.iv22,R.id.iv23,R.id.iv24,R.id.iv25,R.id.iv26,R.id.iv27,R.id.iv28,R.id.iv29,R.id.iv30};
	ImageView[] imageViews = new ImageView[30];

	/****************** Implement Function ******************/
	Handler mHandler 
		= new Handler(){
			// The Handler is created with the activity on the main thread, so every case here may
			// touch views, including messages posted from the HTTP worker threads.
			@Override
			public void handleMessage(Message msg){
				int ack;
				switch(msg.what){
				case MSG_CLEAR_EXIT_FLAG:
					mIsExit = false;
					break;
				case MSG_RESTART_WRITE_BEACON:					
					startUpdateDataToUSBeacon();
					break;
				case MSG_UPDATE_RSSI:	
					// The counter rises before it is used, so the 5th tick shows "0:25" and fills
					// bar index 4.
					rssi_count = rssi_count+1;
					tv_current_rssi.setText(""+BleMgr.current_rssi);
					tv_time_left.setText("0:" + (30-rssi_count));
					imageViews[rssi_count-1].setVisibility(View.VISIBLE);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)imageViews[rssi_count-1].getLayoutParams();	
					// The factors reduce to heightPixels*0.00285*(rssi+100). On a 1920-pixel-high
					// screen, -60 gives 1920*0.00285*40 = 218 pixels, and -100 gives a zero-height
					// bar.
					lp.height = (int) (0.285*metrics.heightPixels/360*(BleMgr.current_rssi+100)*3.6);
					imageViews[rssi_count-1].setLayoutParams(lp);			
					if(BleMgr.current_rssi>rssi_high){
						rssi_high=BleMgr.current_rssi;
						tv_rssi_high.setText(""+rssi_high);
					}
					if(BleMgr.current_rssi<rssi_low){
						rssi_low=BleMgr.current_rssi;
						tv_rssi_low.setText(""+rssi_low);
					}
					
					// After 30 samples the statistics reset for the next run, set-RSSI is enabled,
					// and the calibrated value from BleMgr.realrssi replaces the last sample.
					if(rssi_count==30){
						rssi_count=0;
						rssi_high=-99;
						rssi_low=0;
						mHandler.removeMessages(MSG_UPDATE_RSSI);
						ll_ca_dialog.setBackgroundResource(R.drawable.ca_calibrate_background_complete);
						btn_ca_startover.setBackgroundResource(R.drawable.btn_ca_calibrate_startover);	
						btn_ca_setrssi.setBackgroundResource(R.drawable.btn_ca_calibrate_setrssi);
						btn_ca_setrssi.setEnabled(true);					
						isStartOver = true;
						tv_current_rssi.setText(""+BleMgr.realrssi);
					}else{
						// The next tick is scheduled only while connected and after a new remote
						// RSSI read has started; otherwise sampling stops with no message.
						// Message.obtain(msg) copies the message because the original is recycled
						// after dispatch.
						if(BleMgr.isBLEConnected() && BLeGatt.readRemoteRssi()){
							sendMessageDelayed(Message.obtain(msg), 1000);
						}
					}
					break;
				// Adds the new device to the in-memory list with the id that httpGetAddDevice
				// stored in App.serverID. The list is created on demand.
				case MSG_CREATE_DEVICE_SUCCESS:
					Toast.makeText(UIMain.this, getString(R.string.create_device_success), Toast.LENGTH_SHORT).show();
					if(App.BeaconList==null){
						App.BeaconList=new USBeaconList();
					}
					USBeaconData usb = new USBeaconData();				
					usb.macAddress=BleMgr.getBLEAddress();
					usb.major=App.major;
					usb.minor=App.minor;
					usb.id=Long.valueOf(App.serverID);
					usb.beaconUuid=App.serverbeaconUuid;
					usb.name=ETname.getText().toString();
					App.BeaconList.addUSBeaconNotCompare(usb);
					break;
				// Watchdog fired: the write sequence is abandoned and the queued writes are
				// dropped, so a late ack falls into the read branch.
				case MSG_CANCEL_UPDATE:
					mIsUpdateData = false;
					mCmdList.clear();
					if(mPDUpdate!=null && mPDUpdate.isShowing()){
						mPDUpdate.dismiss();
					}
					Toast.makeText(UIMain.this, getString(R.string.save_data_failed), Toast.LENGTH_SHORT).show();
					break;
				case MSG_CREATE_DEVICE_FAIL:
					Toast.makeText(UIMain.this, getString(R.string.create_device_failed), Toast.LENGTH_SHORT).show();
					break;
				case MSG_SET_BURN_FAIL:
					break;
				// The list entry takes the page values and serverID+3. It replaces the entry at
				// NewServerDevicePosition[List_position-1] only when this MAC is not already in
				// the list.
				case MSG_EDIT_DEVICE_SUCCESS:
					Toast.makeText(UIMain.this, getString(R.string.edit_device_complete), Toast.LENGTH_SHORT).show();
					USBeaconData usbE = new USBeaconData();
					usbE.macAddress=BleMgr.getBLEAddress();
					usbE.major=Integer.valueOf(ETmajor.getText().toString());
					usbE.minor=Integer.valueOf(ETminor.getText().toString());
					usbE.beaconUuid=App.serverbeaconUuid;
					usbE.name=ETname.getText().toString();
					usbE.id=(Long.valueOf(App.serverID))+3;
					if(CheckMacAddress() == false){
						App.BeaconList.setUSBeacon(App.NewServerDevicePosition.get(App.List_position-1), usbE);
					}
					break;	
				case MSG_EDIT_DEVICE_OK:	
					if(!hasMessage){
                    	Toast.makeText(UIMain.this, getString(R.string.edit_device_success), Toast.LENGTH_SHORT).show();
    					hasMessage = true;
					}
					break;	
				case MSG_EDIT_DEVICE_ERROR:
					Toast.makeText(UIMain.this, getString(R.string.edit_device_failed), Toast.LENGTH_SHORT).show();
					break;
				case BLEManager.MSG_BLE_ACK:
					// ack (and optional data) returned by the beacon
					ack = msg.arg1;
					byte[] dataBuf = (byte[])msg.obj;
					if(dataBuf==null) THLLog.d("debug", "Ack("+Util.toHexString((byte)msg.arg1)+")");
					else THLLog.d("debug", "Ack("+Util.toHexString((byte)msg.arg1)+
						"), Data("+Util.toHexString((byte[])msg.obj)+")");
					if(mIsUpdateData){
						// Write mode: each success sends the next queued write, and any other ack
						// aborts the sequence.
						if(ack == -128){
							// 写入成功，继续下一条指令
							if(mCmdList.size()>0){
								CmdData cmdData = mCmdList.remove(0);
								BleMgr.cmdData(cmdData.buffer);
							}else{
								// All writes acked: the page major/minor go to App, the watchdog
								// is cancelled, the server update starts and today's date is shown
								// and saved in the "yyyy.MM.dd" pattern.
								mIsUpdateData = false;
								Toast.makeText(UIMain.this, getString(R.string.save_data_success), Toast.LENGTH_SHORT).show();
								App.major = Integer.valueOf(ETmajor.getText().toString());
								App.minor = Integer.valueOf(ETminor.getText().toString());
								mHandler.removeMessages(MSG_CANCEL_UPDATE);
								if(mPDUpdate!=null && mPDUpdate.isShowing()){
									mPDUpdate.dismiss();
								}
								startUpdateDataToServer();
								SimpleDateFormat formatter = new SimpleDateFormat ("yyyy.MM.dd");
								Date curDate =  new Date(System.currentTimeMillis());//获取当前时间 
								TV_last_update.setText(formatter.format(curDate));
								Config.lastupdate=formatter.format(curDate);
								Config.saveSettings();
							}
						}else{
							// Any non-success ack drops the remaining writes; dlgWriteFailed lets
							// the user restart from the login command.
							mIsUpdateData = false;
							mCmdList.clear();
							dlgWriteFailed();
						}
					}else{
						// Read mode: the next queued read goes out before this ack is parsed, so
						// one ack at a time drives the whole read chain.
						if(mAckList.size()>0){
							CmdData ackData = mAckList.remove(0);
							BleMgr.cmdData(ackData.buffer);
						}
						int hasError = 0;
						switch (ack) {
						// -128 and -127 need no action. -126 queues command 4 with the account
						// bytes for the chain to send. -123 shows a toast and sends command 4 at
						// once.
						case -128:
						case -127:
							break;
						case -126:
							mAckList.add(new CmdData((byte) 4,ACC_UUID));
							break;
						case -123:
							Toast.makeText(UIMain.this,"Account Free",Toast.LENGTH_SHORT).show();
							BleMgr.cmdData(USBeaconCommand.genCmdData((byte) 4,ACC_UUID));
							break;
						case 0x10:
							//iBeacon UUID
							if(!mBeaconData.beaconUuid.equals("00000000-0000-0000-0000-000000000000")){
								// Shows the UUID known from the server (App.serverbeaconUuid), not
								// bytes from this ack.
								TVbeacon_uuid.setText(App.serverbeaconUuid.toUpperCase());
							}
							break;
						case 0x11:
							if(!hasLength(dataBuf, 2)){
								hasError = 1;
								break;
							}
							// Big-endian unsigned 16-bit value: bytes 0x01,0x2C give 256+44 = 300.
							// The masks stop a byte such as 0xFF from sign-extending to -1.
							int ma = ((dataBuf[0] << 8) & 0x0000ff00) | (dataBuf[1] & 0x000000ff);
							App.major = ma;
							Log.d("major", "ma:"+ma);
							break;
						case 0x12:
							if(!hasLength(dataBuf, 2)){
								hasError = 1;
								break;
							}
							int mi = ((dataBuf[0] << 8) & 0x0000ff00) | (dataBuf[1] & 0x000000ff);
							App.minor = mi;
							App.isBLEin=false;
							break;
						case 0x13:
							if(!hasLength(dataBuf, 1)){
								hasError = 1;
								break;
							}
							// RSSI stays signed with no mask, so byte 0xC5 reads as -59.
							int rssi = dataBuf[0]; 
							tv_rssi.setText(String.valueOf(rssi));
							App.rssi=rssi;
							break;
						case 0x14:
							if(!hasLength(dataBuf, 1)){
								hasError = 1;
								break;
							}
							// Unsigned rate; setting the text also fires the watcher that
							// recomputes battery life.
							Advertise_per_sec = (dataBuf[0] & 0x000000ff);
							ETpersecond.setText(""+Advertise_per_sec);
							break;
						case 0x15:
							if(!hasLength(dataBuf, 1)){
								hasError = 1;
								break;
							}
							int enter_time = (dataBuf[0] & 0x000000ff);
							ETentersecond.setText(String.valueOf(enter_time));
							break;
						case 0x05:
							if(!hasLength(dataBuf, 6)){
								hasError = 1;
								break;
							}
							String val = "";
							for(int k=0;k<6;k++){
				                if(k==5){                     
				                    if(dataBuf[k]<0){
				                        val += Integer.toHexString(dataBuf[k]+256);
				                    }else{
				                        val += Integer.toHexString(dataBuf[k]);
				                    }
				                }else{
				                    if(dataBuf[k]<0){
				                        val += Integer.toHexString(dataBuf[k]+256)+":";
				                    }else{
				                        val += Integer.toHexString(dataBuf[k])+":";
				                    }
				                }
				            }
							break;
						case 0x16:
							if(!hasLength(dataBuf, 1)){
								hasError = 1;
								break;
							}
							// The unsigned level doubles as the spinner position; the spinner
							// listener then sets txpower again and recomputes life.
							txpower=(dataBuf[0] & 0x000000ff);
							txpower_spin.setSelection(txpower);
							break;
						case 0x06:
							if(!hasLength(dataBuf, 2)){
								hasError = 1;
								break;
							}
							// Bytes 0 and 1 form the "major.minor" firmware string read by initUI.
							// The same buffer carries the power-source and battery bytes for
							// BatteryDetect.
							int fw_m = (dataBuf[0] & 0x000000ff);
							int fw_s = (dataBuf[1] & 0x000000ff);
							App.FW = fw_m+"."+fw_s;
							BatteryDetect(dataBuf);		
							CalculateLifeTime();
							Log.d("txpower", "FV:"+fw_m+"."+fw_s);
							break;
						// Any ack code not listed, or a reply shorter than its case needs, counts
						// as a read failure.
						default: 
							hasError = 1;
							break;
						}
						if(hasError == 1){
							// A failure drops the rest of the read chain and disables calibration
							// until the screen reads again.
							mAckList.clear();
							Toast.makeText(UIMain.this,
									getString(R.string.read_data_failed)+"(0x"+Util.toHexString(ack)+")", Toast.LENGTH_SHORT).show();
							ReadFailDialog();
							btn_ca_calibrate.setEnabled(false);
						}
					}
					break;	
				default:
					super.handleMessage(msg);
					break;
				}
			}
		};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The App references must be set before StringToHex and initUI, which read
		// App.accountUuid, App.queryUuid, App.FW and Config.lastupdate.
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.beacon_info_config);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		App = THLApp.getApp();
		BleMgr = THLApp.BleMgr;
		mBServer = THLApp.BeaconServer;
		MainActivity = this;
		Config = THLApp.Config;
	
		if(!App.accountUuid.equals("")){
			StringToHex(App.accountUuid);
		}
		
		initUI();
	}
	
	 /**
	  * Inflates the three pages into the custom pager, binds every view and listener, and applies
	  * the firmware-based limits. It runs once from onCreate; onResume later fills the fields with
	  * live values.
	  */
	 void initUI(){
		// Inflation order must match PAGE_INFO, PAGE_PM and PAGE_CA, since navigation uses those
		// indices.
		mViews = new LinearLayout[3];
		LayoutInflater mInflater = LayoutInflater.from(this);
		mViews[0]= mInflater.inflate(R.layout.beacon_info, null);
		mViews[1]= mInflater.inflate(R.layout.beacon_pm, null);
		mViews[2]= mInflater.inflate(R.layout.beacon_ca, null);
		
		mPagerAdapter = new RMViewPagerAdapter();
		mPagerAdapter.addAllViews(mViews);
		mPager = (RMViewPager) findViewById(R.id.cl_pager);
        mPager.setAdapter(mPagerAdapter);	
        mPager.setEnabled(false);
        /**************************************/
        //Beacon Info page
        TVmac = (TextView)mViews[0].findViewById(R.id.mac);
        TV_last_update = (TextView)mViews[0].findViewById(R.id.tv_last_update);
        TVbeacon_uuid = (TextView)mViews[0].findViewById(R.id.beaconuuid);
        iv_battery_3 = (ImageView)mViews[0].findViewById(R.id.iv_battery_3);
        iv_battery_2 = (ImageView)mViews[0].findViewById(R.id.iv_battery_2);
        iv_battery_1 = (ImageView)mViews[0].findViewById(R.id.iv_battery_1);
        iv_battery_usb = (ImageView)mViews[0].findViewById(R.id.iv_battery_usb);
		ETname = (EditText) mViews[0].findViewById(R.id.name);
		ETmajor = (EditText) mViews[0].findViewById(R.id.major);
		ETminor = (EditText) mViews[0].findViewById(R.id.minor);
		ETnote = (EditText) mViews[0].findViewById(R.id.et_note);
		ll_battery = (LinearLayout)mViews[0].findViewById(R.id.ll_battery);
		btn_pm = (Button) mViews[0].findViewById(R.id.btn_info_pm);
        btn_pm.setOnClickListener(this);
        btn_ca = (Button) mViews[0].findViewById(R.id.btn_info_ca);
        btn_ca.setOnClickListener(this);
        
        TV_last_update.setText(Config.lastupdate);
        
        
        /**************************************/
        //Page manager page
        tv_day_left = (TextView)mViews[1].findViewById(R.id.tv_day_left);
        ETentersecond = (EditText) mViews[1].findViewById(R.id.et_USbeaconsecond);
        btn_pm_info = (Button)mViews[1].findViewById(R.id.btn_pm_info);
        btn_pm_info.setOnClickListener(this);
        btn_pm_ca = (Button)mViews[1].findViewById(R.id.btn_pm_ca);
        btn_pm_ca.setOnClickListener(this);
        ETpersecond = (EditText) mViews[1].findViewById(R.id.et_persecond);
        ETpersecond.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Empty text is skipped so that clearing the field does not fail to parse; any
				// other change recomputes the estimate.
				if(!s.toString().trim().equals("")){
					time_persecond = Integer.valueOf(s.toString());
					CalculateLifeTime();
				}				
			}
		});
        et_mah = (EditText)mViews[1].findViewById(R.id.et_mah);
        et_mah.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(!s.toString().trim().equals("")){
					mAh = Integer.valueOf(s.toString());
					CalculateLifeTime();
				}
			}
		});
        // Picks up any default capacity from the layout; the watcher only runs on later edits.
        if(!et_mah.getText().toString().trim().equals("")){
			mAh=Integer.valueOf(et_mah.getText().toString());
        }
        txpower_spin = (Spinner) mViews[1].findViewById(R.id.txpower_spinner);
        ArrayAdapter<CharSequence> arrayadapter = ArrayAdapter.createFromResource(this,
        		R.array.txpower,R.layout.text);
        arrayadapter.setDropDownViewResource(R.layout.text_big);
        txpower_spin.setAdapter(arrayadapter);
        txpower_spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        	@Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id){
        		// The spinner position is the power level 0-3 that CalculateLifeTime branches on.
        		txpower=position;					
        		CalculateLifeTime();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView){
            }
        });
        
        /********************************************/
        //Calibrate page
        tv_rssi = (TextView)mViews[2].findViewById(R.id.tv_rssi);
        tv_rssi_before = (TextView)mViews[2].findViewById(R.id.tv_rssi_before);
        tv_rssi_after = (TextView)mViews[2].findViewById(R.id.tv_rssi_after);
        ll_calibrate_before = (LinearLayout)mViews[2].findViewById(R.id.ll_calibrate_before);
        ll_calibrate_after = (LinearLayout)mViews[2].findViewById(R.id.ll_calibrate_after);
        ll_calibrate_rssi = (LinearLayout)mViews[2].findViewById(R.id.ll_calibrate_rssi);        
        btn_ca_info = (Button)mViews[2].findViewById(R.id.btn_ca_info);
        btn_ca_info.setOnClickListener(this);
        btn_ca_pm = (Button)mViews[2].findViewById(R.id.btn_ca_pm);
        btn_ca_pm.setOnClickListener(this);
        btn_ca_calibrate = (Button)mViews[2].findViewById(R.id.btn_ca_calibrate);
        btn_ca_calibrate.setOnClickListener(this);
        
        ll_main_head = (LinearLayout)findViewById(R.id.ll_main_head);      
 
		btnback=(Button)findViewById(R.id.back);
		btnback.setOnClickListener(this);
		btnback.setBackgroundResource(R.drawable.bg_btn_info_config_back);
        Button btn =(Button)findViewById(R.id.reset);
        btn.setOnClickListener(this);
        btn_save=(Button)findViewById(R.id.update);
        btn_save.setOnClickListener(this);
        // Saving stays disabled for the two listed query UUIDs and is enabled for any other
        // non-empty one.
        if(!App.queryUuid.equals("")){
        	if(App.queryUuid.equals("BB746F72-282F-4378-9416-89178C1019FC") || App.queryUuid.equals("9CDAD138-BB5C-4EE0-A12A-6C3F3A7A97C7")){
            	btn_save.setEnabled(false);
            }else{
            	btn_save.setEnabled(true);
            }
        }
        
        ETname.setText(null);		
		// An empty App.FW means no firmware version is known, so power selection is fixed at
		// position 3.
		if(App.FW.equals("")){
			txpower_spin.setSelection(3);
	        txpower_spin.setEnabled(false);
		}
		else{
			// major and minor are separate numbers: 1.10 comes after 1.3
			String[] fw = App.FW.split("\\.");
			// Firmware above 1.3 (for example "1.4" or "2.0") locks the boot-delay field.
			if(Integer.parseInt(fw[0])>1 || (Integer.parseInt(fw[0])==1 && Integer.parseInt(fw[1])>3)){
				ETentersecond.setEnabled(false);
				ETentersecond.setTextColor(Color.parseColor("#000000"));
			}
		}		
				
		// Created once so that the write path and the watchdog can show and dismiss the same
		// dialog.
		mPDUpdate = new ProgressDialog(this);
		mPDUpdate.setMessage(getString(R.string.updating));
		mPDUpdate.setCancelable(false);
	}
	

	@Override
	public void onResume(){
		super.onResume();
		count = 0;
		// The GATT handle is taken again on every resume so that calibration uses the current
		// connection.
		BLeGatt = BleMgr.mBLEGatt;
		mAckList.clear();
		Firmware_Ver = "";
		// From here on, beacon acks are delivered to mHandler.
		BleMgr.setHandler(mHandler);
		TVmac.setText(BleMgr.getBLEAddress());
	
		if(App.accountUuid!=null && !App.accountUuid.equals("")) StringToHex(App.accountUuid);
		 
		if(BleMgr.isBLEConnected() == true){
			// read rssi, tx power, uuid, advertising interval, bootup delay, firmware, then login
			mAckList.add(new CmdData((byte) 19));
			mAckList.add(new CmdData((byte) 22));
			mAckList.add(new CmdData((byte) 16));
			mAckList.add(new CmdData((byte) 20));
			mAckList.add(new CmdData((byte) 21));
			mAckList.add(new CmdData((byte) 6));
			mAckList.add(new CmdData((byte) 3,ACC_UUID));
			// Only the first read goes out directly; each later read leaves only when an ack
			// arrives.
			BleMgr.cmdData(USBeaconCommand.genCmd((byte) 19));
			if(App.servername.equals("")){
				ETname.setText("Name");
			}else{
				ETname.setText(App.servername);
			}
			// "-1" for both values marks a device not yet on the server; startUpdateDataToServer
			// uses the same check to choose add or edit.
			if(App.servermajor.equals("-1") && App.serverminor.equals("-1")){
				ETmajor.setText("0");
				ETminor.setText("0");
			}else{
				ETmajor.setText(App.servermajor);
				ETminor.setText(App.serverminor);
			}
			TVbeacon_uuid.setText(App.serverbeaconUuid);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// Leaving the screen drops pending writes and returns ack handling to read mode.
		mCmdList.clear();
		mIsUpdateData = false;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.uimain, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		int id = item.getItemId();
		
		switch(id){
		case R.id.menu_ble_list:
			// Opens the scanner list only when BLE is available and clears App.FW so the next
			// beacon starts without a firmware version.
			if ( THLApp.Config.isBleAvailable ){
				Intent intent = new Intent(UIMain.this, UIBLEList.class);
				startActivity(intent);
				finish();
				App.FW = "";
			}
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed(){
		// The first back press only arms a 5-second window; a second press inside it goes back.
		if ( ! mIsExit ){
			mIsExit = true;
			mHandler.sendEmptyMessageDelayed(MSG_CLEAR_EXIT_FLAG, 5000);
		}else{
			super.onBackPressed();
		}		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back leaves for UIBLEList when the MAC is already in App.BeaconList, otherwise for
		// DeviceList, and clears App.FW either way.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(CheckMacAddress() == true){
				Intent intent = new Intent(this, UIBLEList.class);
				startActivity(intent);
				finish();
			}else{
				Intent intent = new Intent(this, DeviceList.class);
				startActivity(intent);
				finish();
			}
			App.FW = "";
		}
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
			Intent data){
		// Bluetooth turned on: with no saved address auto-connect is turned off, and without
		// auto-connect the user goes to the scanner list. A cancelled prompt returns to login.
		if ( CODE_REQUEST_ENABLE_BLE == requestCode ){
			if ( RESULT_OK == resultCode ){
				if ( mBLEAdapter.isEnabled() ){
					if(THLApp.Config.ConfigBleAddr == null || THLApp.Config.ConfigBleAddr.isEmpty()){
					THLApp.Config.AutoConnect = false;	
					}
					if(THLApp.Config.AutoConnect){
						THLApp.Config.AutoConnect = false;
						
					}else{
						Intent intent = new Intent(this, UIBLEList.class);
						startActivity(intent);
						finish();
					}
				}
			}else if(resultCode == RESULT_CANCELED ){
				Intent intent = new Intent(this, UILogin.class);
				startActivity(intent);
				finish();
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	/****************** Click Event Handler ******************/
	@Override
	public void onClick(View v) {
		// Handles page navigation, calibration, reset and save, plus the buttons inside the
		// calibrate dialog created in the btn_ca_calibrate case.
		int id =v.getId();
		switch(id){
		
			// Page buttons move the pager and swap the save-button and header images to match the
			// page shown.
			case R.id.btn_info_pm://pm ok button
				mPager.setCurrentItem(PAGE_PM);	
				btn_save.setBackgroundResource(R.drawable.btn_pm_save);	
				ll_main_head.setBackgroundResource(R.drawable.beacon_config_head);
				break;
			case R.id.btn_info_ca://ca ok button
				mPager.setCurrentItem(PAGE_CA);
				btn_save.setBackgroundResource(R.drawable.btn_ca_save);	
				ll_main_head.setBackgroundResource(R.drawable.calibrate_head);
				break;
			case R.id.btn_pm_info://info ok button
				mPager.setCurrentItem(PAGE_INFO);	
				btn_save.setBackgroundResource(R.drawable.btn_info_save);	
				ll_main_head.setBackgroundResource(R.drawable.beacon_config_head);
				break;
			case R.id.btn_pm_ca://ca ok button
				mPager.setCurrentItem(PAGE_CA);
				btn_save.setBackgroundResource(R.drawable.btn_ca_save);	
				ll_main_head.setBackgroundResource(R.drawable.calibrate_head);
				break;
				
			case R.id.btn_ca_info://info ok button
				mPager.setCurrentItem(PAGE_INFO);
				btn_save.setBackgroundResource(R.drawable.btn_info_save);			
				ll_main_head.setBackgroundResource(R.drawable.beacon_config_head);
				break;
			case R.id.btn_ca_pm://pm ok button
				mPager.setCurrentItem(PAGE_PM);
				btn_save.setBackgroundResource(R.drawable.btn_pm_save);		
				ll_main_head.setBackgroundResource(R.drawable.beacon_config_head);
				break;
				
			// A new dialog is built on each open. Its 30 bars are looked up and hidden, and its
			// window is sized to 90% of the screen and made slightly transparent.
			case R.id.btn_ca_calibrate://calibrate button
				dialog = new Dialog(this, R.style.MyDialog);  
		        dialog.setContentView(R.layout.dialog_calibrate);  
		        metrics = new DisplayMetrics();
		        getWindowManager().getDefaultDisplay().getMetrics(metrics);
		        tv_current_rssi = (TextView)dialog.findViewById(R.id.tv_current_rssi);
		        tv_time_left = (TextView)dialog.findViewById(R.id.tv_time_left);
		        tv_rssi_low = (TextView)dialog.findViewById(R.id.tv_rssi_low);
		        tv_rssi_high = (TextView)dialog.findViewById(R.id.tv_rssi_high);
		        
		        
		        btn_ca_close = (Button)dialog.findViewById(R.id.btn_ca_close);
		        btn_ca_close.setOnClickListener(this);
		        btn_ca_startover = (Button)dialog.findViewById(R.id.btn_ca_startover);
		        btn_ca_startover.setOnClickListener(this);
		        btn_ca_setrssi = (Button)dialog.findViewById(R.id.btn_ca_setrssi);
		        btn_ca_setrssi.setOnClickListener(this);
		        btn_ca_setrssi.setEnabled(false);
		        btn_ca_setrssi.setBackgroundResource(R.drawable.ca_calibrate_setrssi_disable);
		        
		        ll_ca_dialog = (LinearLayout)dialog.findViewById(R.id.ll_ca_dialog);
		        
		        for(int i=0;i<30;i++){
		        	imageViews[i] = (ImageView)dialog.findViewById(ImageViewIds[i]);
		        	imageViews[i].setVisibility(View.INVISIBLE);
		        }
		        
		        
		        Window dialogWindow = dialog.getWindow();
		        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		        lp.width = (int) (0.9*metrics.widthPixels);
		        lp.height = (int) (0.9*metrics.heightPixels);
		        lp.alpha = 0.90f; 
		        dialog.show();
				break;
			case R.id.back://Back button
				
				if(CheckMacAddress() == true){
					Intent intent = new Intent(this, UIBLEList.class);
					startActivity(intent);
					finish();
				}else{
					Intent intent = new Intent(this, DeviceList.class);
					startActivity(intent);
					finish();
				}
				App.FW = "";
				break;
			case R.id.reset://Reset button
				// Sends command 1 and pauses 100 ms before leaving, so the command goes out before
				// the disconnect that follows.
				if(BleMgr.isBLEConnected() == true){
					BleMgr.cmdData(USBeaconCommand.genCmd((byte) 1));
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					Intent intent = new Intent(this, UIBLEList.class);
					startActivity(intent);
					finish();
					if(BleMgr.isBLEConnected() == true)
						BleMgr.disconnectBLE();
				}
				break;
			case R.id.update://Save button
				SaveDialog();
				// Resets the one-toast flag for the edit responses of this save.
				hasMessage = false;
				break;
			case R.id.btn_ca_close:
				dialog.dismiss();
				// Stops the RSSI ticks so that none run after the dialog closes.
				mHandler.removeMessages(MSG_UPDATE_RSSI);
				break;
			case R.id.btn_ca_setrssi:
				// The first set-RSSI shows the old value from the read chain beside the new one.
				// Later presses move the previous "after" value into "before".
				if(isFirstTimeCalibrate){
					tv_rssi_before.setText(tv_rssi.getText());
					tv_rssi_after.setText("" + BleMgr.realrssi);
					ll_calibrate_before.setVisibility(View.GONE);
					ll_calibrate_after.setVisibility(View.VISIBLE);
					ll_calibrate_rssi.setBackgroundResource(R.drawable.calibrate_rssi_background_after);
					isFirstTimeCalibrate = false;
				}else{
					tv_rssi_before.setText(tv_rssi_after.getText());
					tv_rssi_after.setText("" + BleMgr.realrssi);
				}
				mrealrssi = (short) BleMgr.realrssi;
				// write the calibrated RSSI to the beacon
				BleMgr.cmdData(USBeaconCommand.genCmdData((byte) 35,(byte)mrealrssi));
				Toast.makeText(this, getString(R.string.set_up_success),Toast.LENGTH_SHORT).show(); 
				dialog.dismiss();
				break;
			case R.id.btn_ca_startover:
				// Start: hide the bars, disable set-RSSI and begin ticking if a remote RSSI read
				// could start. Stop: cancel ticks and reset the counters and statistics.
				if(isStartOver==true){
					
					for(int i=0;i<30;i++){
			        	imageViews[i].setVisibility(View.INVISIBLE);
			        }						
			        
					ll_ca_dialog.setBackgroundResource(R.drawable.ca_calibrate_background);
					btn_ca_setrssi.setBackgroundResource(R.drawable.ca_calibrate_setrssi_disable);
					btn_ca_setrssi.setEnabled(false);
					btn_ca_startover.setBackgroundResource(R.drawable.btn_ca_calibrate_stop);						
					
					if(BleMgr.isBLEConnected() == true){
						if(BLeGatt.readRemoteRssi()==true)
  						mHandler.obtainMessage(MSG_UPDATE_RSSI).sendToTarget();	
					}
					
					isStartOver = false;
				}else
				{
					isStartOver = true;
					mHandler.removeMessages(MSG_UPDATE_RSSI);
					for(int i=0;i<30;i++){
			        	imageViews[i].setVisibility(View.INVISIBLE);
			        }
					rssi_high=-99;
					rssi_low=0;
					rssi_count=0;
					ll_ca_dialog.setBackgroundResource(R.drawable.ca_calibrate_background);
					btn_ca_setrssi.setBackgroundResource(R.drawable.ca_calibrate_setrssi_disable);
					btn_ca_startover.setBackgroundResource(R.drawable.btn_ca_calibrate_startover);					
					btn_ca_setrssi.setEnabled(false);
				}
				break;
		}
	}
	
	
	
	/**
	 * Converts a dashed UUID string into ACC_UUID. It takes 16 pairs of hex digits and skips one
	 * character after pairs 3, 5, 7 and 9, where the dashes sit. For
	 * "00112233-4455-6677-8899-AABBCCDDEEFF" the bytes are 0x00 to 0xFF. A string shorter than 36
	 * characters throws StringIndexOutOfBoundsException, and a non-hex pair throws
	 * NumberFormatException.
	 */
	void StringToHex(String strUuid){
		int[] uuid_len = new int[]{2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2};
		// account uuid
		int i, st, end;		
		st=0;
		for(i=0;i<uuid_len.length;i++){
			end=st+uuid_len[i];
			REAL_ACC_UUID[i]=strUuid.substring(st,end);
			if(i==3||i==5||i==7||i==9){		
				st=end+1;
			}else{
				st=end;
			}
			ACC_UUID[i]=(byte) (Integer.parseInt(REAL_ACC_UUID[i],16)&0xFF);
		}
	}
	

	/**
	 * Starts a write. It clamps the page values, builds the payloads, queues the writes in
	 * mCmdList and sends the login command; the ack handler then sends one queued write per
	 * success ack.
	 */
	public void startUpdateDataToUSBeacon(){
		// correct all values
		correctValues();
		// set data to beacon
		if(BleMgr.isBLEConnected() == true ){
			int i, st, end;
			//uuid
			int[] uuid_len = new int[]{2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2};
			st=0;
			for (i = 0; i < uuid_len.length; i++) {
				end=st+uuid_len[i];
				REAL_BEACON_UUID[i]=App.serverbeaconUuid.substring(st,end);
				if(i==3||i==5||i==7||i==9){		
					st=end+1;
				}else{
					st=end;
				}
				
				mUuidArr[i] = (byte) (Integer.parseInt(REAL_BEACON_UUID[i],16)&0xFF);
				
			}
			
			int major = Integer.valueOf(ETmajor.getText().toString());
			int minor = Integer.valueOf(ETminor.getText().toString());
			
			Advertise_per_sec = Integer.valueOf(ETpersecond.getText().toString());
			time_before_enter_beacon = Integer.valueOf(ETentersecond.getText().toString());
		

			// Big-endian split: major 300 becomes 0x01, 0x2C.
			mVerMajor[0] = (byte) ((major>>>8) & 0x000000ff);
			mVerMajor[1] = (byte) ((major) & 0x000000ff);
			mVerMinor[0] = (byte) ((minor>>>8) & 0x000000ff);
			mVerMinor[1] = (byte) ((minor) & 0x000000ff);
			mTimesPerSecond = (short) Advertise_per_sec;
			mSecondBeforeBeacon = (short)time_before_enter_beacon;
			mtxpower = (short) txpower;	
			mIsUpdateData = true;
			// Shows progress and arms the 10-second watchdog; if the final ack does not cancel it,
			// MSG_CANCEL_UPDATE abandons the write.
			if(mPDUpdate!=null && !mPDUpdate.isShowing()){
				mPDUpdate.show();
			}
			mHandler.sendEmptyMessageDelayed(MSG_CANCEL_UPDATE, 10000);
				// queued writes are sent one by one as the beacon acks; login goes first
				if(!App.FW.equals("")){
					mCmdList.add(new CmdData((byte) 38,(byte)mtxpower));
				}
				mCmdList.add(new CmdData((byte) 32,mUuidArr));
				mCmdList.add(new CmdData((byte) 33,mVerMajor));
				mCmdList.add(new CmdData((byte) 34,mVerMinor));
				mCmdList.add(new CmdData((byte) 36,(byte) mTimesPerSecond));
				mCmdList.add(new CmdData((byte) 37,(byte) mSecondBeforeBeacon));
				// Only the login command is sent directly; its success ack pops the first queued
				// write.
				BleMgr.cmdData(USBeaconCommand.genCmdData((byte) 4,ACC_UUID));
		}else{
			Toast.makeText(UIMain.this, getString(R.string.reconnect), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Chooses the server call. A device with no server major/minor is added; a known one is
	 * edited, but only when it has a server id.
	 */
	public void startUpdateDataToServer(){
		
		if(App.servermajor.equals("-1")&&App.serverminor.equals("-1")){							
			AddNewDevice();
		}else{			
			if(!App.serverID.equals("-1")){
				EditDevice();
			}
		}
		
		// Resetting count lets the first burn success of this save post its message.
		count=0;
	}
	
	/**
	 * URL-encodes the name on the calling thread into the name field. The worker thread then
	 * builds the add request from it and the current major/minor text.
	 */
	void AddNewDevice(){
		try {
			name = URLEncoder.encode(ETname.getText().toString(), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();			
		}
		
		new Thread (new Runnable(){
			@Override
			public void run(){					
				URL urlAdd = null;	
				try {
					urlAdd = new URL(addDeviceUrl+
							"dvc_name="+name+
							"&dvc_version_major="+ETmajor.getText().toString()+
							"&dvc_version_minor="+ETminor.getText().toString()+
							"&mbr_id="+App.mbr_id);		
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}	
				httpGetAddDevice(urlAdd);
			}
		}).start();
	}
	
	/**
	 * Sends the same update to four consecutive device ids, starting from App.serverID, on one
	 * worker thread.
	 */
	void EditDevice(){
		// 将name用UTF-8编码并传递
		try {
			name = URLEncoder.encode(ETname.getText().toString(), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();	
		}	
		
		new Thread (new Runnable(){
			@Override
			public void run(){
				URL urlEdit0 = null;
				URL urlEdit1 = null;
				URL urlEdit2 = null;
				URL urlEdit3 = null;
				String serverid = App.serverID;
				try {					
					urlEdit0 = new URL(EditDeviceUrl+
							"dvc_name="+name+
							"&dvc_version_major="+ETmajor.getText().toString()+
							"&dvc_version_minor="+ETminor.getText().toString()+
							"&mbr_id="+App.mbr_id+
							"&dvc_gid="+serverid);
					// The id rises by one for each URL, so serverID 100 gives gids 100, 101, 102
					// and 103.
					serverid=String.valueOf(Integer.valueOf(serverid)+1);
					urlEdit1 = new URL(EditDeviceUrl+
							"dvc_name="+name+
							"&dvc_version_major="+ETmajor.getText().toString()+
							"&dvc_version_minor="+ETminor.getText().toString()+
							"&mbr_id="+App.mbr_id+
							"&dvc_gid="+serverid);
					serverid=String.valueOf(Integer.valueOf(serverid)+1);
					urlEdit2 = new URL(EditDeviceUrl+
							"dvc_name="+name+
							"&dvc_version_major="+ETmajor.getText().toString()+
							"&dvc_version_minor="+ETminor.getText().toString()+
							"&mbr_id="+App.mbr_id+
							"&dvc_gid="+serverid);
					serverid=String.valueOf(Integer.valueOf(serverid)+1);
					urlEdit3 = new URL(EditDeviceUrl+
							"dvc_name="+name+
							"&dvc_version_major="+ETmajor.getText().toString()+
							"&dvc_version_minor="+ETminor.getText().toString()+
							"&mbr_id="+App.mbr_id+
							"&dvc_gid="+serverid);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					
				}
				
				/************************************************/

				httpGetEditDevice(urlEdit0,String.valueOf(Integer.valueOf(serverid)));
				httpGetEditDevice(urlEdit1,String.valueOf(Integer.valueOf(serverid)-1));
				httpGetEditDevice(urlEdit2,String.valueOf(Integer.valueOf(serverid)-2));
				httpGetEditDevice(urlEdit3,String.valueOf(Integer.valueOf(serverid)-3));
			}
		}).start();
		
	}
	
	/**
	 * Synchronized so that the shared parser handles one response at a time. On "ok" with a gid,
	 * gid+3 is burned and stored, so gid 100 becomes id 103. On an "error" result or any
	 * exception, a failure message goes to the handler.
	 */
	synchronized void httpGetAddDevice(URL url){
		try{
			HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
			httpConn.setDoOutput(true);
			httpConn.setReadTimeout(10000);
			httpConn.setConnectTimeout(15000);
			// Start the query
			xmlca.parse(httpConn.getInputStream());				
			
			if(xmlca.Xresult.equals("ok")){
			if(xmlca.Xgid != null && !xmlca.Xgid.equals("")){
					SetBurnAdd(String.valueOf(Integer.valueOf(xmlca.Xgid)+3));
					App.serverID=(String.valueOf(Integer.valueOf(xmlca.Xgid)+3));
				}
			// Clears the result so the next parse does not see a stale "ok".
			xmlca.Xresult="";
			}
			else if(xmlca.Xresult.equals("error")){
				mHandler.obtainMessage(MSG_CREATE_DEVICE_FAIL).sendToTarget();
				xmlca.Xresult="";
			}

		}catch(Exception e){
			mHandler.obtainMessage(MSG_CREATE_DEVICE_FAIL).sendToTarget();
		}
	}
	
	/**
	 * Posts ok or error for one edited id and starts the burn call on success. Any exception, a
	 * failed connection included, counts as an error.
	 */
	synchronized void httpGetEditDevice(URL url,String id){
		try{
			HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
			httpConn.setDoOutput(true);
			httpConn.setReadTimeout(10000);
			httpConn.setConnectTimeout(15000);
			// Start the query
			
			xmlca.parse(httpConn.getInputStream());
			
			if(xmlca.Xresult.equals("ok")){
				mHandler.obtainMessage(MSG_EDIT_DEVICE_OK).sendToTarget();
				SetBurnEdit(id);
			}
			else if(xmlca.Xresult.equals("error")){
				mHandler.obtainMessage(MSG_EDIT_DEVICE_ERROR).sendToTarget();
			}
		}catch(Exception e){
			mHandler.obtainMessage(MSG_EDIT_DEVICE_ERROR).sendToTarget();
		}
	}
	
	/**
	 * Stores the id in App.tempserverID, and the worker reads it from there when it runs, not from
	 * the argument.
	 */
	void SetBurnAdd(String ID){
		App.tempserverID=ID;
		
		new Thread (new Runnable(){
			@Override
			public void run(){	
				URL urlBurn = null;
				try{
					urlBurn =  new URL(SetBurnUrl+
							"&id="+App.tempserverID+
							"&mac="+App.MacAddress+
							"&status="+"burn");
				}catch (MalformedURLException e){
					e.printStackTrace();
				}
				httpGetBurnDevice(urlBurn,"add");
				}
		}).start();
		
	}
	
	/**
	 * Unlike SetBurnAdd, the worker captures the ID argument directly.
	 */
	void SetBurnEdit(String ID){
		App.tempserverID=ID;
		
		new Thread (new Runnable(){
			@Override
			public void run(){	
				URL urlBurn = null;
				try{
					urlBurn =  new URL(SetBurnUrl+
							"&id="+ID+
							"&mac="+App.MacAddress+
							"&status="+"burn");
				}catch (MalformedURLException e){
					e.printStackTrace();
				}
				httpGetBurnDevice(urlBurn,"edit");
				}
		}).start();
		
	}
	
	/**
	 * Reports only the first "success" per save through count. A status of exactly "Fail" posts
	 * the failure code, and exceptions are ignored.
	 */
	synchronized void httpGetBurnDevice(URL url,String type){
		try{
			HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
			httpConn.setDoOutput(true);
			httpConn.setReadTimeout(10000);
			httpConn.setConnectTimeout(15000);
			// Start the query
			xmlca.parse(httpConn.getInputStream());		

			if(xmlca.Xstatus.equals("success")){
				if(count==0){
					if(type.equals("add")){
					mHandler.obtainMessage(MSG_CREATE_DEVICE_SUCCESS).sendToTarget();
					}else{
						mHandler.obtainMessage(MSG_EDIT_DEVICE_SUCCESS).sendToTarget();
					}
					count++;
				}
				xmlca.Xstatus="";
			}
			else if(xmlca.Xstatus.equals("Fail")){
				mHandler.obtainMessage(MSG_SET_BURN_FAIL).sendToTarget();
				xmlca.Xstatus="";
			}
		
		}catch(Exception e){
		}
	}
	
	/************************************************************/
	
	void correctValues(){
		// Clamps the page fields into their ranges and rewrites any field that changed: major and
		// minor to 0-65535, rate to 1-50, boot delay to 5-240. One toast reports that something
		// changed.
		boolean isModified=false;
		//major
		// an empty field counts as below its range, so it is set to the lowest value
		int major = ETmajor.getText().toString().isEmpty() ? -1 : Integer.parseInt(ETmajor.getText().toString());
		if(major < 0){
        	ETmajor.setText("0");
        	isModified=true;
        	App.major = 0;
        }else if(65535 < major){
        	ETmajor.setText("65535");
        	isModified=true;
        	App.major = 65535;
        }
		//minor
		int minor = ETminor.getText().toString().isEmpty() ? -1 : Integer.parseInt(ETminor.getText().toString());
        if(minor < 0){
        	ETminor.setText("0");
        	isModified=true;
        	App.minor = 0;
        }else if(65535 < minor){
        	ETminor.setText("65535");
        	isModified=true;
        	App.minor = 65535;
        }
        //persec
        int avtCount = ETpersecond.getText().toString().isEmpty() ? 0 : Integer.valueOf(ETpersecond.getText().toString());
        if(avtCount < 1 ){
        	ETpersecond.setText("1");
        	isModified = true;
        }else if(50 < avtCount){
        	ETpersecond.setText("50");
        	isModified = true;
        }
        //time before going into beacon
        int secondBeforeBeacon = ETentersecond.getText().toString().isEmpty() ? 0 : Integer.valueOf(ETentersecond.getText().toString());
        
        // For example 3 becomes 5 and 300 becomes 240; an empty field counts as 0 and becomes 5.
        if(5 > secondBeforeBeacon || 240 < secondBeforeBeacon){
        	ETentersecond.setText(String.valueOf(Math.max(5, Math.min(240, secondBeforeBeacon))));
        	isModified = true;
        }
        // message
        if(isModified)
        	Toast.makeText(this, getString(R.string.data_motify), Toast.LENGTH_LONG).show();
        
       
	}
	
	/**
	 * Guards every payload read in the ack handler: false for null or too short, so each case
	 * reports a read error and does not throw.
	 */
	private static boolean hasLength(byte[] buf, int len){
		return buf != null && buf.length >= len;
	}
	
	/**
	 * Byte 2 with low nibble 1 and high nibble 0 marks battery power. Then bytes 3 (low) and 4
	 * (high) form a level: above 260 shows three icons, 241-260 two, 240 or less one. Any other
	 * byte 2 shows the USB icon and hides the battery row. Icons are only shown here, never
	 * hidden.
	 */
	public void BatteryDetect(byte[] dataBuf){
		if(!hasLength(dataBuf, 3)){
			return;
		}
		if(((dataBuf[2] & 0x0000000f)==1) && ((dataBuf[2] & 0x000000f0)==0)){
			if(!hasLength(dataBuf, 5)){
				return;
			}
			battery=((dataBuf[4] << 8) & 0x0000ff00) | (dataBuf[3] & 0x000000ff);
			if(battery > 260){
				iv_battery_3.setVisibility(View.VISIBLE);
				iv_battery_2.setVisibility(View.VISIBLE);
				iv_battery_1.setVisibility(View.VISIBLE);
			}else if((240 < battery) && (battery <= 260)){
				iv_battery_2.setVisibility(View.VISIBLE);
				iv_battery_1.setVisibility(View.VISIBLE);
			}else if(240 >= battery){
				iv_battery_1.setVisibility(View.VISIBLE);
			}
			CalculateLifeTime();
		}else{
			iv_battery_usb.setVisibility(View.VISIBLE);
			ll_battery.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Computes days as mAh/2.28/k/rate*1000/24, with k set by the power level (26.00, 21.20, 18.40
	 * or 15.20 for levels 3 to 0). For 1000 mAh at level 3 and rate 10: 438.6/26 = 16.87, /10 =
	 * 1.687, *1000 = 1687, /24 = 70 days. A rate of 0 returns early to avoid dividing by zero. Any
	 * other level leaves day unchanged.
	 */
	public void CalculateLifeTime(){
		if(time_persecond <= 0)
			return;
		if(txpower==3)
			day=(int)((mAh/2.28/26.00/time_persecond* 1000)/24);
		else if(txpower==2)
			day=(int)((mAh/2.28/21.20/time_persecond* 1000)/24);
		else if(txpower==1)
			day=(int)((mAh/2.28/18.40/time_persecond* 1000)/24);
		else if(txpower==0)
			day=(int)((mAh/2.28/15.20/time_persecond* 1000)/24);
		
		
		tv_day_left.setText(day + " Days Left");
	}

	
	
	/*******************Dialog********************/
	public void dlgWriteFailed(){
		// Write restarts the whole sequence, clamp and login included, through
		// MSG_RESTART_WRITE_BEACON; Cancel only closes the dialogs.
		final AlertDialog dlg 
			= new AlertDialog.Builder(this).create();
		dlg.setTitle(getString(R.string.update_data_failed));
		dlg.setMessage(getString(R.string.write_data_fail_warning));
		dlg.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.write), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						mHandler.obtainMessage(MSG_RESTART_WRITE_BEACON).sendToTarget();
						dlg.dismiss();
					}
				});
		dlg.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dlg.dismiss();
						if(mPDUpdate!=null && mPDUpdate.isShowing()){
							mPDUpdate.dismiss();
						}
					}
				});	
		dlg.show();
	}
	
	
	/**
	 * Informational dialog with a single dismiss button.
	 */
	public void dlgBleNotSupported(){
		final AlertDialog dlg 
			= new AlertDialog.Builder(this).create();
		dlg.setTitle("Bluetooth Low-Engery");
		dlg.setMessage("Your device doesn't support Bluetooth 4.0 Low-engery.");
		dlg.setButton(AlertDialog.BUTTON_POSITIVE,
				"Got it", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dlg.dismiss();
					}
				});	
		dlg.show();
	}
	
	public void dlgNetworkNotAvailable(){
		final AlertDialog dlg 
			= new AlertDialog.Builder(this).create();
		dlg.setTitle(getString(R.string.network));
		dlg.setMessage(getString(R.string.network_warning));
		dlg.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dlg.dismiss();
					}
				});	
		dlg.show();
	}
	
	/**
	 * Records the user's choice in Config.allow3G; this method does not save the settings.
	 */
	public void dlgNetwork3G(){
		final AlertDialog dlg 
			= new AlertDialog.Builder(this).create();
		dlg.setTitle("3G");
		dlg.setMessage(getString(R.string.app3gwarning));
		dlg.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.allow), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Config.allow3G = true;
						dlg.dismiss();
					}
				});	
		dlg.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.reject), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Config.allow3G = false;
						dlg.dismiss();
					}
				});	
		dlg.show();
	}
	

	
	/**
	 * The write starts only after the user confirms; Cancel leaves everything unchanged.
	 */
	public void SaveDialog(){
		
		new AlertDialog.Builder(this)
		.setTitle("USBeacon Writer")
		.setMessage(getString(R.string.save_warning))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {		
	        	startUpdateDataToUSBeacon();	        
			}
		})
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {	
			}
		})
		.show();	
	}
	
	/**
	 * Shown after a failed read; dismissing it does not retry the read chain.
	 */
	public void ReadFailDialog(){
		
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.usbeacon_writer))
		.setMessage(getString(R.string.read_data_failed))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();	
	}
	
	
	/**
	 * Scans the zip entries for an exact, non-directory name match and reads that entry fully into
	 * memory in 2 KB chunks. Returns null when the stream is null, no entry matches or an
	 * IOException occurs. The stream is not closed here.
	 */
	byte[] unZipFile(InputStream is, String fileName){
	    byte result[] = null;	    
	    if (is != null) {	    	
	    	try {
				ZipInputStream zis = new ZipInputStream(
						new BufferedInputStream(is));
				ZipEntry ze = null;
				String tmpFile = null;
				while ((ze = zis.getNextEntry()) != null) {
					if (!ze.isDirectory()) {
						tmpFile = ze.getName();
						if (tmpFile.equals(fileName)) {
							ByteArrayOutputStream baos 
								= new ByteArrayOutputStream();
							byte buf[] = new byte[2048];
							int readLen = -1;
							while (-1 != (readLen = zis.read(buf))) {
								if (0 < readLen) {
									baos.write(buf, 0, readLen);
								}
							}
							result = baos.toByteArray();
							break;							
						}
					}
				}				
			} catch (IOException e) {

			}
		}		
	    return result;
	}
	
	
	/**
	 * A standard dashed UUID string yields five groups.
	 */
	public void DivideBeaconUUID(){
		Divide_BEACON_UUID=mBeaconData.beaconUuid.split("-");
	}
	
	/**
	 * Returns true once an entry's MAC equals App.MacAddress and stops at that match; a later
	 * mismatch can no longer clear it. With a null or empty list the previous result is returned
	 * unchanged.
	 */
	public boolean CheckMacAddress(){		
		if(App.BeaconList != null){
			for(USBeaconData data: App.BeaconList.getList()){
				if(data.macAddress.equals(App.MacAddress)){			
					isHasMatchMacAddress = true;
					break;
				}else{
					isHasMatchMacAddress = false;
				}			
			}
		}
				
		return isHasMatchMacAddress;	
	}
}
