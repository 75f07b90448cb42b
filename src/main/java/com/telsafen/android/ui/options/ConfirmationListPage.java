/*
 * Builds the confirmation settings list from four boolean flags, each added with a settings key, a
 * formatted label and false.
 */
package com.telsafen.android.ui.options;

import com.telsafen.android.ui.MainActivity;
import com.jaldalia.spidersolitaires.R;

public class ConfirmationListPage extends SettingsList {
	public ConfirmationListPage(MainActivity activity) {
		super(activity, R.string.confirmation);
		
		// The first three labels fill the shared do_not_ask_confirmation text with the name of the
		// start, restart or redeal menu item.
		addFlagItem("DONT_ASK_START", 
				    activity.getString(R.string.do_not_ask_confirmation, activity.getString(R.string.start_menu_item)),
				    false);

		addFlagItem("DONT_ASK_RESTART", 
			    	activity.getString(R.string.do_not_ask_confirmation, activity.getString(R.string.restart_menu_item)),
			    	false);
		
		addFlagItem("DONT_ASK_REDEAL", 
			    	activity.getString(R.string.do_not_ask_confirmation, activity.getString(R.string.redeal_menu_item)),
			    	false);
		
		addFlagItem("HIDE_DONT_ASK_CHECKBOX", 
			    	activity.getString(R.string.hide_do_not_ask_again, activity.getString(R.string.do_not_ask_again)),
			    	false);
	}
}
