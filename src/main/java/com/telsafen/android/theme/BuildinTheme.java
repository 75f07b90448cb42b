/*
 * Supplies the two built-in themes: index 0 resets every Theme entry to its coded default, and
 * index 1 parses the light.theme asset through the inherited load(InputStream). These themes are
 * read-only, so store reports false and delete does nothing. Their filename is the '*' marker plus
 * the index, e.g. "*1".
 */
package com.telsafen.android.theme;

import android.content.Context;

import com.jaldalia.spidersolitaires.R;

import java.io.IOException;
import java.io.InputStream;

public class BuildinTheme extends ThemeLoader implements ThemeData {
	public static final int LIGHT_THEME = 1;
	public static final int DEFAULT_DARK_THEME = 0;
	public static final int THEME_COUNT = 2;

	public static final char MARKER = '*';

	private final int mThemeIndex;
	private final Context mContext;
	
	public BuildinTheme(Context context, int index) {
		mContext = context;
		mThemeIndex = index;
	}

	@Override
	public String getName() {
		// Any other index gives a null name.
		String name = null;
		switch (mThemeIndex) {
		case DEFAULT_DARK_THEME : 
			name = mContext.getString(R.string.theme_default);
			break;			
		case LIGHT_THEME  : 
			name = mContext.getString(R.string.theme_light);
			break;
		} 
		return name;
	}

	@Override
	public String getFilename() {
		return MARKER + String.valueOf(mThemeIndex);
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean load() {
		boolean result = false;
		switch (mThemeIndex) {
		case DEFAULT_DARK_THEME : 
			for (Theme theme : Theme.values())
				theme.restoreDefault();
			result = true;
			break;
			
		case LIGHT_THEME : {
			try {
				InputStream stream = mContext.getAssets().open("light.theme");
				result = load(stream);
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		} 
		// Unknown indexes, or a failed asset read, return false.
		return result;
	}

	@Override
	public boolean store() {
		return false;
	}

	@Override
	public void delete() {
	}
}
