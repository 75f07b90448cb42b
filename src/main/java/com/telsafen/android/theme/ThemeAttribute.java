/*
 * Lists the editable theme properties, each with the XML attribute tag its value is stored under,
 * a value type and a string resource for its title; ThemeLoader and ThemeFile switch on TYPE to
 * choose how a value is parsed and written.
 */
package com.telsafen.android.theme;

import com.jaldalia.spidersolitaires.R;

public enum ThemeAttribute {
	// type: 0 - color, 1 - size, 2 - text size
	COLOR("Color", 0, R.string.theme_color),
	TEXT_COLOR("Text", 0, R.string.theme_text_color),
	DISABLED_COLOR("DisabledText", 0, R.string.theme_disabled_color),
	BORDER("Border", 1, R.string.theme_border),
	BORDER_COLOR("BorderColor", 0, R.string.border_color),
	RADIUS("Radius", 1, R.string.theme_radius),
	PADDING("Padding", 1, R.string.theme_padding),
	CALLOUT("Callout", 1, R.string.theme_callout),
	SEPARATOR("Separator", 0, R.string.theme_separator),
	FIRST_COLOR("FirstColor", 0, R.string.first_color),
	SECOND_COLOR("SecondColor", 0, R.string.second_color),
	TEXT_SIZE("TextSize", 2, R.string.theme_text_size),
	LINE_WIDTH("LineWidth", 1, R.string.theme_line_width),
	LINE_END("LineEnd", 1, R.string.theme_line_end_size);

	/**
	 * Attribute name read back by ThemeLoader, so renaming it makes values in existing theme files
	 * load as defaults.
	 */
	public final String TAG;
	public final int TYPE;
	public final int TITLE_ID;

	ThemeAttribute(String tag, int type, int title_id) {
		TAG = tag;
		TYPE = type;
		TITLE_ID = title_id;
	}
}
