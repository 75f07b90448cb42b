/*
 * Names the sections of a theme file, each an XML element tag plus a title resource, and finds the
 * Theme entries belonging to a section by scanning Theme.values() for a matching mKey.
 */
package com.telsafen.android.theme;

import com.jaldalia.spidersolitaires.R;

public enum ThemeGroup {
	BACKGROUND("Background", R.string.theme_group_background),
	TOOLBAR("Toolbar", R.string.theme_group_toolbar),
	NORMAL("Normal", R.string.theme_group_normal),
	HEADER("Header", R.string.theme_group_header),
	HIGHLIGHT("Highlight", R.string.theme_group_highlight),
	POPUP("Popup", R.string.theme_group_popups),
	POPUP_BUTTON("PopupButton", R.string.theme_group_popups_buttons),
	ARROW("Arrow", R.string.theme_group_arrow),
	PACK_LABEL("PackLabel", R.string.theme_group_pack_label);

	public final String TAG;
	public final int TITLE_ID;

	ThemeGroup(String tag, int title_id) {
		TAG = tag;
		TITLE_ID = title_id;
	}
	
	public int getElementCount() {
		int result = 0;
		for (Theme theme : Theme.values())
			if (theme.mKey == this)
				result++;
		
		return result;
	}
	
	/**
	 * The index counts only this group's entries, in Theme declaration order; an index below zero
	 * or at least getElementCount() returns null.
	 */
	public Theme getElement(int index) {
		int n = 0;
		for (Theme theme : Theme.values())
			if (theme.mKey == this) {
				if (n == index)
					return theme;
				
				n++;
			}

		return null;
	}
}
