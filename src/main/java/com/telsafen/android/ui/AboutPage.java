/*
 * Shows the about screen: the base class inflates the about layout under a titled header, then the
 * text view gets the normal text color and the about text.
 */
package com.telsafen.android.ui;

import android.widget.TextView;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Theme;
import com.jaldalia.spidersolitaires.R;

public class AboutPage extends BaseActivityPage {
	
	public AboutPage(MainActivity activity) {
		super(activity, R.layout.about_view, R.string.about);
		
		TextView text_view = getPageView().findViewById(R.id.About_Text);
		text_view.setTextColor(Theme.NORMAL_TEXT_COLOR.getColor());
		text_view.setText(Utils.getAboutText(activity));
	}
}
