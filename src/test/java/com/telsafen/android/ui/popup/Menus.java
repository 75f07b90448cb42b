package com.telsafen.android.ui.popup;

import com.telsafen.android.ui.MainActivity;

/**
 * Taps a row of the shown menu popup, found by its command, as a finger does.
 */
public final class Menus {

	public static void tap(MainActivity activity, int command) {
		MenuPopup menu = (MenuPopup)activity.mPopupLayer.getContent();
		int row = 0;
		while (menu.mMenuItems.get(row).getCommand() != command)
			row++;
		int y = (2 * row + 1) * menu.getHeight() / (2 * menu.mMenuItems.size());
		menu.touchDown(1, y);
		menu.touchUp(1, y);
	}
}
