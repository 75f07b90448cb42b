/*
 * Changes the cards options page through its tabs, spinners and checkbox, and checks the result in
 * the preview's height or pixels, then in the game's card data or drawn pixels after going back to
 * the game. The card-file tests write the settings directly, then call restart, which builds a new
 * MainActivity so that the settings are read again on start. Pixel checks compare exact ARGB
 * values across the whole game view, so a colour counts only where it is drawn unblended.
 */
package com.telsafen.android.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaldalia.spidersolitaires.R;
import com.telsafen.android.cards.BuildinCards;
import com.telsafen.android.cards.CardData;
import com.telsafen.android.cards.TextCardValueData;
import com.telsafen.android.solitaires.CardSize;
import com.telsafen.android.theme.CardsPreview;
import com.telsafen.android.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The cards page: style, value size and value font, in its preview and in the game; and a card
 * file named in the settings.
 */
public class CardsPageTest extends OptionsTestBase {

	/**
	 * These are the same digits as the substrate that writeCardFile puts in its manifest. Many
	 * pixels of this colour show that the file's faces were drawn.
	 */
	private static final int MAGENTA_FACE = 0xFFFF00FF;

	@Test
	public void valueSizeAndStyleInPreviewAndGame() throws Exception {
		startGame();
		// This is the card height before any change, taken from the game's card data.
		int before = mActivity.getPlayPage().getGame().getCardData().Height;
		View page = openOptionsPage(CardsPage.class);
		CardsPreview preview = (CardsPreview)page.findViewById(R.id.OptionsCards_Preview);
		// The game has small cards; their values 40 high make them taller
		page.findViewById(R.id.OptionsCards_SmallTab).performClick();
		idle();
		selectSize(page, "40");
		// The preview's height is the card height that the game takes on once the option is
		// applied, as the assertion after backToGame shows.
		int large = preview.getHeight();
		assertTrue(large > before);
		backToGame();
		assertEquals(large, mActivity.getPlayPage().getGame().getCardData().Height);

		// The compact cards draw their values from pictures, whatever the size
		page = openOptionsPage(CardsPage.class);
		((Spinner)page.findViewById(R.id.OptionsCards_Style)).setSelection(BuildinCards.COMPACT.ordinal());
		idle();
		page.findViewById(R.id.OptionsCards_SmallTab).performClick();
		idle();
		// Size 40 stays selected, yet the compact style is shorter, because it draws its values
		// from pictures.
		int compact = ((CardsPreview)page.findViewById(R.id.OptionsCards_Preview)).getHeight();
		assertTrue(compact < large);
		backToGame();
		assertEquals(compact, mActivity.getPlayPage().getGame().getCardData().Height);
	}

	@Test
	public void valueFontFromTheDeviceIsKept() throws Exception {
		startGame();
		View page = openOptionsPage(CardsPage.class);
		CardsPreview preview = (CardsPreview)page.findViewById(R.id.OptionsCards_Preview);
		Bitmap before = draw(preview);
		Spinner fonts = (Spinner)page.findViewById(R.id.OptionsCards_ValueFont);
		// Entries are matched by the text each one shows; findItem returns the first match.
		int font = findItem(fonts, "DejaVuSans");
		fonts.setSelection(font);
		idle();
		// Bitmap.sameAs compares every pixel, so any change in the preview shows that the font
		// reached it.
		assertFalse(before.sameAs(draw(preview)));

		restart();
		// The game's cards were made with that font, so they ask for no reload
		assertFalse(mActivity.getPlayPage().getGame().getCardData().isNeedReload());
		// The new activity shows the same font position, so the choice was stored and read again.
		fonts = (Spinner)openOptionsPage(CardsPage.class).findViewById(R.id.OptionsCards_ValueFont);
		assertEquals(font, fonts.getSelectedItemPosition());
	}

	@Test
	public void tenIsCentredInAWiderBox() {
		TextCardValueData values = new TextCardValueData(mActivity, CardSize.NORMAL, Typeface.DEFAULT);
		// Twenty extra pixels beyond the ten's width should leave about ten on each side. For
		// example, a ten 30 wide gives a box 50 wide, with ink from 10 to 39.
		values.setMaxWidth(values.getWidth(10) + 20);
		Bitmap bitmap = Bitmap.createBitmap(values.getMaxWidth(), values.getMaxHeight(), Bitmap.Config.ARGB_8888);
		values.drawValue(new Canvas(bitmap), 10, Color.BLACK, 0, values.getMaxTop(), 1);
		// As much room on each side of the ink, give or take the smoothing of its edges
		int left = 0, right = bitmap.getWidth() - 1;
		// Columns are scanned inward from each edge until one has any non-transparent pixel. In
		// the example, left stops at 10 and right at 39, which leaves 49 - 39 = 10 on the right.
		while (!inked(bitmap, left))
			left++;
		while (!inked(bitmap, right))
			right--;
		// The message carries both edges so that a failure shows where the ink fell.
		assertTrue(left + " " + right, Math.abs(left - (bitmap.getWidth() - 1 - right)) <= 1);
	}

