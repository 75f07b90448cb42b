/*
 * An activity page that hosts the gallery. It builds the folder list with the stored show-all
 * flag, connects the scroll view and page indicator, and saves each checkbox toggle before
 * refreshing the list. A chosen image path goes to the listener, and then the activity goes back a
 * page. The back key is first offered to the scroll view, so it can leave an open folder.
 */
package com.telsafen.android.ui.gallery;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.MainActivity;
import com.jaldalia.spidersolitaires.R;

public class GalleryPage extends BaseActivityPage
						 implements CompoundButton.OnCheckedChangeListener {
	private static final String ALL_GALLERY_IMAGES_KEY = "ALL_GALLERY_IMAGES";
	private final GalleryFolderVector mFolders;
	private final GalleryScrollView mScrollView;
	private final GalleryListener mGalleryListener;
	private final CheckBox mAllImagesCheckBox;

	public GalleryPage(MainActivity activity, GalleryListener listener) {
		super(activity, R.layout.gallery_page, R.string.gallery_select_folder);
		View page_view = getPageView();

		// The flag defaults to false when nothing has been stored yet.
		boolean all_images = mActivity.mSettings.getBoolean(ALL_GALLERY_IMAGES_KEY, false);
		mFolders = new GalleryFolderVector(activity, all_images);

		mGalleryListener = listener;

		mScrollView = (GalleryScrollView) page_view.findViewById(R.id.Gallery_ImageScrollView);
		mScrollView.setFolders(this, mFolders, (GalleryPageIndicator)page_view.findViewById(R.id.Gallery_PageIndicator));

		mAllImagesCheckBox = (CheckBox) page_view.findViewById(R.id.Gallery_AllImagesCheckbox);
		mAllImagesCheckBox.setChecked(all_images);
		mAllImagesCheckBox.setOnCheckedChangeListener(this);
	}

	@Override
	public boolean onBackKey() {
		return mScrollView.onBackKey();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		mActivity.mSettings.putBoolean(ALL_GALLERY_IMAGES_KEY, isChecked);
		// The setting is saved first, and then the folder list and the panel are reloaded with it.
		mFolders.setShowAll(isChecked);
		mScrollView.onShowAllChanged(isChecked);
	}

	public void onImageSelected(String path) {
		// The listener is optional, but the page goes back either way.
		if (mGalleryListener != null)
			mGalleryListener.onImageSelected(path);

		mActivity.pageBack();
	}

	@Override
	public void applyTheme() {
		super.applyTheme();
		mAllImagesCheckBox.setTextColor(Theme.NORMAL_TEXT_COLOR.getColor());
	}
}
