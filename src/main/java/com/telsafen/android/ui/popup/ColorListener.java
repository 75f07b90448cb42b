package com.telsafen.android.ui.popup;

/**
 * The colour a ColorPopup edits. setColor is called live while editing, storeColor to keep it.
 */
public interface ColorListener {
	int getColor();

	void setColor(int color);

	void storeColor();
}
