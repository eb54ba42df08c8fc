/*
 * Shows a splash layout and, after a 10 ms delay posted to a Handler, opens UILogin and finishes
 * itself so back navigation does not return here.
 */
package com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.MediaController;
import android.widget.VideoView;

import com.Elsalia.BLE.USBeacon.Writer.Simple.R;

public class UISplash extends Activity
{
	final int		MSG_ENTER_MAIN_PAGE	= 1000;
	/**
	 * Created along with the activity on the main thread, so its messages are handled there.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_ENTER_MAIN_PAGE:
				{
					Intent intent = new Intent(UISplash.this, UILogin.class);
					UISplash.this.startActivity(intent);
					UISplash.this.finish();
					break;
				}
			}

			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_splash);

		mHandler.sendEmptyMessageDelayed(MSG_ENTER_MAIN_PAGE, 10);

		VideoView videoView = (VideoView) findViewById(R.id.vv_splash);
		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
	}

	/**
	 * Left empty so the back key is ignored while the splash waits to forward to UILogin.
	 */
	@Override
	public void onBackPressed()
	{

	}
}
