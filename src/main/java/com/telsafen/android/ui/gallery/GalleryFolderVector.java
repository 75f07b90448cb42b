/*
 * Finds image folders on a background thread in two stages. First it reads the internal and
 * external media stores, then it walks external storage breadth-first for png, jpg and jpeg files.
 * Every folder goes into mAllFolders, and folders holding at least one main image also go into
 * mMainFolders. mCurrentFolders points at one list or the other according to the show-all flag.
 * Additions happen under mScanSync, and the listener receives the folder's index in the list being
 * shown.
 */
package com.telsafen.android.ui.gallery;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore.Images;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public class GalleryFolderVector implements Runnable, Iterable<GalleryFolder> {
	private final Vector<GalleryFolder> mMainFolders = new Vector<GalleryFolder>();
	private final Vector<GalleryFolder> mAllFolders = new Vector<GalleryFolder>();
	/**
	 * getCount, get and iterator all read through this, so switching the flag switches what
	 * callers see.
	 */
	private Vector<GalleryFolder> mCurrentFolders;
	
	public final Object mScanSync = new Object();
	
	private final Context mContext;
	
	private boolean mShowAll;
	private Thread mThread;
	private int mThumbWidth;
	private int mThumbHeight;
	private GalleryFolder.LoadCompleteListener mListener;
	
	private static class DirFilter implements FileFilter {
		private Locale locale;
		
		DirFilter() {
			locale = Locale.getDefault();
		}
		
		@Override
		public boolean accept(File pathname) {
			// Any directory whose name contains "THUMB" in any case, such as ".thumbnails", is not
			// descended into.
			return pathname.isDirectory() && !pathname.getName().toUpperCase(locale).contains("THUMB");
		}
	}
	
	// each extension character is stored as an upper/lower case pair
	private static final char[][] EXTS = {
		{'P','p','N','n','G','g'},
		{'J','j','P','p','G','g'},
		{'J','j','P','p','E','e','G','g'}
	}; 
	
	private static class ImageFileFilter implements FileFilter {

		@Override
		public boolean accept(File pathname) {
			if (pathname.isFile()) {
				String name = pathname.getName();
				int dot = name.lastIndexOf('.');
				// dot > 0 rejects names with no dot and names that start with one, such as ".png".
				if (dot > 0) {
					int from = dot+1;
					int len = name.length() - from;
					for (char[] ext: EXTS)
						if (ext.length/2 == len) {
							boolean find = true;
							int s = 0;
							for (int i = 0; i < len; i++) {
								char ch = name.charAt(from+i);
								if ((ch != ext[s])  && (ch != ext[s+1])) {
									find = false;
									break;
								}
								s += 2;
							}
							
							if (find)
								return true;
						}
				}
			}
			
			return false;
		}
	}
	
	public GalleryFolderVector(Context context, boolean showAll) {
		mContext = context;
		setShowAll(showAll);
	}
	
	public boolean isShowAll() {
		return mShowAll;
	}
	
	public void setShowAll(boolean showAll) {
		// Under the scan lock, as the scan may be adding folders.
		synchronized (mScanSync) {
			mShowAll = showAll;
			mCurrentFolders = showAll? mAllFolders: mMainFolders;
			for (GalleryFolder folder : mAllFolders)
				folder.setShowAll(showAll);
		}
	}
	
	/**
	 * Each call starts a new thread and replaces mThread.
	 */
	public void startScan(int width, int height, GalleryFolder.LoadCompleteListener listener) {
		mThumbWidth = width;
		mThumbHeight = height;
		mListener = listener;
		mThread = new Thread(this, "Gallery scan thread");
		mThread.start();
	}
	
	/**
	 * Both callers hold mScanSync here. A new folder inherits the current flag but joins only
	 * mAllFolders, and callers decide about mMainFolders.
	 */
	private GalleryFolder getGalleryFolder(File folder) {
		for (GalleryFolder f: mAllFolders) 
			if (f.getFolder().equals(folder))
				return f;
		
		GalleryFolder result = new GalleryFolder(mContext, folder);
		result.setShowAll(mShowAll);
		mAllFolders.add(result);
		return result;
	}
	
	public void scanGallery(boolean internalStorage) {
		try {
			Cursor cursor = Images.Media.query(mContext.getContentResolver(), 
					internalStorage? Images.Media.INTERNAL_CONTENT_URI : Images.Media.EXTERNAL_CONTENT_URI,
					new String[] {BaseColumns._ID, Images.Media.DATA}, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					try {
						int imageIdColumn = cursor.getColumnIndexOrThrow(BaseColumns._ID);
						int imageFileColumn = cursor.getColumnIndexOrThrow(Images.Media.DATA);
						
						do {
							long id = cursor.getLong(imageIdColumn);
							String path = cursor.getString(imageFileColumn);
							
							// Rows with a negative id or no path are skipped. The lock is held for
							// one row at a time, so a draw never waits for the whole scan.
							if ((id >= 0) && (path != null)) synchronized (mScanSync) {
								File imageFile = new File(path);
								GalleryFolder folder = getGalleryFolder(imageFile.getParentFile());
								folder.addImage(mContext, imageFile, id, internalStorage);
								// A folder joins mMainFolders and gets its cover the first time it
								// has a main image. A folder with no main image gets a cover only
								// in show-all mode.
								if (folder.getMainCount() > 0) {
									if (!mMainFolders.contains(folder)) {
										mMainFolders.add(folder);
										folder.createThumbnail(mContext, mThumbWidth, mThumbHeight);
									}	
								} else if (mShowAll) 
									folder.createThumbnail(mContext, mThumbWidth, mThumbHeight);
							}
							
						} while (cursor.moveToNext());
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
				
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void run() {
		// Loads both media stores first, then reports index 0 as the first signal.
		scanGallery(true);		
		scanGallery(false);
		
		// Called once the media stores are read and before the storage walk starts.
		if (mListener != null)
			mListener.onLoadComplete(0);
		
		Vector<File> dirList = new Vector<File>();

		// If there is no external storage directory, "/emmc" is used when it exists.
		File root = Environment.getExternalStorageDirectory();
		if (root != null)
			dirList.add(root);
		else {
			File emmc = new File("/emmc");
			if (emmc.exists() && emmc.isDirectory())
				dirList.add(emmc);
		}
		
		DirFilter dirFilter = new DirFilter();
		ImageFileFilter imageFileFilter = new ImageFileFilter();
		while (dirList.size() > 0) {
			// Taking from the front while appending subfolders at the back visits directories
			// level by level.
			File dir = dirList.remove(0);
			File[] subDirs = dir.listFiles(dirFilter);
			if (subDirs != null) 
				for (File f: subDirs)
					dirList.add(f);
			File[] files = dir.listFiles(imageFileFilter);
			if ((files != null) && (files.length > 0)) {
				synchronized (mScanSync) {
					GalleryFolder folder = getGalleryFolder(dir);
					// Paths already added from the media store are skipped inside addImages.
					folder.addImages(mContext, files);
					if (folder.getMainCount() > 0) {
						if (!mMainFolders.contains(folder)) 
							mMainFolders.add(folder);
						// Unlike the media-store pass, this runs for every matched directory with
						// main images, and it does nothing when the cover already exists.
						folder.createThumbnail(mContext, mThumbWidth, mThumbHeight);
					} else if (mShowAll) 
						folder.createThumbnail(mContext, mThumbWidth, mThumbHeight);
							
					// A folder with no main images is reported only in show-all mode, since it is
					// absent from mMainFolders.
					if (mListener != null) {
						if (mShowAll)
							mListener.onLoadComplete(mAllFolders.indexOf(folder));
						else if (folder.getMainCount() > 0)
							mListener.onLoadComplete(mMainFolders.indexOf(folder));
					}
				}
			}
		}
	
		mThread = null;
	}
	
	public int getCount() {
		return mCurrentFolders.size();
	}
	
	public GalleryFolder get(int index) {
		return mCurrentFolders.get(index);
	}
	
	@Override
	public Iterator<GalleryFolder> iterator() {
		return mCurrentFolders.iterator();
	}
}
