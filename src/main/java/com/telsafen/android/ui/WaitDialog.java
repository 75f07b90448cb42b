/*
 * Shows a modal progress dialog, runs a task on a new background thread, then posts back through
 * the activity's mHandler to dismiss the dialog and run the finishing task. The finishing task
 * therefore always runs after the work has completed and the dialog is gone.
 */
package com.telsafen.android.ui;

import android.app.ProgressDialog;

import com.jaldalia.spidersolitaires.R;

public class WaitDialog implements Runnable {
	private ProgressDialog mDialog;
	private final MainActivity mActivity;
	private final Runnable mProcess;
	private final Runnable mFinish;
	
	private WaitDialog(MainActivity activity, Runnable process, Runnable finish) {
		mActivity = activity;
		mProcess = process;
		mFinish = finish;
	}
	
	private void start() {
		mDialog = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.start_menu_item));
		Thread thread = new Thread(this, "WaitDialog");
		thread.start();
	}
	
	/**
	 * Creating and starting happen together, so the dialog is on screen before the worker thread
	 * begins.
	 */
	static public WaitDialog show(MainActivity activity, Runnable process, Runnable finish) {
		WaitDialog dialog = new WaitDialog(activity, process, finish);
		dialog.start();
		return dialog;
	}

	@Override
	public void run() {
		mProcess.run();
		// Dismissing and finishing are posted rather than run here, so they happen on the
		// handler's thread instead of the worker thread.
		mActivity.mHandler.post(new Runnable() {
			public void run() {
				mDialog.dismiss();
				mFinish.run();
			}
		});
	}
}
