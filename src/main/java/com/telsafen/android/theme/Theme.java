/*
 * Lists every themable value as a mutable singleton: each constant belongs to a ThemeGroup, names
 * the ThemeAttribute it sets, and carries either an int color or a float size as its default. The
 * constructors copy that default into the current value, the setters overwrite it, and
 * restoreDefault copies it back and clears any path, which is how the built-in default theme is
 * applied. Since the values live in the enum constants, they are shared across the process and
 * every reader sees each change.
 */
package com.telsafen.android.theme;

import android.graphics.Color;

public enum Theme {
	NORMAL_COLOR(ThemeGroup.NORMAL, 0xFF000000, ThemeAttribute.COLOR) ,
	NORMAL_TEXT_COLOR(ThemeGroup.NORMAL, 0xFFF0F0F0, ThemeAttribute.TEXT_COLOR) ,
	NORMAL_DISABLED_TEXT_COLOR(ThemeGroup.NORMAL, 0xFF808080, ThemeAttribute.DISABLED_COLOR),
		
	HIGHLIGHT_COLOR(ThemeGroup.HIGHLIGHT, 0xFF33B5E5, ThemeAttribute.COLOR) ,
	HIGHLIGHT_TEXT_COLOR(ThemeGroup.HIGHLIGHT, 0xFFF0F0F0, ThemeAttribute.TEXT_COLOR) ,
	HIGHLIGHT_DISABLED_TEXT_COLOR(ThemeGroup.HIGHLIGHT, 0xFF808080, ThemeAttribute.DISABLED_COLOR),
	
	HEADER_COLOR(ThemeGroup.HEADER, 0xA0A0A0A0, ThemeAttribute.COLOR) ,
	HEADER_TEXT_COLOR(ThemeGroup.HEADER, 0xFFFFFFFF, ThemeAttribute.TEXT_COLOR) ,
	
	POPUP_COLOR(ThemeGroup.POPUP, 0xD8000000, ThemeAttribute.COLOR) ,
	POPUP_TEXT_COLOR(ThemeGroup.POPUP, 0xFFF0F0F0, ThemeAttribute.TEXT_COLOR) ,
	POPUP_DISABLED_TEXT_COLOR(ThemeGroup.POPUP, 0xFF808080, ThemeAttribute.DISABLED_COLOR),
	POPUP_BORDER(ThemeGroup.POPUP, 1.0f, ThemeAttribute.BORDER),
	POPUP_BORDER_COLOR(ThemeGroup.POPUP, 0xFFF0F0F0, ThemeAttribute.BORDER_COLOR),
	POPUP_RADIUS(ThemeGroup.POPUP, 4.0f, ThemeAttribute.RADIUS),
	POPUP_PADDING(ThemeGroup.POPUP, 12.0f, ThemeAttribute.PADDING),
	POPUP_CALLOUT(ThemeGroup.POPUP, 16.0f, ThemeAttribute.CALLOUT),
	POPUP_SEPARATOR(ThemeGroup.POPUP, 0xFF707070, ThemeAttribute.SEPARATOR),
	
	TOOLBAR_FIRST_COLOR(ThemeGroup.TOOLBAR, 0xC0808080, ThemeAttribute.FIRST_COLOR),
	TOOLBAR_SECOND_COLOR(ThemeGroup.TOOLBAR, 0xC0000000, ThemeAttribute.SECOND_COLOR),
	TOOLBAR_TEXT_COLOR(ThemeGroup.TOOLBAR, 0xFFF0F0F0, ThemeAttribute.TEXT_COLOR),
	TOOLBAR_DISABLED_TEXT_COLOR(ThemeGroup.TOOLBAR, 0xFF808080, ThemeAttribute.DISABLED_COLOR),
	TOOLBAR_TEXT_SIZE(ThemeGroup.TOOLBAR, 10.0f, ThemeAttribute.TEXT_SIZE),
	
