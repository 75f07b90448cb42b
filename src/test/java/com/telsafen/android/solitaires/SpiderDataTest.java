package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.jaldalia.spidersolitaires.R;
import com.telsafen.android.AppTest;
import com.telsafen.android.select.BuildinGameInfo;
import com.telsafen.android.select.GamesGroup;
import com.telsafen.android.ui.Toolbar;
import com.telsafen.android.ui.popup.Menus;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;

/**
 * The built-in Spider games: the list, each deal, the moves their rules allow, and the demos.
 */
public class SpiderDataTest extends AppTest {
	// Rows of the game list, which is sorted by name.
	private static final int FOUR_SUITS = 0;

	@Before
	public void cardSizePageSeen() {
		// The card size page that opens once after the first deal has been seen.
		mActivity.mSettings.putBoolean("CARDS_SETTINGS", true);
	}

	@Test
	public void listHoldsTheThreeSpiderGames() {
		GamesGroup[] groups = mActivity.mGames.mGroups;
		assertEquals(1, groups.length);
		assertEquals("Spider", groups[0].Name);

		// Saved games and statistics are keyed by these ids, so they follow the file order.
		String[] names = {"Spider One Suit", "Spider Two Suits", "Spider Four Suits"};
		for (int id = 0; id < 3; id++) {
			BuildinGameInfo game = mActivity.mGames.getGameById(id);
			assertEquals(names[id], game.getName());
			assertEquals(0, game.Type);
		}
	}

	@Test
	public void eachGameDealsTenPilesAndKeepsFiftyInTheStock() throws Exception {
		// Cards of each suit (spades, clubs, diamonds, hearts) in the whole game, by list row.
		String[] suits = {"[26, 26, 26, 26]", "[104, 0, 0, 0]", "[52, 0, 0, 52]"};
		for (int row = 0; row < 3; row++) {
			GamePlay game = play(row);
			Pile[] tableau = game.mGroup[0].mPile;
			assertEquals("[6, 6, 6, 6, 5, 5, 5, 5, 5, 5]", sizes(tableau));
			assertEquals(50, game.mPack.mWorkPack.size());
			assertEquals("[0, 0, 0, 0, 0, 0, 0, 0]", sizes(game.mGroup[1].mPile));

			int[] count = new int[4];
			for (Pile pile : tableau)
				for (Card card : pile) {
					assertEquals(card == pile.lastElement(), card.mOpen);
					count[card.mSuit]++;
				}
			for (Card card : game.mPack.mWorkPack)
				count[card.mSuit]++;
			assertEquals(suits[row], Arrays.toString(count));
			back();
		}
	}

	@Test
	public void sameSuitKingToAceGoesToAFoundationAndAMixedRunStays() throws Exception {
		GamePlay game = play(FOUR_SUITS);
		Pile[] tableau = game.mGroup[0].mPile;
		clearTableau(game);
		int[] mixed = run(0, 13, 2);
		mixed[6] = 0x37;	// the 7 of hearts among spades
		lay(game, tableau[0], run(0, 13, 2));
		lay(game, tableau[1], 0x01);
		lay(game, tableau[2], mixed);
		lay(game, tableau[3], 0x01);

		// Each Ace completes a King-to-Ace run; autoplay takes only the one of a single suit.
		drag(game, tableau[1].lastElement(), tableau[0].lastElement());
		drag(game, tableau[3].lastElement(), tableau[2].lastElement());
		assertEquals("[0, 0, 13, 0, 0, 0, 0, 0, 0, 0]", sizes(tableau));
		assertEquals(13, cardCount(game.mGroup[1].mPile));
	}

	@Test
	public void tableauAndFoundationRules() throws Exception {
		GamePlay game = play(FOUR_SUITS);
		Pile[] tableau = game.mGroup[0].mPile;
		Pile foundation = game.mGroup[1].mPile[0];
		clearTableau(game);

		// Removal: a descending run of one suit up to the top moves as one; a wrong suit or a
		// wrong step breaks it.
		lay(game, tableau[0], 0x3C, 0x3B, 0x3A);
		lay(game, tableau[1], 0x3C, 0x2B, 0x3A);
		lay(game, tableau[2], 0x1C, 0x1A);
		assertTrue(tableau[0].isEnableRemove(0, 3));
		assertFalse(tableau[0].isEnableRemove(0, 2));
		assertFalse(tableau[1].isEnableRemove(0, 3));
		assertFalse(tableau[1].isEnableRemove(1, 2));
		assertTrue(tableau[1].isEnableRemove(2, 1));
		assertFalse(tableau[2].isEnableRemove(0, 2));

		// Adding: one lower of any suit, no King on an Ace, any card or run on an empty pile.
		lay(game, tableau[3], 0x08);
		lay(game, tableau[4], 0x01);
		lay(game, tableau[5], 0x37);
		lay(game, tableau[6], 0x0D);
		assertTrue(tableau[3].isEnableAdd(tableau[5], 1, tableau[5].lastElement()));
		assertFalse(tableau[5].isEnableAdd(tableau[3], 1, tableau[3].lastElement()));
		assertFalse(tableau[4].isEnableAdd(tableau[6], 1, tableau[6].lastElement()));
		assertTrue(tableau[9].isEnableAdd(tableau[5], 1, tableau[5].lastElement()));
		assertTrue(tableau[9].isEnableAdd(tableau[0], 3, tableau[0].firstElement()));

		// The foundation takes only a whole King-to-Ace run of one suit.
		lay(game, tableau[7], run(1, 13, 1));
		lay(game, tableau[8], run(2, 13, 2));
		assertTrue(foundation.isEnableAdd(tableau[7], 13, tableau[7].firstElement()));
		assertFalse(foundation.isEnableAdd(tableau[8], 12, tableau[8].firstElement()));
		assertFalse(foundation.isEnableAdd(tableau[6], 1, tableau[6].lastElement()));
		lay(game, tableau[8], 0x31);
		assertFalse(foundation.isEnableAdd(tableau[8], 13, tableau[8].firstElement()));
	}

