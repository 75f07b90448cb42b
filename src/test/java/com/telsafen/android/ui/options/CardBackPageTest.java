package com.telsafen.android.ui.options;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.jaldalia.spidersolitaires.R;
import com.telsafen.android.cards.CardBack;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.theme.Theme;

import org.junit.Test;

/**
 * The card back page: a built-in back from the grid, or a custom one from the gallery, on the
 * game's closed cards.
 */
public class CardBackPageTest extends OptionsTestBase {

	@Test
	public void builtInBackFromTheGrid() throws Exception {
		startGame();
		GridView grid = (GridView)openOptionsPage(CardBackPage.class).findViewById(R.id.CardBackGrid);
		grid.performItemClick(grid.getChildAt(3), 3, 3);
		idle();
		assertEquals(Theme.HIGHLIGHT_COLOR.getColor(), ((ColorDrawable)grid.getChildAt(3).getBackground()).getColor());
		backToGame();

		Bitmap back = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.back3);
		assertColor(back.getPixel(back.getWidth() / 2, back.getHeight() / 2), closedCard(8, 12));
	}

	@Test
	public void customBackFromGalleryWithFillFrameAndBorder() throws Exception {
		writeImage("back.jpg");
		startGame();
		View page = openOptionsPage(CardBackPage.class);
		((Spinner)page.findViewById(R.id.CardBackType)).setSelection(1);
		idle();
		page.findViewById(R.id.CustomBackImage).performClick();
		idle();
		chooseFirstImage();
		// A green frame and a blue border
		page.findViewById(R.id.CustomBackFrame).performClick();
		page.findViewById(R.id.CustomBackFrameColor).performClick();
		setChannel(0, false);
		setChannel(2, false);
		back();
		page.findViewById(R.id.CustomBackBorder).performClick();
		setChannel(2, true);
		back();

		// Stretched: red on the left half, blue on the right, inside frame and border
		Bitmap preview = ((BitmapDrawable)((ImageView)page.findViewById(R.id.CustomBackPreview)).getDrawable()).getBitmap();
		int y = preview.getHeight() / 2;
		assertColor(Color.BLUE, preview.getPixel(0, y));
		assertColor(Color.GREEN, preview.getPixel(1, y));
		assertColor(Color.RED, preview.getPixel(6, y));
		assertColor(Color.BLUE, preview.getPixel(preview.getWidth() - 6, y));

		// Tiled, the 40 pixel image is not squeezed into the narrow game cards: red up to 20
		((Spinner)page.findViewById(R.id.CustomBackImageFill)).setSelection(CardBack.TILE);
		idle();
		backToGame();
		assertColor(Color.RED, closedCard(18, 12));
		assertColor(Color.BLUE, closedCard(24, 12));
	}

	/**
	 * A pixel of the top closed card of the stock, at the given point of the card.
	 */
	private int closedCard(int x, int y) {
		Game game = mActivity.getPlayPage().getGame();
		Rect stock = game.mPack.mBounds;
		int offset = stock.width() - game.getCardData().Width;
		return draw(mActivity.getPlayPage().getGameView()).getPixel(stock.left + offset + x, stock.top + offset + y);
	}
}
