/*
 * Tracks which theme is active for the MainActivity and gathers the themes a user can pick from.
 * loadThemeFile reads the saved choice from the activity's settings and loads it, getThemes lists
 * built-in themes followed by theme files, and setCurrentTheme loads a new choice, saves it and
 * has the activity refresh its menu icon and apply the theme. The current theme stays null until
 * loadThemeFile, getCurrentTheme or setCurrentTheme sets it.
 */
package com.telsafen.android.theme;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.MainActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

public class ThemeManager {
	private final MainActivity mActivity;
	private ThemeData mCurrentTheme;
	
	public ThemeManager(MainActivity activity) {
		mActivity = activity;
	}
	
	public void loadThemeFile() {		
		mCurrentTheme = mActivity.mSettings.getThemeFile(mActivity);
	
		// Settings may return null, and then nothing is loaded; getCurrentTheme later falls back
		// to the default dark built-in theme.
		if (mCurrentTheme != null) 
			mCurrentTheme.load();
	}
	
	public void getThemes(Vector<ThemeData> dst) {
		dst.clear();
		// two built-in themes
		for (int i = 0; i < BuildinTheme.THEME_COUNT; i++)
			dst.add(new BuildinTheme(mActivity, i));
		
		dst.addAll(getAllFiles());
	}

	/**
	 * Private-folder files are listed first; a home-folder file is added only when no private one
	 * has the same name, and its constructor copies it into private storage, with files that fail
	 * to copy skipped. If getHomeFolder throws, the private files are returned unsorted.
	 */
	private Vector<ThemeFile> getAllFiles() {
		Vector<ThemeFile> result = new Vector<ThemeFile>();

		try {
			File data_folder = mActivity.getFilesDir();
			FilenameFilter filter = new ThemeFilenameFilter();

			File[] list_files = data_folder != null 
					? data_folder.listFiles(filter) : null; 

			if (list_files != null)
				for (File file : list_files) 
					result.add(new ThemeFile(mActivity, file.getName()));

			File home_folder = Utils.getHomeFolder(); 
			list_files = home_folder != null 
					? home_folder.listFiles(filter) : null; 

			if (list_files != null)
				for (File file : list_files) {
					boolean exist = false;
					for (ThemeFile theme : result)
						if (theme.equals(file)) {
							exist = true;
							break;
						}
					
					if (!exist) {
						try {
							result.add(new ThemeFile(mActivity, file));
						} catch (Exception e) {
						}
					}
				}
			Collections.sort(result);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;		
	}
	
	public ThemeData getCurrentTheme() {
		if (mCurrentTheme == null)
			mCurrentTheme = new BuildinTheme(mActivity, BuildinTheme.DEFAULT_DARK_THEME);
		
		return mCurrentTheme;
	}
	
	public void setCurrentTheme(ThemeData theme) {
		// A null theme or one whose load fails is replaced by the default dark built-in theme,
		// which is loaded and saved in its place.
		if (theme != null && theme.load())
			mCurrentTheme = theme;
		else {
			mCurrentTheme = new BuildinTheme(mActivity, BuildinTheme.DEFAULT_DARK_THEME);
			mCurrentTheme.load();
		}
		mActivity.mSettings.setThemeFile(mCurrentTheme);
		mActivity.updateMenuIcon();
		mActivity.applyTheme();
	}

	public void store(){
		if (mCurrentTheme != null)
			mCurrentTheme.store();
	}
	
	private static final class ThemeFilenameFilter implements FilenameFilter {
		private Locale mLocale = Locale.getDefault();
		
		@Override
		public boolean accept(File dir, String filename) {
		    // Needs a name longer than the extension that ends in ".theme" in any case:
		    // "Dark.THEME" passes, ".theme" alone does not.
		    return (filename.length() > ThemeFile.THEME_EXT.length()) &&
		    		filename.toLowerCase(mLocale).endsWith(ThemeFile.THEME_EXT);
		}
	}

}
