package com.telsafen.android.ui.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.jaldalia.spidersolitaires.R;
import com.telsafen.android.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The gallery: the device's images by folder and in pages, with the media store's thumbnails.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryPageTest extends AppTest {

	/**
	 * The device's media store: a row for each image it knows, and a green thumbnail for each.
	 */
	public static class MediaProvider extends ContentProvider {
		final List<File> mImages = new ArrayList<>();
		File mThumbnail;
		/**
		 * A slow media store: with mGo set, the second row of the image list, or the thumbnail of
		 * the second image, waits for mGo once mWaiting is counted down; mSlow tells that it had
		 * to give up waiting.
		 */
		CountDownLatch mWaiting, mGo;
		boolean mSlow;

		void waitForGo() {
			mWaiting.countDown();
			try {
				mSlow |= !mGo.await(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				mSlow = true;
			}
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {BaseColumns._ID, MediaStore.Images.Media.DATA}) {
				@Override
				public boolean onMove(int oldPosition, int newPosition) {
					if (mGo != null && args == null && newPosition == 1)
						waitForGo();
					return true;
				}
			};
			if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
				for (int i = 0; i < mImages.size(); i++)
					if (args == null || args[0].equals(mImages.get(i).getAbsolutePath()))
						cursor.addRow(new Object[] {i, mImages.get(i).getAbsolutePath()});
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			if (mGo != null && ContentUris.parseId(uri) == 1)
				waitForGo();
			return ParcelFileDescriptor.open(mThumbnail, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void imagesByFolderAndPageWithMediaStoreThumbnails() throws Exception {
		MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		media.mThumbnail = writeImage("thumbnail.png", Color.GREEN);
		// More images than one page holds
		for (int i = 10; i < 40; i++)
			media.mImages.add(writeImage("DCIM/Camera/IMG_" + i + ".jpg", Color.RED));

		View scroll = openGallery();
		GalleryImagePanel panel = (GalleryImagePanel)scroll.findViewById(R.id.Gallery_ImagePanel);
		tap(scroll, 10, 10);
		assertEquals(mActivity.getString(R.string.gallery_select_image), shownTitle());
		// Cells are half an inch wide, in rows as high as they are wide; the pages fill as the
		// media store is read
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		int columns = (int)(scroll.getWidth() / dm.xdpi / 0.5f);
		int page_size = columns * (scroll.getHeight() / (scroll.getWidth() / columns));
		waitFor(() -> panel.getPageCount() == (media.mImages.size() + page_size - 1) / page_size);
		assertEquals(2, panel.getPageCount());
		// The media store's thumbnails, not the files
		int x = panel.getCellWidth() / 2, y = panel.getCellHeight() / 2;
		waitFor(() -> draw(panel).getPixel(x, y) == Color.GREEN);
		assertEquals(Color.GREEN, draw(panel).getPixel(x, y));

		// Drag to the second page and take its first image
		touch(scroll, MotionEvent.ACTION_DOWN, 300, 100);
		touch(scroll, MotionEvent.ACTION_MOVE, 200, 100);
		touch(scroll, MotionEvent.ACTION_MOVE, 20, 100);
		touch(scroll, MotionEvent.ACTION_UP, 20, 100);
		idle();
		tap(scroll, 10, 10);

		assertEquals(media.mImages.get(page_size).getAbsolutePath(), mActivity.mBackground.getImagePath());
		assertEquals(mActivity.getString(R.string.background), shownTitle());
	}

	@Test
	public void drawsWhileTheMediaStoreIsReadAndCoversAreMade() throws Exception {
		MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		media.mThumbnail = writeImage("thumbnail.png", Color.GREEN);
		media.mImages.add(writeImage("Camera/IMG_10.jpg", Color.RED));
		media.mImages.add(writeImage("Icons/icon.png", Color.BLUE));
		// The panel is drawn while the media store's list is read
		media.mWaiting = new CountDownLatch(1);
		media.mGo = new CountDownLatch(1);
		startGallery();
		View panel = shownPage().findViewById(R.id.Gallery_ImagePanel);
		assertTrue(media.mWaiting.await(3, TimeUnit.SECONDS));
		draw(panel);
		media.mGo.countDown();
		assertFalse(media.mSlow);

		// and while the cover of the folder of other images is made, once the scan has ended
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Gallery scan thread")));
		media.mWaiting = new CountDownLatch(1);
		media.mGo = new CountDownLatch(1);
		((CheckBox)shownPage().findViewById(R.id.Gallery_AllImagesCheckbox)).setChecked(true);
		assertTrue(media.mWaiting.await(3, TimeUnit.SECONDS));
		draw(panel);
		media.mGo.countDown();
		assertFalse(media.mSlow);
	}

	@Test
	public void allImagesAddFoldersOfOtherImagesAndBackLeavesAFolder() throws Exception {
		writeImage("Camera/IMG_10.jpg", Color.RED);
		// PNG files are shown only with all images; this folder is found after Camera
		writeImage("Download/Icons/icon.png", Color.BLUE);
		View scroll = openGallery();
		GalleryImagePanel panel = (GalleryImagePanel)scroll.findViewById(R.id.Gallery_ImagePanel);
		int second = panel.getCellWidth() * 3 / 2;
		tap(scroll, second, 10);
		assertEquals(mActivity.getString(R.string.gallery_select_folder), shownTitle());

		((CheckBox)shownPage().findViewById(R.id.Gallery_AllImagesCheckbox)).setChecked(true);
		int middle = panel.getCellHeight() / 2;
		waitFor(() -> draw(panel).getPixel(second, middle) == Color.BLUE);
		assertEquals(Color.BLUE, draw(panel).getPixel(second, middle));
		tap(scroll, second, 10);
		assertEquals(mActivity.getString(R.string.gallery_select_image), shownTitle());
		back();
		assertEquals(mActivity.getString(R.string.gallery_select_folder), shownTitle());
		back();
		assertEquals(mActivity.getString(R.string.background), shownTitle());
		assertNull(mActivity.mBackground.getImagePath());
	}

	private static File writeImage(String name, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file;
	}
}
