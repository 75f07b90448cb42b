/*
 * Positions a menu popup so its callout points at one toolbar button. The base class sizes the
 * popup first, then the button centre becomes the anchor. The layer's shape and the landscape
 * toolbar setting pick the callout edge, and one anchor coordinate is moved to the toolbar's inner
 * edge.
 */
package com.telsafen.android.ui.popup;

import android.graphics.Point;

import com.telsafen.android.ui.CommandListener;
import com.telsafen.android.ui.MainActivity;
import com.telsafen.android.ui.Toolbar;

public class ToolbarMenuPopup extends MenuPopup {

	private final Point pos = new Point();
	private final int mButtonNumber;
	
	public ToolbarMenuPopup(MainActivity activity, int button_number, CommandListener listener) {
		super(activity, listener);
		
		mButtonNumber = button_number;
	}
	
	@Override
	public void resize(int min_width, int max_width, int max_height) {
		super.resize(min_width, max_width, max_height);

		mActivity.getPlayPage().getToolbarButtonCenter(mButtonNumber, pos);
		mAnchorX = pos.x;
		mAnchorY = pos.y;

		PopupLayer layer = mActivity.mPopupLayer;
		Toolbar toolbar = mActivity.getPlayPage().getToolbar();
		// Callout depth minus border, truncated to int, so the tip sits that far inside the
		// toolbar.
		int callout_size = layer.getCalloutSize() - (int)layer.getBorderWidth();
		if(mActivity.mPopupLayer.getWidth() < mActivity.mPopupLayer.getHeight()) {
			mCallout = BOTTOM_CALLOUT;
			// Layer narrower than tall: with height 800, toolbar 100 and callout_size 10, anchorY
			// is 710.
			mAnchorY = layer.getHeight() - toolbar.getHeight() + callout_size;
		}
		else {
			// A setting of 0 puts the callout on the left, and any other value puts it on the
			// right.
			if(mActivity.mSettings.getLandscapeToolbar() == 0) {
				mCallout = LEFT_CALLOUT;
				mAnchorX = toolbar.getWidth() - callout_size;
			}
			else {
				mCallout = RIGHT_CALLOUT;
				mAnchorX = layer.getWidth() - toolbar.getWidth() + callout_size;
			}
		}
	}
}
