/*
 * Animation listener that tells a page it has become visible once its animation ends; it ignores
 * start and repeat events and skips a null page.
 */
package com.telsafen.android.ui;

import android.view.animation.Animation;

public class PageOnVisibleAfterAnimation implements Animation.AnimationListener {
	private final BaseActivityPage mPage;

	public PageOnVisibleAfterAnimation(BaseActivityPage page)
	{
		mPage = page;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (mPage != null)
			mPage.onVisible();
	}
}
