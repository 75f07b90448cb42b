/*
 * Lists the five built-in typefaces followed by the .ttf files found under /system/fonts as one
 * spinner list, and keeps the chosen entry in the activity's settings. Positions 0–4 map to the
 * built-in faces and position 5 onward to scanned files in directory listing order. getFontById,
 * getNameById, setCurrentId and the adapter methods all share that numbering. The constructor
 * restores the saved choice while it scans, and setCurrentId then updates both the current face
 * and the stored keys.
 */
package com.telsafen.android.cards;

import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.telsafen.android.solitaires.Settings;
import com.telsafen.android.ui.MainActivity;
import com.jaldalia.spidersolitaires.R;

import java.io.File;
import java.util.Vector;

public class ValueFontManager implements SpinnerAdapter {
	private static final String 
		VALUE_FONT_KEY      = "VALUE_FONT",
		VALUE_FONT_PATH_KEY = "VALUE_FONT_PATH";

	private static final Typeface[] SYSTEM_FONTS = { 
		Typeface.DEFAULT,  
		Typeface.DEFAULT_BOLD, 
		Typeface.MONOSPACE, 
		Typeface.SANS_SERIF, 
		Typeface.SERIF };

	private static final String[] SYSTEM_FONT_NAMES = {
		"Default", 
		"Bold", 
		"Monospace", 
		"Sans serif", 
		"Serif" };

	/**
	 * One scanned font file: its face, the absolute path that is used as the persisted key, and
	 * its display name.
	 */
	private static class TtfFont {
		final Typeface mFont;
		final String 
			mPath, 
			mName;

		TtfFont(File path) {
			mFont = Typeface.createFromFile(path);
			mPath = path.getAbsolutePath();
			String name = path.getName();
			// Drops the last four characters (the extension), so "abc.ttf" is shown as "abc".
			mName = name.substring(0, name.length() - 4);
		}
	}

	private final MainActivity mActivity;
	private final Vector<TtfFont> mTtfFonts = new Vector<TtfFont>();
	private int mCurrentId;
	private Typeface mCurrent;
	private final Vector<DataSetObserver> mDataSetObserver = new Vector<DataSetObserver>();

	public ValueFontManager(MainActivity activity) {
		mActivity = activity;
		String current_path = null;

		// A stored id outside 0–4 marks a file font. Its path is matched during the scan below; if
		// no scanned file matches, the choice falls back to Default with id 0.
		int id = mActivity.mSettings.getInt(VALUE_FONT_KEY, 0);
		
		if (id >= 0 && id < SYSTEM_FONTS.length) {
			mCurrent = SYSTEM_FONTS[id];
			mCurrentId = id;
		}
		else {
			mCurrent = SYSTEM_FONTS[0];
			mCurrentId = 0;
			current_path = mActivity.mSettings.getString(VALUE_FONT_PATH_KEY);
		}

		File font_dir = new File("/system/fonts");		 
		for (File file:font_dir.listFiles()) {
			String name = file.getName();
			// The extension match ignores case, so .TTF files are included too. A file whose face
			// cannot be created is dropped by the empty catch and takes no position.
			if (!file.isDirectory() && name.substring(name.length() - 4).equalsIgnoreCase(".ttf"))
				try {
					TtfFont font = new TtfFont(file);

					if (current_path != null && current_path.equals(font.mPath)) {
						mCurrent = font.mFont;
						// This is computed before the add, so size() is the index the font is
						// about to take; for the third accepted file the id is 5 + 2 = 7.
						mCurrentId = SYSTEM_FONTS.length + mTtfFonts.size();
					}

					mTtfFonts.add(font);
				}
				catch (Exception e) {
				}
		}
	}

	public int getSystemFontCount() {
		return SYSTEM_FONTS.length;
	}

	/**
	 * Out-of-range ids resolve to Typeface.DEFAULT instead of throwing.
	 */
	private Typeface getFontById(int id) {
		Typeface result;
		if (id >= 0 && id < SYSTEM_FONTS.length)
			result = SYSTEM_FONTS[id];
		else {
			id -= SYSTEM_FONTS.length;
			if (id >= 0 && id < mTtfFonts.size())
				result = mTtfFonts.get(id).mFont;
			else
				result = Typeface.DEFAULT;
		}

		return result;
	}

	private String getNameById(int id) {
		String result;
		if (id >= 0 && id < SYSTEM_FONTS.length)
			result = SYSTEM_FONT_NAMES[id];
		else {
			id -= SYSTEM_FONTS.length;
			if (id >= 0 && id < mTtfFonts.size())
				result = mTtfFonts.get(id).mName;
			else
				result = "";
		}

		return result;
	}

	public Typeface getCurrent() {
		return mCurrent;
	}

	public int getCurrentId() {
		return mCurrentId;
	}

	/**
	 * Negative ids and ids past the last scanned file change nothing. A built-in choice stores its
	 * index and removes the path key. A file choice stores the marker value 5 plus the path, since
	 * the file's position depends on the scan order at the next start.
	 */
	public void setCurrentId(int id) {
		if (id >= 0) {
			Settings settings = mActivity.mSettings;			
			if (id < SYSTEM_FONTS.length) {
				mCurrent = SYSTEM_FONTS[id];
				mCurrentId = id;
				settings.putInt(VALUE_FONT_KEY, id);
				settings.remove(VALUE_FONT_PATH_KEY);
			}
			else {
				id -= SYSTEM_FONTS.length;
				if (id < mTtfFonts.size()) {
					TtfFont font = mTtfFonts.get(id);
					mCurrent = font.mFont;
					mCurrentId = SYSTEM_FONTS.length + id;
					settings.putInt(VALUE_FONT_KEY, SYSTEM_FONTS.length);
					settings.putString(VALUE_FONT_PATH_KEY, font.mPath);
				}
			}
		}
	}

	/**
	 * Ids equal positions, and the list does not change once the constructor ends.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public int getCount() {
		return SYSTEM_FONTS.length + mTtfFonts.size();
	}

	@Override
	public Object getItem(int position) {
		return getFontById(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	/**
	 * The closed spinner shows only the name; getDropDownView also draws each row in its own face.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view;		
		if (convertView == null)		  
			view = (TextView) LayoutInflater.from(mActivity).inflate(R.layout.spinner_text, null);		  
		else
			view = (TextView) convertView;

		view.setText(getNameById(position));
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView view;		
		if (convertView == null)		  
			view = (TextView) LayoutInflater.from(mActivity).inflate(R.layout.dropdown_text, null);		  
		else
			view = (TextView) convertView;

		view.setText(getNameById(position));
		view.setTypeface(getFontById(position));
		return view;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObserver.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObserver.remove(observer);
	}
}
