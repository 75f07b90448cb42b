package com.telsafen.android.ui.options;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.jaldalia.spidersolitaires.R;
import com.telsafen.android.ui.popup.PopupContent;

import org.junit.Test;

import java.io.File;

/**
 * The background page: a gradient or an image from the gallery, drawn behind the game.
 */
public class BackgroundPageTest extends OptionsTestBase {

	@Test
	public void gradientOfTwoColoursAndPattern() throws Exception {
		startGame();
		ListView rows = (ListView)openOptionsPage(BackgroundPage.class).findViewById(R.id.BackgroundPage_List);
		// First colour red, second blue
		rows.performItemClick(null, 0, 0);
		setChannel(0, true);
		setChannel(1, false);
		back();
		rows.performItemClick(null, 1, 0);
		setChannel(2, true);
		back();
		// Fill pattern: the second of the five cells runs from left to right
		rows.performItemClick(null, 2, 0);
		PopupContent patterns = mActivity.mPopupLayer.getContent();
		tapPopup(patterns.getWidth() * 3 / 10, patterns.getHeight() / 2);
		backToGame();

		Bitmap table = drawBackground();
		int y = table.getHeight() / 2;
		assertColor(Color.RED, table.getPixel(0, y));
		assertColor(Color.BLUE, table.getPixel(table.getWidth() - 1, y));
	}

	@Test
	public void typeShowsItsRows() {
		View page = openOptionsPage(BackgroundPage.class);
		Spinner type = (Spinner)page.findViewById(R.id.BackgroundPage_Type);
		ListView rows = (ListView)page.findViewById(R.id.BackgroundPage_List);
		// An image has two rows, image and tiling; the list is dragged before it is drawn again
		type.setSelection(1);
		while (rows.getAdapter().getCount() != 2)
			shadowOf(Looper.getMainLooper()).runOneTask();
		touch(rows, MotionEvent.ACTION_DOWN, 10, 10);
		touch(rows, MotionEvent.ACTION_MOVE, 10, 60);
		touch(rows, MotionEvent.ACTION_UP, 10, 60);
		idle();
		assertEquals(2, rows.getChildCount());
	}

	@Test
	public void imageFromGalleryStretchedOrTiled() throws Exception {
		File file = writeImage("sky.jpg");
		startGame();
		openGallery();
		chooseFirstImage();
		assertEquals(file.getAbsolutePath(), mActivity.mBackground.getImagePath());
		backToGame();

		// Cut to the table's shape and stretched over it
		Bitmap table = drawBackground();
		int y = table.getHeight() / 2;
		assertColor(Color.RED, table.getPixel(40, y));
		assertColor(Color.BLUE, table.getPixel(290, y));

		// Tiled: the 40 pixel image repeats, so 290 is 10 pixels into a tile
		((ListView)openOptionsPage(BackgroundPage.class).findViewById(R.id.BackgroundPage_List)).performItemClick(null, 1, 0);
		backToGame();
		table = drawBackground();
		assertColor(Color.RED, table.getPixel(290, y));
		assertColor(Color.BLUE, table.getPixel(310, y));
	}

	@Test
	public void imageThatCannotBeReadLeavesTheGradient() throws Exception {
		File file = writeText("Pictures/broken.jpg");
		startGame();
		openGallery();
		chooseFirstImage();
		backToGame();

		// The default gradient, green at the top
		assertEquals(file.getAbsolutePath(), mActivity.mBackground.getImagePath());
		assertColor(0xFF007F00, drawBackground().getPixel(0, 0));
	}

	private Bitmap drawBackground() {
		return draw(mActivity.getPlayPage().getPageView().findViewById(R.id.BackgroundView));
	}
}
