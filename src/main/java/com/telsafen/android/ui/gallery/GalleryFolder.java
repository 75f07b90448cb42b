/*
 * Holds the images found in one directory, counting the non-PNG "main" ones, and sorts them
 * main-first then by path. The show-all flag decides whether the visible count covers every image
 * or only the main ones. Thumbnails for the whole folder come from a ThumbnailLoader thread, which
 * walks a snapshot of the list and reports each image's index to a listener. Stopping it clears
 * its thread field and joins, and mLoader is shared between that thread and callers.
 */
package com.telsafen.android.ui.gallery;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.Collections;
import java.util.Vector;

public class GalleryFolder implements Comparable<GalleryFolder> {
	private final Vector<GalleryImage> mImages = new Vector<GalleryImage>();
	
	private final File mFolder;
	/**
	 * After sorting, the main images occupy indexes 0 to mMainCount-1, so limiting the count to
	 * mMainCount shows only them.
	 */
	private int mMainCount;
	private boolean mShowAll;
	private ThumbnailLoader mLoader;
	
	public interface LoadCompleteListener {
		public void onLoadComplete(int folderIndex);
	}
	
	public GalleryFolder(Context context, File folder) {
		mFolder = folder;
	}
	
	@Override
	public int compareTo(GalleryFolder another) {
		// Folders order by directory name alone, so same-named folders under different parents
		// compare equal.
		return mFolder.getName().compareTo(another.mFolder.getName());
	}
	
	public void addImage(Context context, File imageFile, long imageId, boolean internalStorage) {
		GalleryImage image = new GalleryImage(context, imageId, internalStorage, imageFile.getAbsolutePath());
		mImages.add(image);
		if (image.isMainImage())
			mMainCount++;
	}

	public void addImage(Context context, File imageFile) {
		GalleryImage image = new GalleryImage(context, imageFile);
		mImages.add(image);
		if (image.isMainImage())
			mMainCount++;
	}
	
	/**
	 * Files whose absolute path is already in the folder (for example from the media-store scan)
	 * are skipped, and then the whole list is re-sorted.
	 */
	public void addImages(Context context, File[] files) { 
		Vector<GalleryImage> images = new Vector<GalleryImage>();
		for (File file : files) {
			String path = file.getAbsolutePath();
			boolean find = false;
			for (GalleryImage image : mImages) {
				if (image.getFilePath().equals(path)) {
					find = true;
					break;
				}
			}
			
			if (!find) 
				images.add(new GalleryImage(context, file));
		}
		
		for (GalleryImage image : images) {
			mImages.add(image);
			if (image.isMainImage())
				mMainCount++;
		}
		Collections.sort(mImages);
	}
	
	public void sortImages() {
		Collections.sort(mImages);
	}
	
	public int getMainCount() {
		return mMainCount;
	}
	
	public void setShowAll(boolean showAll) {
		mShowAll = showAll;
	}
	
	public void createThumbnail(Context context, int width, int height) {
		// Builds only the front image's thumbnail, the folder's cover, and needs at least one
		// image.
		mImages.get(0).createThumbnail(context, width, height, null);
	}
	
	public void createAllThumbnails(Context context, int width, int height, LoadCompleteListener listener) {
		// Only one loader runs at a time, and none is started when every image already has a
		// thumbnail.
		if (mLoader == null) {
			boolean find = false;
			// A copy, as the scan may still be adding images to this folder.
			for (GalleryImage image : new Vector<GalleryImage>(mImages))
				if (image.getThumbnail() == null) {
					find = true;
					break;
				}
			
			if (find) {
				mLoader = new ThumbnailLoader(context, width, height, listener);
				mLoader.start();
			}
		}
	}
	
	public void stopLoader() {
		if (mLoader != null) 
			mLoader.terminate();
	}
	
	public void recycleThumbnails(boolean includeFrontImage) {
		// The loader is stopped first so it cannot set thumbnails while they are being recycled.
		// Passing false keeps index 0, the cover returned by getThumbnail().
		if (mLoader != null) 
			mLoader.terminate();
		int from = includeFrontImage? 0: 1;
		int count = mImages.size();
		for (int i = from; i < count; i++)
			mImages.get(i).recycle();
	}
	
	public Bitmap getThumbnail() {
		return mImages.get(0).getThumbnail();
	}
	
	public int getImageCount() {
		return mShowAll? mImages.size(): mMainCount;
	}
	
	public Bitmap getImageThumbnail(int index) {
		// An index outside the list yields null instead of an exception.
		try {
			return mImages.get(index).getThumbnail();
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}
	
	public String getImagePath(int index) {
		try {
			return mImages.get(index).getFilePath();
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}
	
	public String getName() {
		return mFolder.getName();
	}
	
	public File getFolder() {
		return mFolder;
	}
	
	private class ThumbnailLoader implements Runnable {
		private volatile Thread mThread;
		private final Context mContext;
		private final int mWidth, mHeight;
		private final LoadCompleteListener mListener;
		
		ThumbnailLoader(Context context, int width, int height, LoadCompleteListener listener) {
			mContext = context;
			mWidth = width;
			mHeight = height;
			mListener = listener;
		}
		
		void start() {
			mThread = new Thread(this, "Thumbnail load thread");
			mThread.start();
		}
		
		/**
		 * Clearing mThread makes run() return before its next image, and join waits for the image
		 * in progress. It does nothing if no thread is set.
		 */
		void terminate() {
			if (mThread != null) {
				Thread thread = mThread;
				mThread = null;
				try {
					thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		boolean isComplete() {
			return mThread == null;
		}

		@Override
		public void run() {
			int index = 0;
			GalleryImage.CreateThumbnailData data = null;
			// One options object is reused for every image. The loader clears mLoader itself on
			// exit, so createAllThumbnails can start a new one. It walks a copy, as the scan may
			// still be adding images.
			for (GalleryImage image: new Vector<GalleryImage>(mImages)) {
				if (mThread == null) {
					mLoader = null;
					return;
				} 
				
				// The options object returned is passed back in, so one is shared across the walk.
				data = image.createThumbnail(mContext, mWidth, mHeight, data);
				
				// Indexes count images in snapshot order from 0, including images that already had
				// a thumbnail.
				if (mListener != null)
					mListener.onLoadComplete(index++);
			}
			
			mLoader = null;
		}
	}
}