	ARROW_WIDTH(ThemeGroup.ARROW, 3.0f, ThemeAttribute.LINE_WIDTH),
	ARROW_SIZE(ThemeGroup.ARROW, 24.0f, ThemeAttribute.LINE_END),
	ARROW_PRIMARY_COLOR(ThemeGroup.ARROW, Color.RED, ThemeAttribute.FIRST_COLOR),
	ARROW_SECONDARY_COLOR(ThemeGroup.ARROW, Color.MAGENTA, ThemeAttribute.SECOND_COLOR),
	
	PACK_LABEL_COLOR(ThemeGroup.PACK_LABEL, 0xFFFFFFFF, ThemeAttribute.COLOR),
	PACK_LABEL_TEXT_COLOR(ThemeGroup.PACK_LABEL, 0xFF000000, ThemeAttribute.TEXT_COLOR),
	PACK_LABEL_TEXT_SIZE(ThemeGroup.PACK_LABEL, 16.0f, ThemeAttribute.TEXT_SIZE),
	PACK_LABEL_BORDER(ThemeGroup.PACK_LABEL, 2.0f, ThemeAttribute.BORDER),
	PACK_LABEL_BORDER_COLOR(ThemeGroup.PACK_LABEL, Color.BLUE, ThemeAttribute.BORDER_COLOR),
	PACK_LABEL_RADIUS(ThemeGroup.PACK_LABEL, 6.0f, ThemeAttribute.RADIUS),
	PACK_LABEL_PADDING(ThemeGroup.PACK_LABEL, 3.0f, ThemeAttribute.PADDING),
	;
	
	public static final float TEXT_SIZE = 18.0f;
	
	public final ThemeGroup mKey;
	public final ThemeAttribute mAttr;
	/**
	 * Per entry only one of mIntValue and mFloatValue carries its default; the other starts at 0
	 * and changes only if a setter writes it.
	 */
	private int mIntValue;
	private float mFloatValue;
	private String mStringValue;
	
	private final int mDefaultInt;
	private final float mDefaultFloat;
	
	/**
	 * Color entries: the int default is kept and the float side starts at 0.
	 */
	Theme(ThemeGroup key, int color, ThemeAttribute attr) {
		mKey = key;
		mDefaultInt = mIntValue = color;
		mDefaultFloat = mFloatValue = 0;
		mAttr = attr;
	}

	/**
	 * Size entries: the float default is kept and the int side starts at 0.
	 */
	Theme(ThemeGroup key, float value, ThemeAttribute attr) {
		mKey = key;
		mDefaultInt = mIntValue = 0;
		mDefaultFloat = mFloatValue = value;
		mAttr = attr;
	}

	Theme(ThemeGroup key, ThemeAttribute attr) {
		mKey = key;
		mDefaultInt = mIntValue = 0;
		mDefaultFloat = mFloatValue = 0;
		mAttr = attr;
	}
	
	/**
	 * The path has no default, so it returns to null.
	 */
	public void restoreDefault() {
		mIntValue = mDefaultInt;
		mFloatValue = mDefaultFloat;
		mStringValue = null;
	}
	
	/**
	 * Reads mIntValue with no check of mAttr, so on a size entry it gives 0 unless setColor wrote
	 * a value.
	 */
	public int getColor() {
		return mIntValue;
	}
	
	public void setColor(int color) {
		mIntValue = color;
	}
		
	/**
	 * Null until a loaded theme sets it and again after restoreDefault.
	 */
	public String getPath() {
		return mStringValue;
	}
	
	public void setPath(String path) {
		mStringValue = path;
	}
		
	/**
	 * Reads mFloatValue with no check of mAttr, so on a color entry it gives 0 unless setSize
	 * wrote a value.
	 */
	public float getSize() {
		return mFloatValue;
	}
	
	public void setSize(float size) {
		mFloatValue = size;
	}
}
