/*
 * Shows a cancellable yes/no dialog for a string resource. Unless the HIDE_DONT_ASK_CHECKBOX
 * setting is on, it adds a checkbox whose state goes straight into the activity settings under the
 * given key. The yes listener runs only from the positive button, while the negative button just
 * closes the dialog.
 */
package com.telsafen.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jaldalia.spidersolitaires.R;

public class Question implements CompoundButton.OnCheckedChangeListener {
	private final MainActivity mActivity;
	private final String mDontShowKey;

	private Question(MainActivity activity, String dont_show_key)
	{
		mActivity = activity;
		mDontShowKey = dont_show_key;
	}
	
	public static void show(MainActivity activity, int message_id, String dont_show_key, DialogInterface.OnClickListener yes_listener)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		// With the checkbox hidden, only the plain message is shown and the key is never written.
		if (activity.mSettings.getBoolean("HIDE_DONT_ASK_CHECKBOX", false))
			dialog.setMessage(message_id);
		else {
			View view = LayoutInflater.from(activity).inflate(R.layout.question, null);
			TextView text_view = view.findViewById(R.id.Question_Text);
			if (text_view != null)
				text_view.setText(message_id);
		
			CheckBox check_box = view.findViewById(R.id.Question_CheckBox);
			if (check_box != null)
				check_box.setOnCheckedChangeListener(new Question(activity, dont_show_key));
				
			dialog.setView(view);
		}

		dialog.setCancelable(true);
		dialog.setPositiveButton(R.string.yes, yes_listener);
		dialog.setNegativeButton(R.string.no, null);
		
		dialog.show();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		mActivity.mSettings.putBoolean(mDontShowKey,  isChecked);			
	}
}
