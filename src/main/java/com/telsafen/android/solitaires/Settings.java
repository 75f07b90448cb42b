/*
 * Wraps the app's default SharedPreferences in typed getters and setters that fall back to a
 * default whenever a read fails, for example when a key holds a value of another type. The
 * constructor runs a one-time upgrade of stored values, chosen by a stored version number, before
 * any other access. Each put, remove and setter commits its own editor straight away, while
 * getEditor hands out an uncommitted editor for batched writes. Some getters decode compound
 * values: a ';'-separated integer list and a theme reference that names either a built-in theme or
 * a file.
 */
package com.telsafen.android.solitaires;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.theme.BuildinTheme;
import com.telsafen.android.theme.ThemeData;
import com.telsafen.android.theme.ThemeFile;

import java.util.Scanner;

@SuppressLint("CommitPrefEdits")
public class Settings {
	/**
	 * Ordered version numbers for the stored settings layout; the constructor's switch compares
	 * the stored number against these.
	 */
	@SuppressWarnings("unused")
	private final static int SETTINGS_VERSION_1_x_x = 0,
			                 SETTINGS_VERSION_2_0_0 = 1,
			                 SETTINGS_VERSION_2_0_2 = 2,
			                 SETTINGS_VERSION_2_1_0 = 3,
			                 SETTINGS_VERSION_3_0_0 = 4,
			                 SETTINGS_VERSION = SETTINGS_VERSION_3_0_0;

	public static final int DEFAULT_ORIENTATION = 0;
	public static final int DEFAULT_AUTOPLAY = 1;
	public static final int DEFAULT_LANDSCAPE_TOOLBAR = 0;


	public static final String DONT_ASK_START_KEY		 = "DONT_ASK_START",
							   DONT_ASK_RESTART_KEY		 = "DONT_ASK_RESTART",
							   DONT_ASK_REDEAL_KEY		 = "DONT_ASK_REDEAL",
							   HIDE_DONT_ASK_CHECKBOX_KEY= "HIDE_DONT_ASK_CHECKBOX",
							   HIDE_PACK_REDEAL_KEY		 = "HIDE_PACK_REDEAL",
							   HIDE_PACK_SIZE_KEY		 = "HIDE_PACK_SIZE",
							   HIDE_TIMER_KEY     		 = "HIDE_TIMER",
							   THEME_FILE_KEY			 = "THEME_FILE",
							   ORIENTATION_KEY			 = "Orientation",
						       MIRROR_LAYOUT_KEY		 = "MirrorLayout",
							   SOUND_LEVEL_KEY			 = "SOUND_LEVEL",
							   ANIMATION_KEY			 = "Animation",
							   DEAL_ANIMATION_KEY		 = "DealAnimation",
							   MOVE_BY_TAPPING_KEY		 = "MOVE_BY_TAPPING",
							   DOUBLE_BACK_TO_EXIT_KEY   = "DOUBLE_BACK_TO_EXIT",
							   BACKUP_STATISTICS_KEY	 = "BACKUP_STATISTICS",
							   AUTOPLAY_KEY				 = "AUTOPLAY1_2",

							   GAME_ITEM_CLICK_KEY		= "GAME_ITEM_CLICK";

	public static final int    GAME_ITEM_CLICK_MENU     = 0,
		                       GAME_ITEM_CLICK_START    = 1,

							   AUTOPLAY_OFF             = 0,
							   AUTOPLAY_ON              = 1,
							   AUTOPLAY_COLLECT_ALL     = 2;

	public static final String VICTORY_SOUND_KEY		= "VICTORY_SOUND",
							   SELECT_VICTORY_SOUND_KEY	= "SELECT_VICTORY_SOUND";

	public static final String LAST_RAND_KEY			   = "LAST_RAND";

