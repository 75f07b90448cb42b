package com.telsafen.android.ui.popup;

import android.view.View;

import com.telsafen.android.ui.CommandListener;
import com.telsafen.android.ui.MainActivity;

/**
 * Page menu opened by the title-bar menu button. The box hangs below the button with its callout
 * pointing up at it.
 */
public class ButtonMenuPopup extends MenuPopup {

	private final View mButton;
	private final int[] mButtonPos = new int[2];
	private final int[] mLayerPos = new int[2];

	private ButtonMenuPopup(MainActivity activity, CommandListener listener, View button) {
		super(activity, listener);

		mButton = button;
	}

	public static void show(MainActivity activity, MenuPopupItem[] items, CommandListener listener, View button) {
		ButtonMenuPopup popup = new ButtonMenuPopup(activity, listener, button);
		popup.addItems(items);
		popup.show();
	}

	@Override
	public void resize(int min_width, int max_width, int max_height) {
		super.resize(min_width, max_width, max_height);

		PopupLayer layer = mActivity.mPopupLayer;
		// Window positions are converted to layer coordinates. The anchor is the button's bottom
		// centre, raised by the callout size so the box itself starts at the button's bottom edge.
		mButton.getLocationInWindow(mButtonPos);
		layer.getLocationInWindow(mLayerPos);
		mAnchorX = mButtonPos[0] - mLayerPos[0] + mButton.getWidth() / 2;
		mAnchorY = mButtonPos[1] - mLayerPos[1] + mButton.getHeight()
				- (layer.getCalloutSize() - (int)layer.getBorderWidth());
		mCallout = TOP_CALLOUT;
	}
}
