package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ListView;

import com.jaldalia.spidersolitaires.R;
import com.telsafen.android.ui.MainActivity;
import com.telsafen.android.ui.popup.Menus;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * A game left is stored in Storage's database and resumed with its cards, moves and time.
 */
public class SavedGameTest extends PlayTestBase {

	private String mCards;
	private long mTime;

	/**
	 * A game 90 s on, with one move: a deal from the stock.
	 */
	@Before
	public void played() throws InterruptedException {
		startGame();
		mGame.mStartTime -= 90000;
		tap(mGame.mPack.mBounds.centerX(), mGame.mPack.mBounds.centerY());
		mCards = table();
	}

	private void back() {
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private void play(int position) throws InterruptedException {
		ListView list = (ListView)mActivity.findViewById(R.id.ListPage_List);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		idle();
		Menus.tap(mActivity, 102);
		waitFor(() -> mActivity.getPlayPage().getPageView().isShown());
		settle();
	}

	/**
	 * The cards of every pile and then of the stock, face-down ones in brackets.
	 */
	private String table() {
		StringBuilder out = new StringBuilder();
		for (Pile pile : mGame.mPiles) {
			for (Card card : pile)
				out.append(card.mOpen ? " " : " [").append(card.mSuit).append(':').append(card.mValue).append(card.mOpen ? "" : "]");
			out.append(" |");
		}
		for (Card card : mGame.mPack.mWorkPack)
			out.append(' ').append(card.mSuit).append(':').append(card.mValue);
		return out.toString();
	}

	/**
	 * The shown game has the cards and the time stored, and undo takes its move back.
	 */
	private void assertResumed(GamePlay left) throws InterruptedException {
		GamePlay game = (GamePlay)mActivity.getPlayPage().getGame();
		assertNotSame(left, game);
		mGame = game;
		assertEquals(mCards, table());
		assertEquals(mTime, game.mCurrentTime);
		assertTrue(System.currentTimeMillis() - game.mStartTime >= mTime);

		press(129);
		assertEquals(50, game.mPack.mWorkPack.size());
	}

	@Test
	public void theGameStartedAgainResumes() throws InterruptedException {
		GamePlay left = mGame;
		back();
		mTime = left.mCurrentTime;
		assertTrue(mTime >= 90000);
		play(1);
		back();

		play(0);
		assertResumed(left);
	}

	@Test
	public void theAppStartedAgainResumesTheGame() throws InterruptedException {
		GamePlay left = mGame;
		mController.pause().stop().destroy();
		mTime = left.mCurrentTime;

		mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> mActivity.getPlayPage().getGame() != null);
		assertResumed(left);
	}
}
