package com.tutk.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that does not swipe while noScroll or ptzControl is set, so drags reach the views
 * below it (the PTZ overlay or the surface).
 */
public class MainViewPager extends ViewPager {

	private boolean noScroll = false;
	private boolean ptzControl = false;

	public MainViewPager(Context context) {
		super(context);
	}

	public MainViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNoScroll(boolean noScroll) {
		this.noScroll = noScroll;
	}

	public void setPtzControl(boolean ptzControl) {
		this.ptzControl = ptzControl;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (noScroll || ptzControl) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (noScroll || ptzControl) {
			return false;
		}
		return super.onTouchEvent(ev);
	}
}