	@Test
	public void eachDemoPlaysToItsEnd() throws Exception {
		// Where each demo leaves the cards, by list row: one- and two-suit demos win, the
		// four-suit one stops after its 44 steps. Every demo deals out its stock.
		String[] tableauSizes = {"[10, 11, 12, 15, 0, 14, 16, 9, 9, 8]", "[0, 0, 0, 0, 0, 0, 0, 0, 0, 0]",
				"[0, 0, 0, 0, 0, 0, 0, 0, 0, 0]"};
		int[] collected = {0, 104, 104};
		for (int row = 0; row < 3; row++) {
			tapGame(row);
			Menus.tap(mActivity, 109);
			waitFor(() -> mActivity.findViewById(R.id.DemoPage).getVisibility() == View.VISIBLE);
			idle();
			View page = mActivity.findViewById(R.id.DemoPage);
			GameView view = (GameView)page.findViewById(R.id.GameArrea);
			// Three taps on "faster" take the default speed 4 to the fastest, 1.
			Toolbar toolbar = (Toolbar)page.findViewById(R.id.GameToolbar);
			for (int i = 0; i < 3; i++)
				tap(toolbar, 3);

			waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
			Game demo = view.mGame;
			assertEquals(tableauSizes[row], sizes(demo.mGroup[0].mPile));
			assertEquals(collected[row], cardCount(demo.mGroup[1].mPile));
			assertEquals(0, demo.mPack.mWorkPack.size());
			assertTrue(drawnText(view).contains(mActivity.getString(R.string.demo_completed)));
			back();
		}
	}

	private static String sizes(Pile[] piles) {
		int[] sizes = new int[piles.length];
		for (int i = 0; i < piles.length; i++)
			sizes[i] = piles[i].size();
		return Arrays.toString(sizes);
	}

	private static int cardCount(Pile[] piles) {
		int count = 0;
		for (Pile pile : piles)
			count += pile.size();
		return count;
	}

	private void tapGame(int row) {
		ListView list = (ListView)mActivity.findViewById(R.id.ListPage_List);
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		idle();
	}

	private void back() {
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/**
	 * Plays the game of a list row and waits for its deal to end.
	 */
	private GamePlay play(int row) throws Exception {
		ListView list = (ListView)mActivity.findViewById(R.id.ListPage_List);
		long id = list.getItemIdAtPosition(row);
		tapGame(row);
		Menus.tap(mActivity, 102);
		PlayPage page = mActivity.getPlayPage();
		waitFor(() -> page.getGameId() == id && page.getGame().isStarted() && !page.getGame().mDeal);
		return (GamePlay)page.getGame();
	}

	/**
	 * Puts every tableau card back into the stock, which then holds all 104 cards.
	 */
	private static void clearTableau(Game game) {
		for (Pile pile : game.mGroup[0].mPile)
			game.mPack.mWorkPack.add(pile.removeLast(pile.size()));
	}

	/**
	 * Lays cards from the stock face up on a pile. Each card is written as the start pack
	 * writes it: suit in the high nibble, value in the low one (0x3D is the King of hearts).
	 */
	private static void lay(Game game, Pile pile, int... cards) {
		for (int card : cards) {
			Card taken = game.mPack.mWorkPack.remove(card & 0xF, card >> 4);
			taken.mOpen = true;
			pile.add(taken);
		}
		game.mNeedCorrect = true;
		game.CorrectAndRedrawIfNeed();
	}

	/**
	 * The cards of one suit from high down to low.
	 */
	private static int[] run(int suit, int high, int low) {
		int[] cards = new int[high - low + 1];
		for (int i = 0; i < cards.length; i++)
			cards[i] = suit << 4 | high - i;
		return cards;
	}

	/**
	 * Drags a card with a finger onto another one, and lets the moves that follow end.
	 */
	private void drag(Game game, Card from, Card to) {
		GameView view = game.getGameView();
		int dx = game.getCardData().Width / 2, dy = game.getCardData().Height / 2;
		long time = SystemClock.uptimeMillis();
		touch(view, time, MotionEvent.ACTION_DOWN, from.xPos + dx, from.yPos + dy);
		touch(view, time, MotionEvent.ACTION_MOVE, to.xPos + dx, to.yPos + dy);
		touch(view, time, MotionEvent.ACTION_UP, to.xPos + dx, to.yPos + dy);
		idle();
		idle();
	}

	private static void tap(Toolbar toolbar, int button) {
		Point pos = new Point();
		toolbar.getButtonCenter(button, pos);
		long time = SystemClock.uptimeMillis();
		touch(toolbar, time, MotionEvent.ACTION_DOWN, pos.x, pos.y);
		touch(toolbar, time, MotionEvent.ACTION_UP, pos.x, pos.y);
	}

	private static void touch(View view, long down_time, int action, int x, int y) {
		MotionEvent event = MotionEvent.obtain(down_time, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static String drawnText(View view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++)
			text.append(shadow.getDrawnTextEvent(i).text).append('|');
		return text.toString();
	}
}