	@Test
	@Config(qualifiers = "ru")
	public void latinLettersWhereTheLanguageHasOthers() throws Exception {
		startGame();
		View page = openOptionsPage(CardsPage.class);
		CardsPreview preview = (CardsPreview)page.findViewById(R.id.OptionsCards_Preview);
		CheckBox letters = (CheckBox)page.findViewById(R.id.OptionsCards_UseAJQK);
		// With the "ru" qualifier the checkbox for the letters A, J, Q and K is visible.
		assertEquals(View.VISIBLE, letters.getVisibility());
		Bitmap before = draw(preview);
		letters.performClick();
		idle();
		// One click stores true under USE_AJQK_KEY and redraws the preview.
		assertTrue(mActivity.mSettings.getBoolean(CardData.USE_AJQK_KEY, false));
		assertFalse(before.sameAs(draw(preview)));
	}

	@Test
	public void customCardFileIsLoaded() throws Exception {
		startGame();
		File file = writeCardFile(true);
		// The settings select the custom cards and name the file before restart, so the new
		// activity loads them on start.
		mActivity.mSettings.putInt(CardData.CARDS_NUMBER_KEY, CardData.CUSTOM_CARDS_ID);
		mActivity.mSettings.putString(CardData.CARDS_PATH_KEY, file.getAbsolutePath());
		restart();
		// The count is waited for and then asserted, so the test still fails here if the wait runs
		// out.
		waitFor(() -> count(MAGENTA_FACE) > 1000);
		assertTrue(count(MAGENTA_FACE) > 1000);
	}

	@Test
	public void cardFileThatIsNotValidGivesTheBuiltInCards() throws Exception {
		startGame();
		mActivity.mSettings.putInt(CardData.CARDS_NUMBER_KEY, CardData.CUSTOM_CARDS_ID);
		// Not a zip file, then a zip file without its manifest
		for (File file : new File[] {writeText("cards.zip"), writeCardFile(false)}) {
			mActivity.mSettings.putString(CardData.CARDS_PATH_KEY, file.getAbsolutePath());
			restart();
			// The built-in cards draw many pixels of this colour and none of the magenta face.
			waitFor(() -> count(0xFFFFFFFF) > 1000);
			assertTrue(count(0xFFFFFFFF) > 1000);
			assertEquals(0, count(MAGENTA_FACE));
		}
	}

	/**
	 * Starts the app again; it goes back to the game that was played.
	 */
	private void restart() throws InterruptedException {
		mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The lambda reads this local copy, so it keeps checking the activity built here.
		MainActivity activity = mActivity;
		waitFor(() -> activity.getPlayPage().getPageView().getVisibility() == View.VISIBLE);
	}

	/**
	 * A column is inked when any of its pixels has a non-zero alpha.
	 */
	private static boolean inked(Bitmap bitmap, int x) {
		for (int y = 0; y < bitmap.getHeight(); y++)
			if (Color.alpha(bitmap.getPixel(x, y)) != 0)
				return true;
		return false;
	}

	/**
	 * The number of pixels of the given colour in the game.
	 */
	private int count(int color) {
		Bitmap game = draw(mActivity.getPlayPage().getGameView());
		int[] pixels = new int[game.getWidth() * game.getHeight()];
		// With the stride set to the width, the pixels are copied row after row into one array.
		game.getPixels(pixels, 0, game.getWidth(), 0, 0, game.getWidth(), game.getHeight());
		int count = 0;
		// Only exact matches count, so blended edge pixels of a colour are left out.
		for (int pixel : pixels)
			if (pixel == color)
				count++;
		return count;
	}

	private static void selectSize(View page, String size) {
		Spinner sizes = (Spinner)page.findViewById(R.id.OptionsCards_ValueSize);
		sizes.setSelection(findItem(sizes, size));
		idle();
	}

	private static int findItem(Spinner spinner, String text) {
		for (int i = 0; i < spinner.getCount(); i++)
			if (((TextView)spinner.getAdapter().getView(i, null, spinner)).getText().toString().equals(text))
				return i;
		return -1;
	}

	/**
	 * A card file whose manifest gives the faces a magenta ground, or the same file without it.
	 */
	private File writeCardFile(boolean manifest) throws Exception {
		// The file is written to the app's files directory, with a name that depends on its kind.
		File file = new File(mActivity.getFilesDir(), manifest ? "magenta.zip" : "empty.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// Without a manifest, the same XML goes into readme.txt, so only the entry's name
			// differs between the two files.
			zip.putNextEntry(new ZipEntry(manifest ? "manifest.xml" : "readme.txt"));
			zip.write("<desk title=\"Magenta\" substrate=\"FFFF00FF\"/>".getBytes());
			zip.closeEntry();
		}
		return file;
	}
}
