/*
 * Persists the values of every Theme entry as a small XML document in the app's private files
 * folder, with a second copy in the home folder from Utils.getHomeFolder when that folder is
 * available. store walks ThemeGroup and Theme to build the XML; load resets every Theme to its
 * default and then parses through the inherited SAX handler, trying the private copy before the
 * backup. Both copies share one file name, from which the display name is derived, and names
 * define ordering and equality.
 */
package com.telsafen.android.theme;

import android.content.Context;

import com.telsafen.android.solitaires.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ThemeFile extends ThemeLoader implements ThemeData, Comparable<ThemeFile> {
	private static final String ROOT_TAG = "Theme";

	public static final String THEME_EXT = ".theme";

	private final Context mContext;
	private final File mBackupFile;
	private final String mFilename;
	private final String mName;
	
	public ThemeFile(Context context, String filename) {
		mContext = context;
		mFilename = filename;
		
		// The display name drops the last extension: "Dark.theme" gives "Dark"; a name with no dot
		// or only a leading dot (dot_pos 0) is kept whole.
		int dot_pos = mFilename.lastIndexOf('.');
		mName = (dot_pos > 0) ? mFilename.substring(0, dot_pos) : mFilename;
		
		File home_folder;
		try {
			home_folder = Utils.getHomeFolder();
		} catch (IOException e) {
			e.printStackTrace();
			home_folder = null;
		}
		// Null when the home folder cannot be obtained; the other methods then work on the private
		// copy alone.
		mBackupFile = home_folder != null ? new File(home_folder, filename) : null;
	}
	
	/**
	 * Imports a theme found in the home folder: that file becomes the backup and its bytes are
	 * copied into private storage under the same name. On an IO failure the partial private copy
	 * is deleted and the exception is rethrown, so the caller gets no object.
	 */
	public ThemeFile(Context context, File file)
			throws IOException {
		
		mContext = context;
		mBackupFile = file;

		mFilename = file.getName();
		int dot_pos = mFilename.lastIndexOf('.');
		mName = (dot_pos > 0) ? mFilename.substring(0, dot_pos) : mFilename;
	
		// copy the backup file into the private data folder
		context.deleteFile(mFilename);
		FileOutputStream out_stream;
		try {
			out_stream = context.openFileOutput(mFilename, Context.MODE_PRIVATE);
			try {
				FileInputStream in_stream = new FileInputStream(mBackupFile);
				try {
					int size = in_stream.available();
					byte[] buffer = new byte[size];
					in_stream.read(buffer);
					out_stream.write(buffer);
				} finally {
					in_stream.close();
				}
			} finally {
				out_stream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			context.deleteFile(mFilename);
			throw e;
		}
	}
	
	@Override
	public String getName() {
		return mName;
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public String getFilename() {
		return mFilename;
	}
	
	public boolean equals(ThemeFile file) {
		return mFilename.equals(file.mFilename);
	}
	
	public boolean equals(File file) {
		// Matches on file name only, ignoring the folder; ThemeManager uses this to spot a
		// home-folder file that already has a private copy.
		return file.getName().equals(mFilename);
	}
	
	@Override
	public int compareTo(ThemeFile another) {
		// Orders by display name with String.compareTo, so sorting is case-sensitive: "Zen" comes
		// before "autumn".
		return mName.compareTo(another.mName);
	}
	
	@Override
	public boolean store() {
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		builder.append('<');
		builder.append(ROOT_TAG);
		builder.append('>');
		
		// One empty element per group, carrying as attributes the values of the Theme entries
		// keyed to that group, in the form ThemeLoader parses back.
		for (ThemeGroup key : ThemeGroup.values()) {
			builder.append("\n\t<");
			builder.append(key.TAG);
			
			for (Theme theme : Theme.values())
				if (theme.mKey == key) {
					builder.append("\n\t\t");
					builder.append(theme.mAttr.TAG);
					builder.append("=\"");
					switch (theme.mAttr.TYPE) {
					case 1:
					case 2:
						builder.append(Float.toString(theme.getSize()));
						break;
					case 0:
						builder.append('#');
						// Colors are written as unpadded hex of the int: 0xFF336699 becomes
						// "#ff336699" and 0x0A becomes "#a"; the loader's digit loop turns both
						// back into the same int.
						builder.append(Integer.toHexString(theme.getColor()));
						break;
					case 3:
						builder.append(theme.getPath());
						break;
					}
					
					builder.append("\"");
				}
				
			builder.append(" />");
		}
		builder.append("\n</");
		builder.append(ROOT_TAG);
		builder.append('>');
		
		byte[] bytes;
		try {
			bytes = builder.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
			return false;
		}

		// The private copy is replaced first; a failure there deletes any partial file but does
		// not stop the backup write.
		boolean result = false;
		mContext.deleteFile(mFilename);
		try {
			FileOutputStream store_stream = mContext.openFileOutput(mFilename, Context.MODE_PRIVATE);		
			try {
				store_stream.write(bytes);
			} finally {
				store_stream.close();
			}
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
			mContext.deleteFile(mFilename);
		} catch (Exception e) {
			e.printStackTrace();
			mContext.deleteFile(mFilename);
		}
		
		if (mBackupFile == null)
			return result;
		
		if (mBackupFile.exists())
			mBackupFile.delete();
		
		// With a backup set, this step decides the returned value: a successful backup write
		// reports true even if the private write failed, and a failed createNewFile reports false.
		try {
			if (!mBackupFile.createNewFile())
				result = false;
			else {
				FileOutputStream store_stream = new FileOutputStream(mBackupFile);		
				try {
					store_stream.write(bytes);		
				} finally {
					store_stream.close();
				}
				result = true;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			if (mBackupFile.exists())
				mBackupFile.delete();
		}
					
		return result;
	}
	
	@Override
	public boolean load() {
		// Values are reset first, so attributes absent from the file keep their defaults instead
		// of values left from the previously loaded theme.
		for (Theme theme : Theme.values())
			theme.restoreDefault();
		
		boolean result = false;
		try {
			FileInputStream stream = mContext.openFileInput(mFilename);
			result = load(stream);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		// The backup is read only when the private copy is missing or fails to parse.
		if (!result && mBackupFile != null)
			try {
				FileInputStream stream = new FileInputStream(mBackupFile);
				result = load(stream);
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		return result;
	}

	@Override
	public void delete() {
		mContext.deleteFile(mFilename);
		if (mBackupFile != null && mBackupFile.exists()) 
			mBackupFile.delete();
	}
	
	/**
	 * Returns the new ThemeFile, or null when storing under the new name fails.
	 */
	public ThemeFile rename(String name) {
		// Stores the current Theme values under the new name; the old files are deleted only after
		// that store succeeds, and not when the name is the same: they are the files just stored.
		ThemeFile result = new ThemeFile(mContext, name + THEME_EXT);
		if (result.store()) {
			if (!result.equals(this))
				delete();
		}
		else 
			result = null;
		return result;
	}
}
