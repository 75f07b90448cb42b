/*
 * Builds the game-options page: seven on/off flags, four multiple-choice popups and one more flag,
 * each saved under its key with the default given last. Changes to orientation, toolbar side or
 * mirroring are passed to the activity so the screen updates at once; other keys are only saved.
 */
package com.telsafen.android.ui.options;

import com.telsafen.android.ui.MainActivity;
import com.jaldalia.spidersolitaires.R;

public class GameStylePage extends SettingsList {
	public GameStylePage(MainActivity activity) {
		super(activity, R.string.game_options_group);
		
		addFlagItem("MirrorLayout", R.string.pref_text_mirror, false);
		addFlagItem("Animation", R.string.pref_text_animation, true);
		addFlagItem("DealAnimation", R.string.pref_text_deal_animation, true);
		addFlagItem("MOVE_BY_TAPPING", R.string.pref_text_move_by_tapping, false);
		addFlagItem("HIDE_PACK_SIZE", R.string.pref_text_hide_pack_size, false);
		addFlagItem("HIDE_PACK_REDEAL", R.string.pref_text_hide_pack_redeal, false);
		addFlagItem("HIDE_TIMER", R.string.pref_text_hide_timer, false);

		// No value array is passed, so each popup stores the chosen index and the default is an
		// index too; autoplay starts on its second entry (1).
		addPopupItem("AUTOPLAY1_2", R.string.pref_text_autoplay, 0, 
				new int[]{ R.string.off_item, R.string.on_item, R.string.collect_all_item }, 1);
		
		addPopupItem("Orientation", R.string.pref_text_orientation, 0, 
				new int[]{ R.string.default_item, R.string.portrait_item, 
				R.string.landscape_item, R.string.sensor_item }, 0 );

		addPopupItem("LANDSCAPE_TOOLBAR", R.string.pref_landscape_toolbar_title, R.string.pref_landscape_toolbar_summary, 
				new int[]{ R.string.left_side_item, R.string.right_side_item }, 0 );

		addPopupItem("GAME_ITEM_CLICK", R.string.pref_text_game_item_click, 0, 
				new int[]{ R.string.pref_item_show_game_menu, R.string.pref_item_start_game }, 0);
		
		addFlagItem("DOUBLE_BACK_TO_EXIT", R.string.pref_text_double_back_to_exit, false);
	}
	
	@Override
	public void changedIntKey(String key, int value) {
		// Int keys come only from popup choices; orientation and toolbar side need the activity to
		// apply them again.
		if (key.equals("Orientation"))
			mActivity.setOrientation();
		else if (key.equals("LANDSCAPE_TOOLBAR"))
			mActivity.updatePlayPageLayout();
	}
	
	@Override
	public void changedBooleanKey(String key, boolean value) {
		if (key.equals("LANDSCAPE_TOOLBAR") || key.equals("MirrorLayout"))
			mActivity.updatePlayPageLayout();
	}
}
