package com.telsafen.android.ui.options;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.view.View;

import com.jaldalia.spidersolitaires.R;
import com.telsafen.android.AppTest;
import com.telsafen.android.solitaires.Settings;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.gallery.GalleryImagePanel;
import com.telsafen.android.ui.popup.PopupContent;
import com.telsafen.android.ui.popup.PopupLayer;

import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Drives the options pages from a game, as a user does; real pixels, so that what the game
 * draws can be looked at.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class OptionsTestBase extends AppTest {

	/**
	 * Starts the first game of the list; the cards page that the first game opens is closed.
	 */
	void startGame() throws InterruptedException {
		mActivity.mSettings.putInt(Settings.GAME_ITEM_CLICK_KEY, Settings.GAME_ITEM_CLICK_START);
		clickRow(0);
		waitFor(() -> shownPage() != null && shownPage().findViewById(R.id.OptionsCards_Preview) != null);
		back();
	}

	/**
	 * Taps the first folder of the gallery, then its first image.
	 */
	void chooseFirstImage() throws InterruptedException {
		View scroll = shownPage().findViewById(R.id.Gallery_ImageScrollView);
		GalleryImagePanel panel = (GalleryImagePanel)scroll.findViewById(R.id.Gallery_ImagePanel);
		waitFor(() -> panel.getPageCount() > 0);
		tap(scroll, 10, 10);
		tap(scroll, 10, 10);
	}

	/**
	 * Taps the centred popup at a point of its content, which PopupLayer puts below the title;
	 * x is kept within the content.
	 */
	void tapPopup(int x, int y) {
		PopupLayer layer = mActivity.mPopupLayer;
		PopupContent content = layer.getContent();
		Paint paint = new Paint();
		paint.setTextSize(18 * Utils.getScale(mActivity));
		Paint.FontMetrics fm = paint.getFontMetrics();
		int title = (int)(fm.descent - 2f * fm.ascent);
		int padding = layer.getContentPadding() * 2;
		int left = (layer.getWidth() - content.getWidth() - padding) / 2;
		int top = (layer.getHeight() - content.getHeight() - title - padding) / 2 + title;
		tap(layer, left + Math.min(x, content.getWidth()), top + y);
	}

	/**
	 * The colour popup's sliders, top down: 0 red, 1 green, 2 blue; a tap at the left end sets
	 * the channel to 0 and at the right end to 255.
	 */
	void setChannel(int slider, boolean full) {
		int height = (int)(48 * Utils.getScale(mActivity));
		tapPopup(full ? Integer.MAX_VALUE : 0, height * slider + height / 2);
	}

	/**
	 * Writes a 40 x 40 JPEG into Pictures, red on the left half and blue on the right.
	 */
	static File writeImage(String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		Canvas canvas = new Canvas(bitmap);
		canvas.clipRect(20, 0, 40, 40);
		canvas.drawColor(Color.BLUE);
		File file = new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file;
	}

	/**
	 * Writes a file of plain text, which is no image or card file whatever its name says.
	 */
	static File writeText(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("plain text".getBytes());
		}
		return file;
	}

	/**
	 * JPEG, gradients and smoothing shift colours a little.
	 */
	static void assertColor(int expected, int actual) {
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 24
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 24
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
	}
}
