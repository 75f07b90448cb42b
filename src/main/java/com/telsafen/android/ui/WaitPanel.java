/*
 * Animates a progress bar inside a panel as an endless busy indicator. show() resets the bar and
 * schedules run() every 100 ms, and run() advances it and reschedules itself while the panel is
 * visible. hide() makes the panel invisible, which ends the loop.
 */
package com.telsafen.android.ui;

import android.view.View;
import android.widget.ProgressBar;

import com.jaldalia.spidersolitaires.R;

public class WaitPanel implements Runnable {
	
	private final MainActivity mActivity;
	private final View mPanel;
	private final ProgressBar mProgress;
	/**
	 * The bar wraps after 20 steps of 100 ms, so one full sweep takes 2 seconds.
	 */
	private static final int PROGRESS_MAX = 20;
	private static final int TIME_STEP = 100;
	
	public WaitPanel(MainActivity activity) {
		mActivity = activity;
		mPanel = mActivity.findViewById(R.id.WaitPanel);
		mProgress = mPanel.findViewById(R.id.Wait_Progress);
		mProgress.setMax(PROGRESS_MAX);
	}
	
	public void show() {
		mProgress.setProgress(0);
		mPanel.setVisibility(View.VISIBLE);
		// One loop at a time, however often show() is called.
		mPanel.removeCallbacks(this);
		mPanel.postDelayed(this, TIME_STEP);
	}
	
	public void hide() {
		// Posted through the view's queue so the change runs on the UI thread wherever hide() is
		// called from.
		mPanel.post(new Runnable() {
			@Override
			public void run() {
				mPanel.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	@Override
	public void run() {
		// The loop ends once hide() has hidden the panel.
		if (mPanel.getVisibility() == View.VISIBLE) {
			// The count wraps: at 19 the next value is (19+1) % 20 = 0.
			mProgress.setProgress((mProgress.getProgress()+1) % PROGRESS_MAX);
			mProgress.invalidate();
			mPanel.postDelayed(this, TIME_STEP);
		}
	}	
}
