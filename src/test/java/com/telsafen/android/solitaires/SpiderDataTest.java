package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jaldalia.spidersolitaires.R;
import com.telsafen.android.ui.Toolbar;
import com.telsafen.android.ui.popup.Menus;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;

/**
 * The built-in Spider games: each deal and the demos (the list is in MainActivityTest, the moves
 * in MoveRulesTest and PlayTest, the four-suit demo in DemoPageTest).
 */
public class SpiderDataTest extends PlayTestBase {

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
	public void eachDemoPlaysToItsEnd() throws Exception {
		// The one- and two-suit demos (list rows 1 and 2) win; each deals out its stock.
		for (int row = 1; row < 3; row++) {
			clickRow(row);
			Menus.tap(mActivity, 109);
			waitFor(() -> mActivity.findViewById(R.id.DemoPage).getVisibility() == View.VISIBLE);
			idle();
			View page = mActivity.findViewById(R.id.DemoPage);
			GameView view = (GameView)page.findViewById(R.id.GameArrea);
			// Three taps on "faster" take the default speed 4 to the fastest, 1.
			Toolbar toolbar = (Toolbar)page.findViewById(R.id.GameToolbar);
			for (int i = 0; i < 3; i++)
				tapButton(toolbar, 3);

			waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
			Game demo = view.mGame;
			assertEquals("[0, 0, 0, 0, 0, 0, 0, 0, 0, 0]", sizes(demo.mGroup[0].mPile));
			assertEquals(104, cardCount(demo.mGroup[1].mPile));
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
}
