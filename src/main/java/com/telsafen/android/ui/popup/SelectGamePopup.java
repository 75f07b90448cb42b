/*
 * Menu popup offering start, demo and rules commands for one built-in game, titled with the game's
 * name and anchored at the given point.
 */
package com.telsafen.android.ui.popup;

import com.telsafen.android.select.BuildinGameInfo;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.ui.CommandListener;
import com.telsafen.android.ui.MainActivity;
import com.jaldalia.spidersolitaires.R;

public class SelectGamePopup extends MenuPopup {

	public SelectGamePopup(MainActivity activity, CommandListener listener, BuildinGameInfo game, int x, int y) {
		super(activity, listener, game);
		
		addItem(Command.START, R.string.play_menu_item, R.drawable.icon_start);
		addItem(Command.DEMO, R.string.demo_menu_item, R.drawable.icon_demo);
		addItem(Command.RULES, R.string.rules, R.drawable.icon_rules);
		
		setTitle(game.getName());
		mAnchorY = y;
		mAnchorX = x;
	}

	@Override
	public int getPreferredCallout() {
		// Large displays and landscape layers ask for the box right of the anchor; otherwise any
		// side may be used.
		if ((mActivity.getDisplayDiagonal() >= 6.0f) || (mActivity.mPopupLayer.getWidth() > mActivity.mPopupLayer.getHeight()))
			return LEFT_CALLOUT;
		return ANY_CALLOUT;
	}
}
