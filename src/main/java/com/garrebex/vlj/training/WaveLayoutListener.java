/*
 * Moves a view to a fixed left and top position when its animation ends, keeping the view's
 * current width and height, and then detaches the animation. Start and repeat events do nothing.
 */
package com.garrebex.vlj.training;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import com.garrebex.vlj_common.util.Logger;

/**
 * アニメーション終了時にViewを指定位置へ配置するAnimationListener
 */
final class WaveLayoutListener implements AnimationListener {

	private final View view;
	private final int left;
	private final int top;

	WaveLayoutListener(View view, int left, int top) {
		this.view = view;
		this.left = left;
		this.top = top;
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		Logger.info("onAnimationEnd");
		// For example, left 10, top 20, width 50 and height 30 give bounds (10, 20, 60, 50).
		view.layout(left, top, left + view.getWidth(), top + view.getHeight());
		view.setAnimation(null);
	}
	@Override
	public void onAnimationRepeat(Animation arg0) {
		
	}
	@Override
	public void onAnimationStart(Animation arg0) {
		
	}
}
