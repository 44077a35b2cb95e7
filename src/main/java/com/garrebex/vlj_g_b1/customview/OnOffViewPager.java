/*
 * A ViewPager whose swiping can be switched off: while swipeEnabled is false, both touch handlers
 * return false without passing the event on, so drags neither change the page nor get intercepted
 * from child views, while page changes made in code still work.
 */
package com.garrebex.vlj_g_b1.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class OnOffViewPager extends ViewPager {
	private boolean swipeEnabled = true;
	private int currentPage;

	public OnOffViewPager(Context context) {
		super(context);
	}

	public OnOffViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final int getCurrentPage() {
		return getCurrentItem();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (this.swipeEnabled) {
			return super.onInterceptTouchEvent(event);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.swipeEnabled) {
			return super.onTouchEvent(event);
		}
		return false;
	}

	public void setEnableSwipe(boolean value) {
		this.swipeEnabled = value;
	}
}