	private static final String SETTINGS_VERSION_KEY	   = "SETTINGS_VERSION",
								CURRENT_GAME_ID_KEY		   = "CURRENT_GAME_ID",
								LAST_BACKUP_DATE           = "LAST_BACKUP_DATE",
								MOVE_SOUND_KEY             = "MOVEMENT_SOUND",
								LANDSCAPE_TOOLBAR_KEY      = "LANDSCAPE_TOOLBAR";

	public static final String CUSTOMIZATION_KEY          = "CUSTOMIZATION";

    public static final boolean DOUBLE_BACK_TO_EXIT_DEFAULT = false;

	private final SharedPreferences mPreferences;

	public Settings(Context context) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		try {

		   // A missing version key counts as the oldest layout, so every upgrade step runs.
		   int version = getInt(SETTINGS_VERSION_KEY, SETTINGS_VERSION_1_x_x);
		   // Settings already at the current layout skip the upgrade and write nothing.
		   if (version == SETTINGS_VERSION) return;

		   SharedPreferences.Editor editor = mPreferences.edit();

		   // Cases fall through so every upgrade step after the stored version is applied
		   switch (version) {
				 case SETTINGS_VERSION_1_x_x:
				 	  convertStringKeyToInt(editor, AUTOPLAY_KEY, DEFAULT_AUTOPLAY);
					  convertStringKeyToInt(editor, LANDSCAPE_TOOLBAR_KEY, DEFAULT_LANDSCAPE_TOOLBAR);
					  convertStringKeyToInt(editor, GAME_ITEM_CLICK_KEY, GAME_ITEM_CLICK_MENU);

					  // An old boolean movement-sound switch that was off becomes sound level 0;
					  // the old key is then dropped whatever its value was.
					  if (mPreferences.contains(MOVE_SOUND_KEY)) {
						  try {
							  if (!mPreferences.getBoolean(MOVE_SOUND_KEY, false))
								  editor.putInt(SOUND_LEVEL_KEY, 0);
						  }
						  catch (ClassCastException ignor) {
							  ignor.printStackTrace();
						  }
						  editor.remove(MOVE_SOUND_KEY);
					  }
				 case SETTINGS_VERSION_2_0_0:
					  editor.remove("SMALL_VALUE_FONT");
					  editor.remove("NORMAL_VALUE_FONT");
				 case SETTINGS_VERSION_2_0_2:
				 	  convertStringKeyToInt(editor, ORIENTATION_KEY, DEFAULT_ORIENTATION);
				 // Versions with no matching case, including the current one, skip every step and
				 // only get the version stamp.
				 case SETTINGS_VERSION_2_1_0:
					  CardData.convertFontSizeKey(context, "SMALL_VALUE_FONT");
				 	  CardData.convertFontSizeKey(context, "NORMAL_VALUE_FONT");
		   }
		   // The version is stamped in the same commit as the upgrade edits, so an exception
		   // before this point leaves the version unchanged and the upgrade runs again on the next
		   // construction.
		   editor.putInt(SETTINGS_VERSION_KEY, SETTINGS_VERSION);
		   editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites a value stored as a String into an int under the same key, staging the change on
	 * the caller's editor. A numeric string such as "2" becomes 2. A non-numeric or null string
	 * becomes default_value. A value that is already an int is left alone. Any other stored type
	 * is replaced by default_value. An absent key stays absent.
	 */
	private void convertStringKeyToInt(SharedPreferences.Editor editor, String key, int default_value) {
	   if (mPreferences.contains(key)) {
		   int int_value = default_value;
		   try {
			   String str_value = mPreferences.getString(key, null);
			   if (str_value != null) try {
				   int_value = Integer.parseInt(str_value);
			   } catch (NumberFormatException e) {
				   e.printStackTrace();
			   }
		   } catch (ClassCastException ignor) {
			   // The value is already stored as an int: leave it as it is
			   try {
				   // getInt succeeding proves the value is already an int, so nothing is staged.
				   mPreferences.getInt(key, default_value);
				   return;
			   } catch (ClassCastException ignor2) {/*Ignor*/}
		   } catch (Exception e) {
			   e.printStackTrace();
		   }

		   editor.remove(key);
		   editor.putInt(key, int_value);
	   }
	}

	public String getString(String key) {
		return getString(key, null);
	}

	/**
	 * Any failed read, such as the key holding a non-String value, yields default_str.
	 */
	public String getString(String key, String default_str) {
		try {
			return mPreferences.getString(key, default_str);
		} catch (Exception e) {
			return default_str;
		}
	}

	/**
	 * A null value deletes the key instead of storing it.
	 */
	public void putString(String key, String value) {
		SharedPreferences.Editor editor = mPreferences.edit();
		if (value != null)
			editor.putString(key, value);
		else
			editor.remove(key);
		editor.commit();
	}

	/**
	 * Returns defValue both when the key is absent and when it holds a non-int value.
	 */
	public int getInt(String key, int defValue) {
		try {
			return mPreferences.getInt(key, defValue);
		} catch (Exception e) {
			return defValue;
		}
	}

	public void putInt(String key, int value) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		try {
			return mPreferences.getBoolean(key, defValue);
		} catch (Exception e) {
			return defValue;
		}
	}

	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * The caller owns this editor and must commit or apply it; nothing is written otherwise.
	 */
	public SharedPreferences.Editor getEditor() {
		return mPreferences.edit();
	}

