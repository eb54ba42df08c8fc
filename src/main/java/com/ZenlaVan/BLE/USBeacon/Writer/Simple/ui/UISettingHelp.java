/*
 * Shows a help screen about resetting: a header with a title and a back button above a pager whose
 * pages are full-size images. onCreate builds one ImageView per drawable, hands the views to the
 * adapter, and registers a page listener that recolors a row of indicator images so the one
 * matching the selected page stands out. The header's back button goes through onBackPressed, the
 * same path as the system back key.
 */
package com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.Elsalia.BLE.USBeacon.Writer.Simple.R;

public class UISettingHelp extends Activity implements View.OnClickListener
{
	RMViewPagerAdapter	mPagerAdapter	= null;
	RMViewPager			mPager			= null;
	/**
	 * Number of pages built in onCreate; the loop indexes res_id with it, so it must not exceed
	 * that array's length.
	 */
	final int			PAGE_COUNT		= 1;

	/**
	 * Indicator views in page order; onPageSelected recolors them by index, so this list may hold
	 * more entries than there are pages.
	 */
	int[]			 	IndResIDs		= {
		R.id.iv_indicator_00,
		R.id.iv_indicator_01,
		R.id.iv_indicator_02,
		R.id.iv_indicator_03,
		R.id.iv_indicator_04,
		R.id.iv_indicator_05,
		R.id.iv_indicator_06,
		R.id.iv_indicator_07,
		R.id.iv_indicator_08
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.ui_help);

		TextView tv = (TextView) findViewById(R.id.header_title);
		tv.setText(getString(R.string.how_to_reset));

		Button btn = (Button) findViewById(R.id.header_back);
		btn.setOnClickListener(this);

		mPager = (RMViewPager) findViewById(R.id.vp_help);

		int[] res_id = {
			R.drawable.help_reset
		};

		View[] views = new View[PAGE_COUNT];

		for (int i = 0; i < PAGE_COUNT; i++)
		{
			views[i] = new ImageView(this);
			views[i].setBackgroundResource(res_id[i]);
		}

		mPagerAdapter = new RMViewPagerAdapter();
		mPagerAdapter.addAllViews(views);
		mPager.setAdapter(mPagerAdapter);

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// highlight the indicator of the selected page
				for (int i = 0; i < IndResIDs.length; i++)
				{
					ImageView iv = (ImageView) findViewById(IndResIDs[i]);
					// findViewById returns null for an id the layout does not contain, so
					// indicators absent from ui_help are skipped. For position 0, iv_indicator_00
					// gets indicator_02 and every other indicator found gets indicator_01.
					if (iv != null)
					{
						int res_id = (i == position)? R.drawable.indicator_02 : R.drawable.indicator_01;
						iv.setBackgroundResource(res_id);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch (id)
		{
		case R.id.header_back:
			onBackPressed();
			break;
		}
	}
}
