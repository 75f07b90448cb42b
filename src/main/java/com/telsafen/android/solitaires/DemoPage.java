/*
 * A page that shows a Demo, sets its title from the game's name, and starts the replay when the
 * page becomes visible.
 */
package com.telsafen.android.solitaires;

import com.telsafen.android.ui.MainActivity;
import com.jaldalia.spidersolitaires.R;

public class DemoPage extends GamePage {
	private Demo mDemo;
	
	public DemoPage (MainActivity context) {
		super(context, R.id.DemoPage);
	}

	public boolean setGame (Demo game) {
		mDemo = game;
		
		super.setGame (mDemo);
		
		String title = mActivity.getString(R.string.demo) + ": " + mDemo.getGameInfo().getName();		
		mTitle.setTitle(title);
		mToolbar.requestLayout();

		return true;
	}

	@Override
	public void onVisible () {
		// The replay starts on becoming visible; becoming invisible terminates it, which releases
		// the wake lock.
		if (mDemo != null)
			mDemo.start();
		
		super.onVisible();
	}
	
	@Override
	public void onInvisible () {
		if (mDemo != null)
			mDemo.Terminate();
		
		super.onInvisible();
	}	
}