	public void remove(String key) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.remove(key);
		editor.commit();
	}

	public boolean isDealAnimation() {
	   return getBoolean(DEAL_ANIMATION_KEY, true);
	}

	public boolean isAnimation() {
	   return getBoolean(ANIMATION_KEY, true);
	}

	public boolean isMirrorLayout() {
	   return getBoolean(MIRROR_LAYOUT_KEY, false);
	}

	public boolean isHidePackSize() {
	   return getBoolean(HIDE_PACK_SIZE_KEY, false);
	}

	public boolean isHideTimer() {
        return getBoolean(HIDE_TIMER_KEY, false);
    }

	public boolean isHidePackRedeal() {
	   return getBoolean(HIDE_PACK_REDEAL_KEY, false);
	}

	public boolean isMoveByTapping() {
	   return getBoolean(MOVE_BY_TAPPING_KEY, false);
	}

    public boolean isDoubleBackToExit() {
		return getBoolean(DOUBLE_BACK_TO_EXIT_KEY, DOUBLE_BACK_TO_EXIT_DEFAULT);
	}

	/**
	 * Movement sound has no switch of its own: it counts as enabled for any sound level above 0,
	 * and the default level is 5.
	 */
	public boolean isEnableMovementSound() {
		return getSoundLevel() > 0;
	}

	public int getOrientation() {
	   return getInt(ORIENTATION_KEY, DEFAULT_ORIENTATION);
	}

	public int getSoundLevel() {
	   return getInt(SOUND_LEVEL_KEY, 5);
	}

	public int getAutoplay() {
	   return getInt(AUTOPLAY_KEY, DEFAULT_AUTOPLAY);
	}

	public int getGameItemClickAction() {
	   return getInt(GAME_ITEM_CLICK_KEY, GAME_ITEM_CLICK_MENU);
	}

	public int getLandscapeToolbar() {
	   return getInt(LANDSCAPE_TOOLBAR_KEY, DEFAULT_LANDSCAPE_TOOLBAR);
	}

	/**
	 * Returns null while victory sound is off. Otherwise it returns the trimmed selection, which
	 * is an empty string when none is stored.
	 */
	public String getVictorySound() {
  	  if (getBoolean(VICTORY_SOUND_KEY, false)) {
		  String names = getString(SELECT_VICTORY_SOUND_KEY, "");
		  names = names.trim();
		  return names;
  	  }
	  else return null;
	}

	public boolean isBackupEnabled() {
		return getBoolean(BACKUP_STATISTICS_KEY, true);
	}

	/**
	 * Returns 0 when no backup time is stored or the stored value is not a long.
	 */
	public long getLastBackupTime() {
	  try {
		  return mPreferences.getLong(LAST_BACKUP_DATE, 0);
	  } catch (Exception e) {
		  return 0;
	  }
	}

	public void setLastBackupTime(long backup_time) {
		SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(LAST_BACKUP_DATE, backup_time);
        editor.commit();
    }

	/**
	 * Parses the ';'-separated list into last_rand and returns how many entries it filled,
	 * stopping when the array is full. Tokens that are not numbers are skipped. For example
	 * "12;7;x;3;" with a 4-slot array fills 12, 7, 3 and returns 3. It returns 0 when nothing is
	 * stored.
	 */
	public int getLastRand(int[] last_rand) {
		String data = getString(LAST_RAND_KEY);
		if (data == null) return 0;
		Scanner scan = new Scanner(data);
		scan.useDelimiter(";");
		int count = 0;
		while (scan.hasNext() && (count < last_rand.length)) try {
			last_rand[count] = Integer.parseInt(scan.next());
			count++;
		} catch (NumberFormatException e) {
			/* Ignor */
		}
		return count;
	}

	/**
	 * Writes values up to the first zero, each followed by ';'; for example {12, 7, 0, 5} stores
	 * "12;7;". A leading zero stores nothing and keeps the earlier list.
	 */
	public void putLastRand(int[] last_rand) {
		StringBuilder data = new StringBuilder();
		for (int value: last_rand) {
			if (value == 0)
				break;
			data.append(value);
			data.append(';');
		}
		if (data.length() > 0)
			putString(LAST_RAND_KEY, data.toString());
	}

    public String getCustomizationData() {
        return getString(CUSTOMIZATION_KEY, null);
    }

    public void setCustomizationData(String data) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if (data == null)
            editor.remove(CUSTOMIZATION_KEY);
		else
            editor.putString(CUSTOMIZATION_KEY, data);
        editor.commit();
    }

	/**
	 * Resolves the stored theme reference. "*0" or "*1" gives that built-in theme, and any other
	 * text is opened as a theme file path. An absent key, an unparsable index or an index outside
	 * 0..1 falls back to built-in theme 0.
	 */
	public ThemeData getThemeFile(Context context) {
	   String filename = getString(THEME_FILE_KEY);
       ThemeData file = null;
	   if (filename != null) {
		   filename = filename.trim();
		   // "*<index>" selects a built-in theme, anything else is a theme file path
		   if (filename.charAt(0) == '*') try {
			   int theme_id = Integer.parseInt(filename.substring(1));
			   if ((theme_id >= 0) && (theme_id < 2))
				   file = new BuildinTheme(context, theme_id);
		   } catch (NumberFormatException e) {
			   e.printStackTrace();
		   }
		   else file = new ThemeFile(context, filename);
	   }
	   if (file == null)
	   	  file = new BuildinTheme(context, 0);
	   return file;
	}

	/**
	 * Stores the theme's file name, which getThemeFile later reads back; null clears it, so the
	 * default built-in theme is used.
	 */
	public void setThemeFile(ThemeData file) {
	   SharedPreferences.Editor editor = mPreferences.edit();
       if (file == null)
	       editor.remove(THEME_FILE_KEY);
	   else
	       editor.putString(THEME_FILE_KEY, file.getFilename());
	   editor.commit();
    }

	public void setCurrentGameId(int game_id) {
		putInt(CURRENT_GAME_ID_KEY, game_id);
	}

	public void deleteCurrentGameId() {
		remove(CURRENT_GAME_ID_KEY);
	}

	/**
	 * -1 means no current game is recorded.
	 */
	public int getCurrentGameId() {
		return getInt(CURRENT_GAME_ID_KEY, -1);
	}
}
