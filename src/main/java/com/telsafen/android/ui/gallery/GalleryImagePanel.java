/*
 * Draws a horizontally paged grid of cells: one per folder, with a name and image-count strip, or
 * one per image once a folder is chosen. setPageSize derives the grid from the view size and the
 * display's physical density. Image thumbnails are created by the chosen folder, which reports
 * each index back through onLoadComplete; folder thumbnails are created by this view's own
 * background thread in run(). Those callbacks request a redraw only when the index lies on a page
 * inside the panel's bounds and a draw has finished since the last request (mUpdated). onDraw and
 * the loader's copy of the folder list both hold the folders' scan lock.
 */
package com.telsafen.android.ui.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Theme;

import java.util.Vector;

public class GalleryImagePanel extends View
                               implements Runnable, GalleryFolder.LoadCompleteListener {
	/**
	 * Target cell size in inches. The shorter page side in pixels is divided by dpi and then by
	 * this value; for example, 720 px at 320 xdpi is 2.25 inches, and 2.25 / 0.5 = 4.5, truncated
	 * to 4 columns.
	 */
	private static final float THUMBNAIL_SIZE = 0.5f;
	private static final int LABEL_BACKGROUND = 0xC0202020;
	private static final int LABEL_COLOR = 0xFFFFFFFF;

	private GalleryFolderVector mFolders;
	private GalleryFolder mCurrentFolder;

	private int mColumnCount, mRowCount, mPageSize, mPageWidth, mPageHeight, mPageCount;
	private int mCellWidth, mCellHeight;
	/**
	 * Index of the touched cell counted across all pages, or -1 when nothing is highlighted.
	 */
	private int mHighlightIndex = -1;

	private Bitmap mDefaultImage;
	/**
	 * Volatile because the UI thread clears it to stop run(), and run() polls it between folders.
	 */
	private volatile Thread mThread = null;

	private final Paint paint = new Paint();
	private final Paint text_paint = new Paint();
	private final Rect src_rect = new Rect();
	private final Rect dst_rect = new Rect();
	private final Rect clip_rect = new Rect();

	private float mTextSize;
	/**
	 * Set at the end of each onDraw and cleared when a redraw is posted, so several loads before
	 * the next draw post only one invalidate.
	 */
	private boolean mUpdated = false;
	private Paint.FontMetricsInt mFontMetrics = new Paint.FontMetricsInt();

	private GalleryScrollView mScrollView;

	public GalleryImagePanel(Context context) {
		super(context);
		init(context);
	}

	public GalleryImagePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GalleryImagePanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mDefaultImage = Utils.loadBitmap(context.getResources(), android.R.drawable.ic_menu_gallery);

		DisplayMetrics dm = Utils.getDisplayMetrics(getContext());
		// Sizes the grid from the full display so cell sizes are known before the first layout;
		// setFolders in the scroll view starts the scan with these sizes.
		setPageSize(dm.widthPixels, dm.heightPixels);
		mTextSize = 10 * dm.scaledDensity;
	}

	public void setPageSize(int width, int height) {
		// A zero size keeps the previous grid, which also keeps later divisions by the step sizes
		// off zero counts.
		if (width == 0 || height == 0) return;

		mPageWidth = width;
		mPageHeight = height;

		DisplayMetrics dm = Utils.getDisplayMetrics(getContext());

		// In portrait, columns come from physical width and rows fill the height with square
		// steps: 720x1280 at 320 xdpi gives 4 columns, a 180 px step and 1280/180 = 7 rows.
		// Landscape mirrors this, starting from the height.
		if (width < height) {
			mColumnCount = (int) (width/dm.xdpi/THUMBNAIL_SIZE);
			if (mColumnCount <= 0)
				mColumnCount = 1;
			int cell_width = width/mColumnCount;
			mRowCount = height/cell_width;
		}
		else {
			mRowCount = (int) (height/dm.ydpi/THUMBNAIL_SIZE);
			if (mRowCount <= 0)
				mRowCount = 1;
			int cell_height = height/mRowCount;
			mColumnCount = width/cell_height;
		}

		mPageSize = mColumnCount*mRowCount;
		int count = 0;
		if (mCurrentFolder != null)
			count = mCurrentFolder.getImageCount();
		else if (mFolders != null)
			count = mFolders.getCount();

		// Ceiling division: 29 items with 28 per page give 2 pages, and 0 items give 0 pages.
		mPageCount = (count + mPageSize - 1)/mPageSize;

		// The drawn cell is 90% of the step, leaving a margin: a 180 px step gives 162 px.
		mCellWidth = width/mColumnCount;
		mCellWidth -= mCellWidth/10;
		mCellHeight = height/mRowCount;
		mCellHeight -= mCellHeight/10;
	}

	public int getCellWidth() {
		return mCellWidth;
	}

	public int getCellHeight() {
		return mCellHeight;
	}

	public void setFolders(GalleryScrollView scroll_view, GalleryFolderVector folders) {
		mScrollView = scroll_view;
		mFolders = folders;
		setCurrentFolder(null);
	}

	public void setCurrentFolder(GalleryFolder folder) {
		// The folder loader is stopped and joined before switching, so it is not still writing
		// folder thumbnails while a folder's images load.
		stopFolderThumbnailLoader();

		// Leaving a folder releases its thumbnails; selecting the same folder again keeps them.
		if (mCurrentFolder != null && mCurrentFolder != folder)
			mCurrentFolder.recycleThumbnails(false);

		mCurrentFolder = folder;

		// Before any grid exists, only the folder is recorded; the next setPageSize computes the
		// page count.
		if (mColumnCount == 0 || mRowCount == 0) return;

		int count;
		if (folder != null) {
			count = folder.getImageCount();
			// This panel is passed as the load listener, so onLoadComplete receives the indexes
			// the folder reports.
			folder.createAllThumbnails(getContext(), mCellWidth, mCellHeight, this);
		}
		else {
			// A null folder means the root grid, so setFolders must have supplied mFolders first.
			count = mFolders.getCount();
			startFolderThumbnailLoader();
		}

		mPageCount = (count + mPageSize - 1)/mPageSize;
		mHighlightIndex = -1;
	}

	/**
	 * Restarts thumbnail loading for whichever grid is shown, using the current cell size, then
	 * recounts pages and clears the highlight.
	 */
	public void updateFolderThumbnails() {
		int count;

		if (mCurrentFolder != null) {
			count = mCurrentFolder.getImageCount();
			mCurrentFolder.stopLoader();
			mCurrentFolder.createAllThumbnails(getContext(), mCellWidth, mCellHeight, this);
		}
		else {
			stopFolderThumbnailLoader();
			count = mFolders.getCount();
			startFolderThumbnailLoader();
		}

		mPageCount = (count + (mPageSize - 1))/mPageSize;
		mHighlightIndex = -1;
	}

	/**
	 * Starts at most one thread, and only if some folder still lacks its first thumbnail. The
	 * folders are walked under the scan lock, as the scan may be adding some.
	 */
	private void startFolderThumbnailLoader() {
		synchronized (mFolders.mScanSync) {
			for (GalleryFolder folder : mFolders) {
				Bitmap thumbnail = folder.getImageThumbnail(0);
				if (thumbnail == null) {
					// mThread is set before start so that run() does not read null and stop at
					// once.
					mThread = new Thread(this, "Folder Thumbnails Loader");
					mThread.start();
					break;
				}
			}
		}
	}

	/**
	 * Clearing mThread is the stop signal run() checks between folders; join then waits for the
	 * thumbnail currently being created. The caller must not be the loader thread itself.
	 */
	private void stopFolderThumbnailLoader() {
		Thread thread = mThread;
		if (thread != null) {
			mThread = null;

			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public int getPreferredWidth() {
		// The panel spans every page side by side; with no items it is still one page wide.
		return mPageCount == 0 ? mPageWidth : mPageWidth*mPageCount;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The lock is held for the whole draw so the folder list cannot change while it is being
		// walked.
		synchronized (mFolders.mScanSync) {
			canvas.getClipBounds(clip_rect);

			int x_step = mPageWidth/mColumnCount;
			int y_step = mPageHeight/mRowCount;

			// Only pages that overlap the clip are drawn, and index starts at the first item of
			// the first such page: a clip left of 1500 with 720 px pages gives page 2 and, with 28
			// per page, index 56.
			int first_page = clip_rect.left/mPageWidth;
			int last_page = clip_rect.right/mPageWidth;

			int page_x = first_page*mPageWidth;
			int index = first_page*mPageSize;

			int thumb_count;
			if (mCurrentFolder != null)
				thumb_count = mCurrentFolder.getImageCount();
			else
				thumb_count = mFolders.getCount();

			// Offsets that center the cell box inside its step.
			int x_off = (x_step - mCellWidth)/2;
			int y_off = (y_step - mCellHeight)/2;

			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);

			if (mCurrentFolder == null) {
				text_paint.setAntiAlias(true);
				text_paint.setTextSize(mTextSize);
				text_paint.setColor(LABEL_COLOR);
				text_paint.getFontMetricsInt(mFontMetrics);
			}

			pages:
			for (int p = first_page; p <= last_page; p++) {
				int y = 0;
				for (int i = 0; i < mRowCount; i++) {
					int x = page_x;
					for (int k = 0; k < mColumnCount; k++ ) {
						// Drawing stops after the last item, which can fall in the middle of a
						// page.
						if (index >= thumb_count)
							break pages;

						if (mHighlightIndex == index) {
							dst_rect.set(x, y, x + x_step, y + y_step);
							paint.setStyle(Paint.Style.FILL);
							paint.setColor(Theme.HIGHLIGHT_COLOR.getColor());
							canvas.drawRect(dst_rect, paint);

							// The paint is reset after the highlight fill, so antialiasing and
							// bitmap filtering have to be turned back on.
							paint.reset();
							paint.setAntiAlias(true);
							paint.setFilterBitmap(true);
						}

						Bitmap thumb;
						if (mCurrentFolder != null)
							thumb = mCurrentFolder.getImageThumbnail(index);
						else
							thumb = mFolders.get(index).getThumbnail();

						paint.setColor(Theme.NORMAL_DISABLED_TEXT_COLOR.getColor());
						paint.setStrokeWidth(1);
						paint.setStyle(Paint.Style.STROKE);
						dst_rect.set(x + x_off, y + y_off, x + x_step - x_off, y + y_step - y_off);
						canvas.drawRect(dst_rect, paint);
						if (thumb != null) {
							int thumb_width = thumb.getWidth();
							int thumb_height = thumb.getHeight();
							src_rect.set(0, 0, thumb_width, thumb_height);

							// Fits the thumbnail's aspect into the cell. With a 162x164 cell,
							// 400x300 becomes 162x121; 300x400 would be 216 tall, so it becomes
							// 123x164.
							int dst_width = mCellWidth;
							int dst_height = mCellWidth*thumb_height/thumb_width;
							if (dst_height > mCellHeight) {
								dst_height = mCellHeight;
								dst_width = mCellHeight*thumb_width/thumb_height;
							}

							// The fitted image is centered in the full step rather than in the
							// cell box.
							int dst_x = x + (x_step - dst_width)/2;
							int dst_y = y + (y_step - dst_height)/2;
							dst_rect.set(dst_x, dst_y, dst_x + dst_width, dst_y + dst_height);
							canvas.drawBitmap(thumb, src_rect, dst_rect, paint);
						}
						else
							if (mDefaultImage != null) {
								canvas.drawBitmap(mDefaultImage, (x_step - mDefaultImage.getWidth())/2 + x,
										(y_step - mDefaultImage.getHeight())/2 + y, paint);
							}


						if (mCurrentFolder == null) {
							GalleryFolder folder = mFolders.get(index);

							paint.setColor(LABEL_BACKGROUND);
							paint.setStyle(Paint.Style.FILL);
							dst_rect.left = x + x_off;
							dst_rect.right = x + x_step - x_off;
							dst_rect.bottom = y + y_step - y_off;
							// The label strip is one font line tall (bottom minus top) and sits at
							// the bottom of the cell box.
							dst_rect.top = dst_rect.bottom - mFontMetrics.bottom + mFontMetrics.top;
							canvas.drawRect(dst_rect, paint);

							final String count_text = Integer.toString(folder.getImageCount());
							int count_text_width = (int) text_paint.measureText(count_text);

							String name = folder.getName();
							int name_width = (int) text_paint.measureText(name);
							// The count is right-aligned, and its baseline is placed so that
							// descenders end at the bottom of the strip.
							canvas.drawText(count_text, dst_rect.right - count_text_width - 1, dst_rect.bottom - mFontMetrics.bottom, text_paint);
							int max_width = dst_rect.width() - count_text_width - 2;
							// The name is shortened one character at a time until it fits beside
							// the count with room for an ellipsis. It keeps at least one
							// character.
							if (name_width > max_width) {
								max_width = (int) (max_width - text_paint.measureText("\u2026"));
								int len = name.length() - 1;
								while ((len > 1) && (text_paint.measureText(name, 0, len) > max_width))
									len--;
								name = name.substring(0, len) + '\u2026';
							}

							canvas.drawText(name, dst_rect.left, dst_rect.bottom - mFontMetrics.bottom, text_paint);
						}

						x += x_step;
						index++;
					}

					y += y_step;
				}

				page_x += mPageWidth;
			}

			// Marks that a draw has happened, so the next visible load may post another redraw.
			mUpdated = true;
		}
	}

	@Override
	public void onLoadComplete(final int index) {
		int thumb_count;
		if (mCurrentFolder != null)
			thumb_count = mCurrentFolder.getImageCount();
		else
			thumb_count = mFolders.getCount();

		// When the item count no longer matches the page count, the scroll view is asked, on the
		// UI thread, to lay out again so the panel width and indicator change; otherwise only a
		// visible index triggers a redraw.
		if (mPageCount != (mPageSize + thumb_count - 1)/mPageSize) {
			post(new Runnable() {
				@Override
				public void run() {
					mScrollView.requestLayout();
					postInvalidate();
				}
			});
		}
		else if( mUpdated && isThumbnailVisible(index)) {
			mUpdated = false;
			postInvalidate();
		}
	}

	@Override
	public void run() {
		int index = 0;

		// The scan lock is held only to copy the folder list, so a draw does not wait for the
		// thumbnails.
		Vector<GalleryFolder> folders = new Vector<GalleryFolder>();
		synchronized (mFolders.mScanSync) {
			for (GalleryFolder folder : mFolders)
				folders.add(folder);
		}

		for (GalleryFolder folder : folders) {
			// The stop signal from stopFolderThumbnailLoader.
			if (mThread == null)
				break;

			// Folders that already have their first thumbnail are skipped.
			if(folder.getImageThumbnail(0) == null) {
				folder.createThumbnail(getContext(), mCellWidth, mCellHeight);
				// A redraw is posted only while the root grid is shown, since the index is a
				// folder position.
				if (mUpdated && (mCurrentFolder == null) && isThumbnailVisible(index)) {
					mUpdated = false;
					postInvalidate();
				}
			}

			index++;
		}

		// Cleared on completion so a later stop has no finished thread to join.
		mThread = null;
	}

	private boolean isThumbnailVisible(int index) {
		int first_page = getLeft()/mPageWidth;
		int last_page = getRight()/mPageWidth;

		int index_page =index/mPageSize;

		return (first_page <= index_page) && (index_page <= last_page);
	}

	public void setHighlight(int x, int y) {
		if (x < 0) return;

		int x_step = mPageWidth/mColumnCount;
		int y_step = mPageHeight/mRowCount;

		// x is in panel coordinates. With 720 px pages, a 180 px x step, a 182 px y step and 4
		// columns, x 900 and y 400 give page 1, column 1 and row 2, so index 28 + 8 + 1 = 37.
		int page = x/mPageWidth;
		int column = (x%mPageWidth)/x_step;
		int row = y/y_step;

		mHighlightIndex = page*mPageSize + row*mColumnCount + column;

		int count;
		if (mCurrentFolder != null)
			count = mCurrentFolder.getImageCount();
		else
			count = mFolders.getCount();

		// A touch on an empty cell past the last item clears the highlight instead of drawing it.
		if (mHighlightIndex < count)
			invalidate();
		else
			mHighlightIndex = -1;
	}

	public void hideHighlight() {
		if (mHighlightIndex >= 0) {
			mHighlightIndex = -1;
			invalidate();
		}
	}

	public int getPageCount() {
		return mPageCount;
	}

	public int getHighlightIndex() {
		return mHighlightIndex;
	}
}
