package com.telsafen.android.theme;

/**
 * A theme that can be listed, loaded and stored: built in or from a file.
 */
public interface ThemeData {
	String getName();

	/**
	 * The name stored in the settings: "*" and the index for a built-in theme.
	 */
	String getFilename();

	boolean isEditable();

	boolean load();

	boolean store();

	void delete();
}
