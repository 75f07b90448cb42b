package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;

import com.jaldalia.spidersolitaires.R;
import com.telsafen.android.cards.CardData;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The play page as the screen shows it: real pixels of the cards, the toolbar, the title's timer
 * and a card on its way.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawTest extends PlayTestBase {

	/**
	 * True when some pixel of the rectangle differs from the given colour.
	 */
	private static boolean drawnOn(Bitmap bitmap, int left, int top, int right, int bottom, int color) {
		for (int x = left; x < right; x++)
			for (int y = top; y < bottom; y++)
				if (bitmap.getPixel(x, y) != color)
					return true;
		return false;
	}

	@Test
	public void drawsCardsBacksToolbarTimerAndAMovingCard() throws InterruptedException {
		startGame();
		tap(mGame.mPack.mBounds.centerX(), mGame.mPack.mBounds.centerY());
		Card open = mTableau[0].lastElement();
		Card closed = mTableau[0].firstElement();
		Card moving = new Card(mTableau[9].lastElement());
		int moving_x = mTableau[9].lastElement().xPos, moving_y = mTableau[9].lastElement().yPos;
		// Undo (the first button) takes the card dealt last back to the stock, and the screen is
		// drawn as its move starts.
		Toolbar toolbar = mGame.mGamePage.getToolbar();
		tapButton(toolbar, 0);
		Bitmap screen = draw(mActivity.getWindow().getDecorView());

		CardData data = mGame.getCardData();
		int[] game = new int[2];
		mGame.getGameView().getLocationInWindow(game);
		// A face-up card shows its face colour and its art; a closed one shows the back.
		assertEquals(data.mBaseColors[0], screen.getPixel(game[0] + open.xPos + 2, game[1] + open.yPos + data.Height / 2));
		assertTrue(drawnOn(screen, game[0] + open.xPos + data.Width / 4, game[1] + open.yPos + data.Height / 4,
				game[0] + open.xPos + data.Width * 3 / 4, game[1] + open.yPos + data.Height * 3 / 4, data.mBaseColors[0]));
		assertEquals(data.mBackImage.getPixel(data.Width / 2, 3), screen.getPixel(game[0] + closed.xPos + data.Width / 2, game[1] + closed.yPos + 3));

		// The toolbar has its own background below the game and the icon of the game menu.
		int[] bar = new int[2];
		toolbar.getLocationInWindow(bar);
		assertNotEquals(screen.getPixel(bar[0], bar[1] - 1), screen.getPixel(bar[0], bar[1]));
		Bitmap icon = GamePlay.getPlayToolbarButtons(mActivity, 0)[2].mIcon;
		Point button = new Point();
		toolbar.getButtonCenter(2, button);
		boolean found = false;
		for (int y = bar[1]; y < bar[1] + toolbar.getHeight() && !found; y++)
			found = screen.getPixel(bar[0] + button.x, y) == icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
		assertTrue(found);

		// The title shows the timer at its right end.
		View title = mGame.mGamePage.getPageView().findViewById(R.id.GameTitle);
		int[] at = new int[2];
		title.getLocationInWindow(at);
		int right = at[0] + title.getWidth() - 1;
		found = false;
		for (int y = at[1]; y < at[1] + title.getHeight() && !found; y++)
			found = drawnOn(screen, right - 30, y, right, y + 1, screen.getPixel(right, y));
		assertTrue(found);

		// The moving card is drawn where it starts, as Card.draw draws it.
		assertTrue(mGame.mGamePage.getCardMoveView().isAnimation());
		Bitmap card = Bitmap.createBitmap(data.Width, data.Height, Bitmap.Config.ARGB_8888);
		int left = game[0] + moving_x, top = game[1] + moving_y;
		// The reference is drawn at the origin of its own bitmap, as the moving view is laid out
		// over the card.
		moving.xPos = moving.yPos = 0;
		moving.draw(new Canvas(card), null);
		for (int x = 0; x < data.Width; x++)
			for (int y = 0; y < data.Height; y++)
				if (Color.alpha(card.getPixel(x, y)) == 255)
					assertEquals(card.getPixel(x, y), screen.getPixel(left + x, top + y));
	}

	/**
	 * Theme values are static: the next test class may run in the same class loader.
	 */
	@After
	public void restoreTheme() {
		for (Theme theme : Theme.values())
			theme.restoreDefault();
	}

	@Test
	public void titleAndToolbarTakeANewThemesColours() throws InterruptedException {
		startGame();
		// A plain red bar with half-transparent text
		Theme.TOOLBAR_FIRST_COLOR.setColor(Color.RED);
		Theme.TOOLBAR_SECOND_COLOR.setColor(Color.RED);
		Theme.TOOLBAR_TEXT_COLOR.setColor(0x80F0F0F0);
		Theme.TOOLBAR_DISABLED_TEXT_COLOR.setColor(0x80808080);
		mActivity.applyTheme();

		View title = mGame.mGamePage.getPageView().findViewById(R.id.GameTitle);
		assertEquals(Color.RED, draw(title).getPixel(title.getWidth() / 2, 0));
		Toolbar toolbar = mGame.mGamePage.getToolbar();
		Bitmap bar = draw(toolbar);
		assertEquals(Color.RED, bar.getPixel(0, 0));
		// The icon of the game menu is drawn whole after the texts of the first two buttons
		Bitmap icon = GamePlay.getPlayToolbarButtons(mActivity, 0)[2].mIcon;
		Point button = new Point();
		toolbar.getButtonCenter(2, button);
		boolean found = false;
		for (int y = 0; y < bar.getHeight() && !found; y++)
			found = bar.getPixel(button.x, y) == icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
		assertTrue(found);
	}
}
