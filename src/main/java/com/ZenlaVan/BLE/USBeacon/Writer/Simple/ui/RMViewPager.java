/*
 * ViewPager that ignores touches while disabled, so setEnabled(false) stops paging by swipe.
 */
package com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class RMViewPager extends ViewPager {
	public RMViewPager(Context context) {
		super(context);
	}

	public RMViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.isEnabled() ? super.onTouchEvent(event) : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Not intercepting while disabled leaves touches to the child views instead of the pager.
		return this.isEnabled() ? super.onInterceptTouchEvent(event) : false;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}
}
