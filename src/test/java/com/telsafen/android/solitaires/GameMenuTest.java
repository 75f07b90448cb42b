/*
 * Tests game menu commands on a dealt Spider game, each picked by its command number through
 * gameMenu. Each test answers the question the command raises, lets the deal finish, and compares
 * table() snapshots, game numbers, customization and redeal counters.
 */
package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldalia.spidersolitaires.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The game menu of the play page: a new game, restart, customize and redeal, each after its
 * question. Spider never offers shuffle: only game types 1 and 2 can be customized with it.
 */
public class GameMenuTest extends PlayTestBase {

	@Before
	public void dealt() throws InterruptedException {
		startGame();
	}

	/**
	 * Presses a button of the question shown, then waits until the cards are dealt.
	 */
	private void answer(int button) throws InterruptedException {
		// The wait ends only once the deal flag is clear and no card is moving, so table() reads
		// the cards where they settle.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
		waitFor(() -> !mGame.mDeal && !mGame.mGamePage.getCardMoveView().isAnimation());
	}

	@Test
	public void newGameAsksFirstUnlessToldNotTo() throws InterruptedException {
		int first = mGame.getGameNumber();
		// Declining the question keeps the same game.
		gameMenu(102);
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(first, mGame.getGameNumber());

		gameMenu(102);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		// Ticking the check box stops the question from being asked again. The third request opens
		// no new dialog, yet still starts another game.
		question.findViewById(R.id.Question_CheckBox).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		int second = mGame.getGameNumber();
		assertNotEquals(first, second);
		// The new game has been dealt out, with its stock back to 50 cards.
		assertEquals(50, mGame.mPack.mWorkPack.size());

		gameMenu(102);
		assertSame(question, ShadowAlertDialog.getLatestAlertDialog());
		assertNotEquals(second, mGame.getGameNumber());
	}

	@Test
	public void restartDealsTheSameCardsAgain() throws InterruptedException {
		String dealt = table();
		// Tapping the stock deals a row, so the table differs from the first deal.
		tap(mGame.mPack.mBounds.centerX(), mGame.mPack.mBounds.centerY());
		assertNotEquals(dealt, table());

		// A minute of play, which the restarted game's clock does not go on from.
		mGame.mStartTime -= 60000;
		gameMenu(103);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(dealt, table());
		assertFalse(mGame.mMoves.isUndoAvailable());
		// The clock restarts with the restart, so less than the added minute has passed.
		assertTrue(System.currentTimeMillis() - mGame.mStartTime < 60000);
	}

	@Test
	public void customizeAppliesAfterItsRestartQuestion() throws InterruptedException {
		String dealt = table();
		gameMenu(135);
		// The row is found by its title text, because the test does not fix its position in the
		// list.
		ListView list = (ListView)mActivity.findViewById(R.id.CustomizationPage_List);
		String title = mActivity.getString(R.string.customize_2_redeal_title);
		for (int i = 0; i < list.getChildCount(); i++)
			if (title.equals(((TextView)list.getChildAt(i).findViewById(R.id.OptionsItem_Name)).getText().toString()))
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
		back();
		assertTrue(mGame.mGamePage.getPageView().isShown());
		// The choice is not applied on leaving the page; it waits for the restart question.
		assertEquals(0, mGame.getCustomization());

		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Customization.TWO_REDEAL.MASK, mGame.getCustomization());
		assertEquals("Spider Four Suits (" + title + ")", mGame.getGameName());
		// The customized game restarts with the same deal.
		assertEquals(dealt, table());
	}

	/**
	 * Spider offers redeal only when customized with two redeals.
	 */
	@Test
	public void redealDealsTheTableauAgainTwice() throws InterruptedException {
		// The new customization takes effect only after the restart that follows.
		mActivity.setCustomization(mGame.getGameInfo().getId(), Customization.TWO_REDEAL.MASK);
		gameMenu(103);
		answer(AlertDialog.BUTTON_POSITIVE);
		String dealt = table();

		gameMenu(101);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, mGame.mRedealCurrent);
		assertNotEquals(dealt, table());
		assertEquals(50, mGame.mPack.mWorkPack.size());

		gameMenu(101);
		answer(AlertDialog.BUTTON_POSITIVE);
		// After two redeals, the third request shows only the message and deals nothing.
		gameMenu(101);
		assertEquals(2, mGame.mRedealCurrent);
		assertEquals(mActivity.getString(R.string.no_more_redeal), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
