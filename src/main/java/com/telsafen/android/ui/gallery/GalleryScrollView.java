/*
 * Hosts the wide image panel, offset so the current page shows, and handles touch on it. A drag
 * moves the panel and, on release, snaps it to the nearest page; a tap on the root grid opens a
 * folder, and a tap inside a folder selects an image. The back key leaves an open folder and
 * restores the root page it came from. setFolders must run before layout or touch, which use the
 * indicator, folders and page.
 */
package com.telsafen.android.ui.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.jaldalia.spidersolitaires.R;

public class GalleryScrollView extends ViewGroup {
	private GalleryImagePanel mImagePanel;
	private GalleryPageIndicator mPageIndicator;
	private int mCurrentPage;

	private GalleryPage mPage;
	private GalleryFolderVector mFolders;
	private GalleryFolder mCurrentFolder;
	private int mPrevX, mTouchX, mTouchY;
	private boolean mDrag = false;
	private int mLastRootPage;

	public GalleryScrollView(Context context) {
		super(context);
		init(context);
	}

	public GalleryScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GalleryScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private final void init(Context context) {
		// Children added after construction are not found here, so setFolders and onLayout repeat
		// the lookup.
		mImagePanel = findViewById(R.id.Gallery_ImagePanel);
	}

	public void setFolders(GalleryPage page, GalleryFolderVector folders, GalleryPageIndicator page_indicator) {
		mPage = page;
		mFolders = folders;
		mCurrentFolder = null;
		mPageIndicator = page_indicator;

		if (mImagePanel == null)
			mImagePanel = findViewById(R.id.Gallery_ImagePanel);

		mImagePanel.setFolders(this, folders);
		folders.startScan(mImagePanel.getCellWidth(), mImagePanel.getCellHeight(), mImagePanel);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mImagePanel == null)
			mImagePanel = findViewById(R.id.Gallery_ImagePanel);

		int width = r - l;
		int height = b - t;

		// The grid is recomputed from this view's size on every layout.
		mImagePanel.setPageSize(width, height);
		int page_count = mImagePanel.getPageCount();
		int panel_width = mImagePanel.getPreferredWidth();

		if (page_count > 0) {
			// The current page is clamped when the page count shrinks.
			if (mCurrentPage >= page_count)
				mCurrentPage = page_count - 1;

			mPageIndicator.setPageData(page_count, mCurrentPage);
		}

		// Shifts the panel left by whole pages: page 2 at 720 px places its left edge at -1440.
		int page_left = -mCurrentPage*width;
		mImagePanel.layout(page_left, 0, page_left + panel_width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPrevX = x;
			mTouchX = x;
			mTouchY = y;
			mDrag = false;
			// Converts the touch point to panel coordinates; y needs no change since the panel top
			// is 0.
			mImagePanel.setHighlight(x - mImagePanel.getLeft(), y);
			return true;

		case MotionEvent.ACTION_MOVE:
			if (!mDrag) {
				// Movement over 12 px on either axis turns the touch into a drag and drops the
				// highlight; below that it stays a tap.
				if (Math.max(Math.abs(x - mTouchX), Math.abs(y - mTouchY)) > 12) {
					mImagePanel.hideHighlight();
					mDrag = true;
				}
			}
			else {
				if (x != mPrevX) {
					mImagePanel.offsetLeftAndRight(x - mPrevX);
					mPrevX = x;
				}
			}
			return true;

		case MotionEvent.ACTION_CANCEL:
			// A cancelled tap picks nothing; a cancelled drag still snaps to a page below.
			mImagePanel.hideHighlight();
			if (!mDrag)
				return true;

		case MotionEvent.ACTION_UP:
			if (mDrag) {
				// snap to the nearest page
				x = -mImagePanel.getLeft();
				int page_width = getWidth();
				int page_number = x/page_width;
				int page_count = mImagePanel.getPageCount();
				if ((x%page_width) > page_width/2)
					page_number++;

				if (page_number < 0)
					page_number = 0;
				else
					if (page_number >= page_count)
						page_number = page_count - 1;

				if (mCurrentPage != page_number) {
					mCurrentPage = page_number;
					mPageIndicator.setPageData(mImagePanel.getPageCount(), mCurrentPage);
				}

				int page_x = page_number*page_width;
				if (page_x != x) {
					// The panel jumps to the target page at once, and the animation starts at the
					// old offset, so it appears to slide there over 200 ms.
					mImagePanel.offsetLeftAndRight(x - page_x);

					TranslateAnimation animation = new TranslateAnimation(
							Animation.ABSOLUTE,
							page_x - x,
							Animation.RELATIVE_TO_SELF,
							0,
							Animation.RELATIVE_TO_SELF,
							0,
							Animation.RELATIVE_TO_SELF,
							0);

					animation.setDuration(200);
					mImagePanel.setAnimation(animation);
					mImagePanel.startAnimation(animation);
				}
			}
			else {
				// A tap uses the index highlighted at ACTION_DOWN.
				int index = mImagePanel.getHighlightIndex();
				if (index >= 0) {
					if (mCurrentFolder == null) {
						if (index < mFolders.getCount()) {
							// Remembers the root page for onBackKey, then moves the panel to its
							// first page inside the folder.
							mLastRootPage = mCurrentPage;
							mCurrentPage = 0;
							mCurrentFolder = mFolders.get(index);
							mImagePanel.setCurrentFolder(mCurrentFolder);
							mImagePanel.offsetLeftAndRight(-mImagePanel.getLeft());
							requestLayout();
							postInvalidate();
							mPage.setTitle(R.string.gallery_select_image);
						}
						else
							mImagePanel.hideHighlight();
					}
					else {
						// The image path goes to the page, which passes it on and goes back.
						if (index < mCurrentFolder.getImageCount())
							mPage.onImageSelected(mCurrentFolder.getImagePath(index));
					}
				}
			}

			return true;

		default:
			return super.onTouchEvent(event);
		}
	}

	public boolean onBackKey() {
		// Only an open folder consumes the back key; false leaves it to the caller.
		if (mCurrentFolder != null) {
			mCurrentFolder = null;
			mCurrentPage = mLastRootPage;
			mImagePanel.setCurrentFolder(null);
			requestLayout();
			postInvalidate();
			mPage.setTitle(R.string.gallery_select_folder);
			return true;
		}

		return false;
	}

	public void onShowAllChanged(boolean show_all) {
		// Reloads thumbnails and lays out again, since the folder count and page count may have
		// changed.
		mImagePanel.updateFolderThumbnails();
		requestLayout();
		postInvalidate();
	}
}
