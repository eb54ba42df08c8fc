/*
 * Runs the sign-in screen: email and password login, login through the Facebook SDK, account
 * creation and forgotten-password requests. Each network call runs on its own worker thread and
 * reports back by posting a message code to mHandler, which shows toasts or opens UIBLEList on the
 * UI thread. A successful non-Facebook login records the credentials in Config's parallel ID and
 * password lists, which fill the account spinner. When keep-me-login is set and a last email and
 * password are stored, onCreate starts an automatic login at once.
 */
package com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.Elsalia.BLE.USBeacon.Writer.Simple.R;
import com.ZenlaVan.BLE.USBeacon.Writer.Simple.XmlParserCreateAccount;
import com.ZenlaVan.USBeacon.App.Lib.XmlParserLogin;
import com.ZenlaVan.Util.THLLog;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

public class UILogin extends FragmentActivity implements OnClickListener
{
	/**
	 * Message codes that mHandler.handleMessage switches on; each value must stay distinct for the
	 * switch to route correctly.
	 */
	final int	MSG_LOGIN				= 1000;
	final int	MSG_FB_LOGIN			= 1001;
	final int	MSG_FB_SESSION_READY	= 1002;
	final int	LOGIN_FAIL				= 1003;
	final int	MAIN					= 1004;
	final int	CREATE_ACCOUNT_SUCCESS	= 1005;
	final int	CREATE_ACCOUNT_FAIL		= 1006;
	final int	BUTTON_UP				= 1007;
	/**
	 * Requested both by the login button and by Session.openActiveSession in loginUseFB, so both
	 * paths ask for the same permissions.
	 */
	private static final List<String>	FB_PERMISSIONS	= Arrays.asList("public_profile","email");
	/**
	 * Bundle key under which onSaveInstanceState stores pendingAction's enum name and onCreate
	 * reads it back.
	 */
	private final String				PENDING_ACTION_BUNDLE_KEY	= "com.facebook.samples.hellofacebook:PendingAction";
	EditText mETUserId;
	EditText mETUserPassword;
	CheckBox mCBKeepMeLogin;
	/**
	 * Each base URL ends in "?" or "&", so callers append "name=value" pairs directly.
	 */
	String loginAccountUrl = "http://service.example/api/func?func=managerLogin&login_type=normal&";
	String FBloginUrl = "http://service.example/api/func?func=managerLogin&login_type=facebook&";
	String createAccountUrl = "http://service.example/func/register?";
	String forgetpasswordUrl = "http://service.example/func/pw_get?";
	/**
	 * Shared parsers whose result fields (status, Xresult and the uuids) are read right after
	 * parse() on the worker thread that called it.
	 */
	XmlParserLogin xpl = new XmlParserLogin();
	XmlParserCreateAccount xmlca = new XmlParserCreateAccount();
	THLApp App = null;
	/**
	 * Set in onUserInfoFetched only when the session holds the email permission; otherwise it
	 * stays empty and is sent as the Facebook login account.
	 */
	String email = new String();
	boolean hasEmailPermission = false;
	boolean isFBlogin = false;
	/**
	 * Chooses which toast CREATE_ACCOUNT_SUCCESS and CREATE_ACCOUNT_FAIL show: createAccount sets
	 * it true, forgetPassword sets it false.
	 */
	boolean isCreateAccount = false;
	/**
	 * Scratch flag for the duplicate-ID scan in httpGet, reset to false after every successful
	 * non-Facebook login.
	 */
	boolean isRepeat = false;
	UiLifecycleHelper uiHelper;
	private PendingAction pendingAction = PendingAction.NONE;
	THLConfig Config = null;
	Spinner SPAccountList;
	String[] STPassList;
	String[] STUserList;
	Button BTNLogin = null;
	/**
	 * Index shared by Config.UserIdStringSet and Config.PassStringSet; an ID and its password sit
	 * at the same position.
	 */
	int LastPosition = 0;
	private enum PendingAction
	{
		NONE, POST_PHOTO, POST_STATUS_UPDATE
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is called further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The helper is built first so the lifecycle calls below and in onResume, onPause and
		// onDestroy can be forwarded to it.
		uiHelper = new UiLifecycleHelper(this, mStatusCallback);
		App = THLApp.getApp();
		uiHelper.onCreate(savedInstanceState);
		// onSaveInstanceState always writes the enum name under this key, so a bundle saved by
		// this activity holds a valid name for valueOf.
		if(savedInstanceState != null){
			String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
			pendingAction = PendingAction.valueOf(name);
		}
		setContentView(R.layout.ui_login);
		Config = THLApp.getApp().getConfig();
		mETUserId = (EditText) findViewById(R.id.et_id);
		// Enter in the ID field starts a login only when both fields are non-empty; returning true
		// consumes the key, and returning false leaves it to default handling.
		mETUserId.setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean result = false;
				if(event.getAction() == KeyEvent.ACTION_DOWN){
					if(KeyEvent.KEYCODE_ENTER == keyCode){
						String strUserId = mETUserId.getText().toString();
						String strUserPassword = mETUserPassword.getText().toString();
						if(strUserId == null || strUserId.isEmpty() || strUserPassword == null || strUserPassword.isEmpty()){

						}else{
							// The soft keyboard is hidden before MSG_LOGIN is queued so it does
							// not cover the result toast.
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							if(imm != null){
								imm.hideSoftInputFromWindow(mETUserId.getWindowToken(), 0);
							}
							mHandler.obtainMessage(MSG_LOGIN).sendToTarget();
							result = true;
						}
					}
				}
				return result;
			}
		});
		mETUserId.setOnClickListener(this);
		mETUserPassword = (EditText) findViewById(R.id.et_password);
		mETUserPassword.requestFocus();
		mETUserPassword.setOnKeyListener(new OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event){
				boolean result = false;
				if(event.getAction() == KeyEvent.ACTION_DOWN){
					if(KeyEvent.KEYCODE_ENTER == keyCode){
						String strUserId = mETUserId.getText().toString();
						String strUserPassword = mETUserPassword.getText().toString();
						if(strUserId == null || strUserId.isEmpty() || strUserPassword == null || strUserPassword.isEmpty()){
						}
						else{
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							if(imm != null){
								imm.hideSoftInputFromWindow(mETUserId.getWindowToken(), 0);
							}
							mHandler.obtainMessage(MSG_LOGIN).sendToTarget();
							result = true;
						}
					}
				}
				return result;
			}
		});

		mCBKeepMeLogin = (CheckBox)findViewById(R.id.cb_keep_me_login);
		// The checkbox starts from the stored setting, and each change is written to Config and
		// saved immediately.
		mCBKeepMeLogin.setChecked(Config.keepmelogin);
		mCBKeepMeLogin.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				Config.keepmelogin = isChecked;
				Config.saveSettings();
			}
		});
		// Tapping the whole row goes through performClick on the checkbox, so the change listener
		// above still saves the setting.
		View llView = findViewById(R.id.ll_remember_password);
		llView.setOnClickListener(this);
		TextView tv = (TextView) findViewById(R.id.tv_forget_password);
		tv.setOnClickListener(this);
		BTNLogin = (Button) findViewById(R.id.btn_login);
		BTNLogin.setOnClickListener(this);
		Button btn = (Button) findViewById(R.id.header_btn_info);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btn_create);
		btn.setOnClickListener(this);
		LoginButton btnFBLogin = (LoginButton) findViewById(R.id.btn_fb_login);
		btnFBLogin.setReadPermissions(FB_PERMISSIONS);
		// Called once the login button has fetched the Facebook user: it stores the id and name in
		// App, takes the email when permitted, starts the server login on a worker thread, and
		// queues MSG_FB_LOGIN.
		btnFBLogin.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback(){
			@Override
			public void onUserInfoFetched(GraphUser user){
				if(user == null){
					THLLog.d("debug", "onUserInfoFetched(), (user == NULL)");
					Log.d("ted","usernull");
				}
				else{
					App.fbId = user.getId();
					App.fbName = user.getName();
					Session session = Session.getActiveSession();
					hasEmailPermission = session.getPermissions().contains("email");
					if(hasEmailPermission == true){
						email = user.asMap().get("email").toString();
						Log.d("ted", email);
					}
					Log.d("ted","hasuser");
					THLLog.d("debug", "onUserInfoFetched(), FBId(" + App.fbId + "), Name(" + App.fbName + ")");
					new Thread(new Runnable(){
						public void run(){
							URL url = null;
							try{
								url = new URL(FBloginUrl + "account=" + Uri.encode(email));
							}catch (MalformedURLException e){
								e.printStackTrace();
							}
							httpGet(url);
						}
					}).start();
					// Queued right away, not after the worker thread finishes, so loginUseFB and
					// the server request run at the same time.
					mHandler.obtainMessage(MSG_FB_LOGIN).sendToTarget();
				}
			}
		});
		// Spinner items come from Config.UserIdStringSet; choosing position 2, for example, puts
		// UserIdStringSet[2] in the ID field and PassStringSet[2] in the password field.
		// Config.position restores the last used entry.
		SPAccountList = (Spinner) findViewById(R.id.sp_account_list);
		ArrayAdapter adapter = new ArrayAdapter(UILogin.this, android.R.layout.simple_spinner_item, Config.UserIdStringSet);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SPAccountList.setAdapter(adapter);
		SPAccountList.setSelection(Config.position);
		SPAccountList.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id){
				String spStr = String.valueOf(adapterView.getSelectedItem());
				mETUserId.setText(spStr);
				mETUserPassword.setText(Config.PassStringSet.get(position));
				LastPosition = position;
	        }
			@Override
			public void onNothingSelected(AdapterView<?> arg0){

			}
		});
		// Auto-login disables the login button, logs in with the stored credentials, and queues
		// BUTTON_UP to re-enable the button after 2000 ms whatever the outcome.
		if((Config.keepmelogin) && ( !Config.lastEMail.equals("")) && ( !Config.lastPassword.equals(""))){
			BTNLogin.setEnabled(false);
			AutologinUseEmail(Config.lastEMail, Config.lastPassword);
			mHandler.sendEmptyMessageDelayed(BUTTON_UP, 2000);
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
		outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		THLLog.d("debug","onActivityResult()");
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result to uiHelper lets the Facebook login activity's result reach the
		// active session and mStatusCallback.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Facebook dialog callback that only logs the error or the completion.
	 */
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback(){
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data){
			Log.d("debug","onError(), " + String.format("Error: %s", error.toString()));
		}
		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data){
			Log.d("debug","onComplete()");
		}
	};
	@Override
	protected void onResume()
	{
		super.onResume();
		uiHelper.onResume();
	}
	@Override
	public void onPause()
	{
		super.onPause();
		uiHelper.onPause();
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		uiHelper.onDestroy();
		// Closing the session and clearing its token means the next launch does not reuse a cached
		// Facebook login.
		Session session = Session.getActiveSession();
		if(session != null){
			session.closeAndClearTokenInformation();
		}
		Log.d("ted","dest");
	}
	@Override
	public void onClick(View v)
	{
		switch(v.getId()){
			case R.id.ll_remember_password:{
				mCBKeepMeLogin.performClick();
				break;
			}
			case R.id.tv_forget_password:{
				forgetPassword();
				break;
			}
			// The button stays disabled for 5000 ms, until BUTTON_UP, to stop repeated taps while
			// the request runs.
			case R.id.btn_login:{
				BTNLogin.setEnabled(false);
				Toast.makeText(this, getString(R.string.maillogin), Toast.LENGTH_SHORT).show();
				mHandler.obtainMessage(MSG_LOGIN).sendToTarget();
				mHandler.sendEmptyMessageDelayed(BUTTON_UP, 5000);
				break;
			}
			case R.id.btn_create:{
				dlgCreateAccount();
				break;
			}
			case R.id.header_btn_info:{
				Intent intent = new Intent(this, UISettingHelp.class);
				startActivity(intent);
				break;
			}
			// Tapping the ID field opens the spinner's dropdown of remembered accounts.
			case R.id.et_id:{
				SPAccountList.performClick();
				break;
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes the activity and ends the process. Every key, Back included, returns false
		// and is not passed to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			System.exit(0);
		}
		return false;
	}
	/**
	 * Once the session reports opened, requestFBInfo fetches the user; a closed state is only
	 * logged.
	 */
	Session.StatusCallback mStatusCallback = new Session.StatusCallback(){
		@Override
		public void call(Session session, SessionState state, Exception exception){
			if((session != null) && (state.isOpened())){
				requestFBInfo(session);
				Log.d("debug","open");
			}
			else if(state.isClosed()){
				Log.d("debug","close");
			}
		}
	};
	/**
	 * Created in a field initializer on the UI thread, so every message, including those posted
	 * from worker threads, is handled on the UI thread, where toasts and startActivity are
	 * allowed.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg){
			switch(msg.what){
				case MSG_LOGIN:{
					loginUseEmail();
					break;
				}
				case MSG_FB_LOGIN:{
					loginUseFB();
					Toast.makeText(UILogin.this, getResources().getString(R.string.fblogin), Toast.LENGTH_SHORT).show();
					break;
				}
				// Like MAIN, this opens the main page only on API level 18 (JELLY_BEAN_MR2) or
				// newer; older devices get a warning toast and stay on this screen.
				case MSG_FB_SESSION_READY:{
					if(Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT){
						enterMainPage();
					}else{
						Toast.makeText(UILogin.this, getResources().getString(R.string.version_warning), Toast.LENGTH_LONG).show();
					}
					break;
				}
				// isFBlogin picks the message, so it must be set by loginUseEmail or loginUseFB
				// before a failure arrives.
				case LOGIN_FAIL:
					if(isFBlogin){
						Toast.makeText(UILogin.this, getResources().getString(R.string.fb_login_failed), Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(UILogin.this, getResources().getString(R.string.login_failed), Toast.LENGTH_LONG).show();
					}
					break;
				case MAIN:{
					if(Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT){
						enterMainPage();
					}else{
						Toast.makeText(UILogin.this, getResources().getString(R.string.version_warning), Toast.LENGTH_LONG).show();
					}
					break;
				}
				case CREATE_ACCOUNT_SUCCESS:{
					if(isCreateAccount){
						Toast.makeText(UILogin.this, getResources().getString(R.string.success), Toast.LENGTH_LONG).show();
					}
					else{
						Toast.makeText(UILogin.this, getResources().getString(R.string.password_send), Toast.LENGTH_SHORT).show();
					}
					break;
				}
				case CREATE_ACCOUNT_FAIL:{
					if(isCreateAccount){
						Toast.makeText(UILogin.this, getResources().getString(R.string.email_used), Toast.LENGTH_LONG).show();
					}
					else{
						Toast.makeText(UILogin.this, getResources().getString(R.string.accoint_not_exist), Toast.LENGTH_LONG).show();
					}
					break;
				}
				// Re-enables the login button that onClick or auto-login disabled.
				case BUTTON_UP:{
					BTNLogin.setEnabled(true);
					break;
				}
				default:
					super.handleMessage(msg);
			}
		}
	};
	/**
	 * Reads both fields and stores them in App before starting the thread; the thread builds its
	 * URL from App.userId and App.userPassword, not from locals.
	 */
	void loginUseEmail(){
		String userId = ((EditText) findViewById(R.id.et_id)).getText().toString();
		String userPass = ((EditText) findViewById(R.id.et_password)).getText().toString();
		isFBlogin = false;
		if((userId == null) || userId.isEmpty() || (userPass == null) || userPass.isEmpty()){
			Toast.makeText(UILogin.this, getString(R.string.error_login), Toast.LENGTH_SHORT).show();
		}
		else{
			App.userId = userId;
			App.userPassword = userPass;
			new Thread(new Runnable(){
				public void run(){
					URL url = null;
					try{
						url = new URL(loginAccountUrl + "account=" + Uri.encode(App.userId) + "&" + "password=" + Uri.encode(App.userPassword));
					}catch(MalformedURLException e){
						e.printStackTrace();
					}
					httpGet(url);
				}
			}).start();
		}
	}
	/**
	 * Same request as loginUseEmail, but the credentials come from the arguments (the stored last
	 * login) instead of the text fields.
	 */
	void AutologinUseEmail(String userId, String userPass){
		isFBlogin = false;
		if((userId == null) || userId.isEmpty() || (userPass == null) || userPass.isEmpty()){
			Toast.makeText(UILogin.this, getString(R.string.error_login), Toast.LENGTH_SHORT).show();
		}
		else{
			App.userId = userId;
			App.userPassword = userPass;
			new Thread(new Runnable(){
				public void run(){
					URL url = null;
					try{
						url = new URL(loginAccountUrl + "account=" + Uri.encode(App.userId) + "&" + "password=" + Uri.encode(App.userPassword));
					}catch(MalformedURLException e){
						e.printStackTrace();
					}
					httpGet(url);
				}
			}).start();
		}
	}
	/**
	 * Marks the attempt as a Facebook login. An open session fetches the user now; otherwise
	 * opening the session triggers mStatusCallback, which calls requestFBInfo once the session is
	 * open.
	 */
	void loginUseFB(){
		Session session = Session.getActiveSession();
		isFBlogin = true;
		if(session != null){
			Log.d("ted","seesion!=NULL" + hasEmailPermission);
		}
		if(session.getState().isOpened()){
			Log.d("ted","isopen");
			requestFBInfo(session);
		}
		else{
			Log.d("ted","notopen");
			Session.openActiveSession(this, true, FB_PERMISSIONS, mStatusCallback);
		}
	}
	/**
	 * Runs an asynchronous "me" request and copies the id and name into App only if the session is
	 * still the active one and a user came back.
	 */
	void requestFBInfo(final Session session){
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback(){
			@Override
			public void onCompleted(GraphUser user, Response response){
				if((session == Session.getActiveSession()) && (user != null)){
					App.fbId = user.getId();
					App.fbName = user.getName();
					THLLog.d("debug", "onCompleted(), FBId(" + App.fbId + "), Name(" + App.fbName + ")");
					Log.d("ted","onCompleted()");
				}
			}
		});
		Request.executeBatchAsync(request);
	}
	/**
	 * Writes into App.userId and App.userPassword, the same fields the login paths use, then sends
	 * the registration request on a worker thread.
	 */
	void createAccount(String userId, String userPass){
		isCreateAccount = true;
		App.userId = userId;
		App.userPassword = userPass;
		Log.d("in","create");
		new Thread(new Runnable(){
			public void run(){	
				URL url = null;
				try{
					url = new URL(createAccountUrl + "mail=" + Uri.encode(App.userId) + "&" + "password=" + Uri.encode(App.userPassword));
					Log.d("into", "run");
				}catch(MalformedURLException e){
					e.printStackTrace();
					Log.d("into", e.toString());
				}
				 httpGetCreateAccountAndForgetPassword(url);
			}
		}).start();
	}
	/**
	 * Sends a password-reset request for the ID field's value; an empty field only shows the error
	 * toast.
	 */
	void forgetPassword(){
		isCreateAccount = false;
		String userId = ((EditText) findViewById(R.id.et_id)).getText().toString();
		if((userId == null) || userId.isEmpty()){
			Toast.makeText(UILogin.this, getString(R.string.error_login), Toast.LENGTH_SHORT).show();
		}
		else{
			App.userId = userId;
			new Thread(new Runnable()
			{
				public void run(){
					URL url = null;
					try{
						url = new URL(forgetpasswordUrl + "mail=" + Uri.encode(App.userId) + "&" + "ctrl=1");
						Log.d("into", "run");
					}catch(MalformedURLException e){
						e.printStackTrace();
						Log.d("into", e.toString());
					}
					 httpGetCreateAccountAndForgetPassword(url);
				}
			}).start();
		}
	}
	/**
	 * REORDER_TO_FRONT brings an existing UIBLEList instance forward instead of stacking a new
	 * one, and finish removes this screen from the back stack.
	 */
	void enterMainPage(){
		THLLog.d("debug", "enterMainPage()");
		Intent intent = new Intent(this, UIBLEList.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
		Button btn = (Button)findViewById(R.id.btn_login);
		btn.setEnabled(true);
	}
	/**
	 * Runs on a worker thread. A "success" status copies the account, query, beacon and member ids
	 * into App and posts MAIN, and a non-Facebook login also saves its credentials. Any other
	 * status, or any exception, posts LOGIN_FAIL.
	 */
	void httpGet(URL url)
	{
		try
		{
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setDoOutput(true);
			// Both connect and read time out after 5 seconds; a timeout throws and ends in
			// LOGIN_FAIL.
			httpConn.setReadTimeout(5000);
			httpConn.setConnectTimeout(5000);
			xpl.parse(httpConn.getInputStream());
			if(xpl.status.equals("success"))
			{
				App.accountUuid = xpl.acc_uuid;
				App.queryUuid = xpl.data_uuid;
				App.serverbeaconUuid = xpl.beacon_uuid;
				App.mbr_id = xpl.mbr_id;
				Log.d("check", App.accountUuid);
				// Login success
				Message message = new Message();
				message.what = MAIN;
				mHandler.sendMessage(message);
				if(isFBlogin)
				{
					// do not save account and password
				}
				else
				{
					// If the ID is listed, LastPosition becomes its index (the last match wins).
					// Otherwise the new pair is appended: with list [a, b], logging in as b gives
					// 1, and as c appends it and gives 2.
					for(int i = 0 ; i < Config.UserIdStringSet.size(); i++){
						if (Config.UserIdStringSet.get(i).equals(App.userId)){
							isRepeat = true;
							LastPosition = i;
						}
					}
					if(isRepeat == false){
						// index of the entry about to be appended
						LastPosition = Config.UserIdStringSet.size();
						Config.UserIdStringSet.add(App.userId);
						Config.PassStringSet.add(App.userPassword);
					}
					isRepeat = false;
					// Values are read back from the lists at LastPosition, so for an ID already
					// listed, the stored password at that index is kept rather than replaced by
					// the one just entered.
					Config.lastPassword = Config.PassStringSet.get(LastPosition);
					Config.lastEMail = Config.UserIdStringSet.get(LastPosition);
					Config.position = LastPosition;
					Config.saveSettings();
				}
			}
			else
			{
				// Login fail	
				Log.d("into","fail");
				Message message = new Message();
				message.what = LOGIN_FAIL;
				mHandler.sendMessage(message);
			}
		}
		catch (Exception e)
		{
			THLLog.d("debug", "", e);
			Log.d("into",e.toString());
			mHandler.obtainMessage(LOGIN_FAIL).sendToTarget();
		}
	}
	/**
	 * Shared by registration and password reset, with longer timeouts (15 s to connect, 10 s to
	 * read). "ok" posts success and "error" posts failure; any other result or an exception posts
	 * nothing, so no toast appears.
	 */
	void httpGetCreateAccountAndForgetPassword(URL url)
	{
		try
		{
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setDoOutput(true);
			httpConn.setReadTimeout(10000);
			httpConn.setConnectTimeout(15000);
			xmlca.parse(httpConn.getInputStream());

			if(xmlca.Xresult.equals("ok"))
			{
				// Request succeeded
				mHandler.obtainMessage(CREATE_ACCOUNT_SUCCESS).sendToTarget();
			}
			else if(xmlca.Xresult.equals("error"))
			{
				// Request failed
				mHandler.obtainMessage(CREATE_ACCOUNT_FAIL).sendToTarget();
			}
		}
		catch (Exception e)
		{
			THLLog.d("debug", "", e);
		}
	}
	/**
	 * Opens a POST connection and writes a fixed URL-encoded form body of two pairs; the method
	 * never reads the response.
	 */
	void httpPost(URL url)
	{
		try
		{
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setRequestMethod("POST");
			httpConn.setUseCaches(false);
			httpConn.connect();
			DataOutputStream dos = new DataOutputStream(httpConn.getOutputStream());
			String postContent = URLEncoder.encode("channel", "UTF-8") + "=" + URLEncoder.encode("Devdiv", "UTF-8") + "&"
					+ URLEncoder.encode("author", "UTF-8") + "=" + URLEncoder.encode("Alex", "UTF-8");
			dos.write(postContent.getBytes());
			dos.flush();
			dos.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Copies the response body into Config.StorePath + fileName in 1024-byte chunks, stopping when
	 * read returns 0 or -1. The path is plain concatenation, so StorePath needs its trailing
	 * separator ("dir/" + "a.bin"). Errors are only printed, which can leave a partial file.
	 */
	void httpDownloadFile(URL url, String fileName)
	{
		try
		{
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setDoOutput(true);
			httpConn.connect();
			InputStream ins = httpConn.getInputStream();
			String pathFile = Config.StorePath + fileName;
			File file = new File(pathFile);
			FileOutputStream fos = new FileOutputStream(file);
			int bufferLength = 0;
			byte[] buffer = new byte[1024];
			while((bufferLength = ins.read(buffer)) > 0)
			{
				fos.write(buffer, 0, bufferLength);
			}
			fos.close();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * The OK handler checks all three fields: an empty field or mismatched passwords shows a toast
	 * and reopens a freshly inflated, empty dialog. Matching passwords go to createAccount. Cancel
	 * just dismisses.
	 */
	public void dlgCreateAccount(){
		LayoutInflater inflater = LayoutInflater.from(UILogin.this);
		View createAccountView = inflater.inflate(R.layout.create_account_view, null);
		final EditText ETcreate_id = (EditText) createAccountView.findViewById(R.id.et_create_id);
		final EditText ETcreate_password = (EditText) createAccountView.findViewById(R.id.et_create_password);
		final EditText ETcreate_confirm_password = (EditText) createAccountView.findViewById(R.id.et_create_confirm_password);
		new AlertDialog.Builder(UILogin.this)
			.setTitle(getString(R.string.create_account))
			.setView(createAccountView)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					String create_userId = ETcreate_id.getText().toString();
					String create_userPass = ETcreate_password.getText().toString();
					String create_userConfirmPass = ETcreate_confirm_password.getText().toString();
					if((create_userId == null) || create_userId.isEmpty() || (create_userPass == null) || create_userPass.isEmpty()
							|| (create_userConfirmPass == null) || create_userConfirmPass.isEmpty())
					{
						Toast.makeText(UILogin.this, getString(R.string.error_login), Toast.LENGTH_SHORT).show();
						dlgCreateAccount();
					}else if(create_userPass.equals(create_userConfirmPass)){
						createAccount(create_userId, create_userPass);
					}else{
						Toast.makeText(UILogin.this, getString(R.string.login_failed), Toast.LENGTH_LONG).show();
						dlgCreateAccount();
					}
				}
			})
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which){	}
			}).show();
	}
}
