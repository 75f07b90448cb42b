/*
 * Shows a dialog asking for a new theme's name and a theme to copy from, and asks the owning
 * ThemePage to create it when OK is pressed. The name field is pre-filled with the first unused
 * name in the series, and the dialog keeps this instance alive as its button listener.
 */
package com.telsafen.android.ui.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaldalia.spidersolitaires.R;

public class NewThemeDialog implements DialogInterface.OnClickListener {
	private final ThemePage mPage;
	private final TextView mNameView;
	private final Spinner mBasedOnSpinner;

	private NewThemeDialog(ThemePage page) {
		mPage = page;

		View view = LayoutInflater.from(page.mActivity).inflate(R.layout.new_theme, null);

		mNameView = view.findViewById(R.id.NewTheme_Name);
		String my_theme = mPage.mActivity.getString(R.string.theme_my);
		String theme_name = my_theme;
		int number = 1;
		// Numbered names start at 2
		while (mPage.isThemeExist(theme_name, false))
			theme_name = my_theme + " " + (++number);

		mNameView.setText(theme_name);

		mBasedOnSpinner = view.findViewById(R.id.NewTheme_BaseTheme);
		mBasedOnSpinner.setAdapter(new ThemeSpinnerAdapter(page.mActivity, page.mThemes, false));

		AlertDialog.Builder dialog = new AlertDialog.Builder(page.mActivity);
		dialog.setView(view);
		dialog.setTitle(R.string.theme_new);
		dialog.setCancelable(true);
		dialog.setPositiveButton(R.string.ok_button, this);
		dialog.setNegativeButton(R.string.cancel_button, null);

		dialog.show();
	}	

	public static void show(ThemePage page) {
		new NewThemeDialog(page);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the OK button reaches here; the spinner position is passed as an index into the
		// page's theme list, the same list the spinner adapter was built from.
		mPage.createTheme(mNameView.getText().toString(), mBasedOnSpinner.getSelectedItemPosition());
	}
}
