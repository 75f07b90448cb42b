/*
 * Represents one image file: its path, its media-store id or NONE_ID, whether it counts as a main
 * (non-PNG) image, and a lazily built thumbnail. One constructor takes the id from a media-store
 * row, and the other looks the id up by path in the external store. createThumbnail tries the
 * store's micro thumbnail, retries once after a garbage collection on OutOfMemoryError, and
 * otherwise decodes the file itself.
 */
package com.telsafen.android.ui.gallery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.BaseColumns;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Thumbnails;

import com.telsafen.android.solitaires.Utils;

import java.io.File;
import java.util.Locale;

public class GalleryImage implements Comparable<GalleryImage> {
	public static final int NONE_ID = -1;
	
	private final String mFilePath;
	private final long mImageId;
	private final boolean mMainImage;
	private final boolean mInternalStorage;
	
	private Bitmap mThumbnail = null;
	
	static class CreateThumbnailData {
		BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();
	}
	
	public GalleryImage(Context context, long imageId, boolean internalStorage, String filePath) {
		mImageId = imageId;
		mFilePath = filePath;
		mInternalStorage = internalStorage;
		
		// The last four characters decide the flag: "A.PNG" gives ".png", so it is not main, while
		// "b.jpeg" gives "jpeg", so it is main.
		String ext = mFilePath.substring(mFilePath.length() - 4).toLowerCase(Locale.getDefault());
		mMainImage = !ext.equals(".png");
	}
	
	public GalleryImage(Context context, File imageFile) { 
		mFilePath = imageFile.getAbsolutePath();
		mInternalStorage = false;
		
		long id = NONE_ID;
		// The path is bound to the placeholder rather than joined into the selection text.
		String where = Images.Media.DATA + "=?";
		try {
			Cursor cursor = Images.Media.query(context.getContentResolver(), Images.Media.EXTERNAL_CONTENT_URI,
					new String[] {BaseColumns._ID}, where, new String[] {mFilePath}, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					try {
						id = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Stays NONE_ID when no row matches, the column is missing, or the query throws.
		mImageId = id;
		
		String ext = mFilePath.substring(mFilePath.length() - 4).toLowerCase(Locale.getDefault());
		mMainImage = !ext.equals(".png");
	}
	
	public boolean isMainImage() {
		return mMainImage;
	}
	
	public CreateThumbnailData createThumbnail(Context context, int width, int height, CreateThumbnailData data) { 
		// Nothing happens when a thumbnail already exists. The options object is created on first
		// use and returned for reuse.
		if (mThumbnail == null) {
			if (data == null)
				data = new CreateThumbnailData();
			
			if (mImageId >= 0)
				try {
					mThumbnail = Thumbnails.getThumbnail(context.getContentResolver(), mImageId, Thumbnails.MICRO_KIND, data.mBitmapOptions);
				} catch (OutOfMemoryError e) {
					System.gc();
					try {
						mThumbnail = Thumbnails.getThumbnail(context.getContentResolver(), mImageId, Thumbnails.MICRO_KIND, data.mBitmapOptions);
					} catch (OutOfMemoryError e2) {
						// A second OutOfMemoryError gives up without the file fallback and leaves
						// the thumbnail null, so a later call tries again.
						return data;
					}
				}
			
			// Reached when there is no id, or when the media store returned null.
			if (mThumbnail == null) 
				mThumbnail = Utils.loadBitmap(mFilePath, width, height);
		}
		return data;
	}
	
	public Bitmap getThumbnail() {
		return mThumbnail;
	}
	
	public void recycle() {
		if (mThumbnail != null) {
			mThumbnail.recycle();
			// Cleared so that createThumbnail builds a new bitmap next time.
			mThumbnail = null;
		}
	}
	
	@Override
	public int compareTo(GalleryImage another) {
		// Main images always sort before the others. Within each group the order follows the path
		// string.
		if (mMainImage && !another.mMainImage)
			return Integer.MIN_VALUE;
		
		if (!mMainImage && another.mMainImage)
			return Integer.MAX_VALUE;
		
		return mFilePath.compareTo(another.mFilePath);
	}
	
	public String getFilePath() {
		return mFilePath;
	}
}
