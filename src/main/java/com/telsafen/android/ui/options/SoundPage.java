package com.telsafen.android.ui.options;

import android.widget.TextView;

import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.MainActivity;
import com.telsafen.android.ui.popup.MenuPopupItem;
import com.jaldalia.spidersolitaires.R;

/**
 * Options page with the sound level. SoundLevel stores the level itself, and MoveSound reads it on
 * every sound, so the page has nothing to apply.
 */
public class SoundPage extends BaseActivityPage {

	public SoundPage(MainActivity activity) {
		super(activity, R.layout.options_sound, R.string.sound);
	}

	@Override
	public void applyTheme() {
		super.applyTheme();
		((TextView)getPageView().findViewById(R.id.SoundPage_Label)).setTextColor(Theme.NORMAL_TEXT_COLOR.getColor());
		// The bars are drawn in theme colours.
		getPageView().findViewById(R.id.SoundPage_Level).invalidate();
	}

	@Override
	public MenuPopupItem[] getMenu() {
		return OptionsMainPage.getOptionsPageMenu(mActivity);
	}
}
