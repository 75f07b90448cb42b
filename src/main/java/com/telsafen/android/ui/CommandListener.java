package com.telsafen.android.ui;

/**
 * Receives toolbar and menu commands; data is null for toolbar buttons.
 */
public interface CommandListener {
	void doCommand(int command, Object data);
}
