package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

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
		restartApp();
		mTime = left.mCurrentTime;
		assertResumed(left);
	}
}
