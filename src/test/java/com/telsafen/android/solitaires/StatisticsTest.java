package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.jaldalia.spidersolitaires.R;
import com.telsafen.android.ui.popup.PopupContent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The game's statistics in StatisticsPopup, from the game menu and on a win, and their figures
 * in Storage's database.
 */
public class StatisticsTest extends PlayTestBase {

	@Before
	public void dealt() throws InterruptedException {
		startGame();
	}

	/**
	 * Lays seven runs on the foundations and the last one but its Ace, which then wins the game.
	 */
	private void win() throws InterruptedException {
		clearTable();
		for (int i = 0; i < 7; i++)
			lay(mFoundations[i], i % 4, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1);
		lay(mTableau[0], HEARTS, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2);
		lay(mTableau[1], HEARTS, 1);
		drag(mTableau[1], mTableau[0]);
	}

	/**
	 * The texts of the shown popup: its title, then what it draws in order.
	 */
	private List<String> shown() {
		PopupContent popup = mActivity.mPopupLayer.getContent();
		List<String> texts = new ArrayList<>();
		texts.add(popup.getTitle());
		popup.draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		}, 0, 0);
		return texts;
	}

	@Test
	public void statisticsShowTheFiguresWhileTheClockWaits() throws InterruptedException {
		gameMenu(104);
		assertEquals(Arrays.asList("Statistics", "Wins", "0", "Losses", "0", "Total", "0",
				"Best time", "-", "Current series", "0", "Best series", "0"), shown());

		back();
		assertNull(mActivity.mPopupLayer.getContent());
		// A minute of play after the popup is closed counts in the time stored on leaving.
		mGame.mStartTime -= 60000;
		back();
		assertTrue(mGame.mCurrentTime >= 60000);
	}

	/**
	 * Real text metrics, because the popup lays out its rows and buttons by them.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aWinShowsItsTimeAndOffersANewGame() throws InterruptedException {
		// The game took 2:05.
		mGame.mStartTime -= 125000;
		win();
		assertEquals(Arrays.asList("You won!", "Time", "2:05", "Wins", "1 (100.00%)", "Losses", "0 (0.00%)",
				"Total", "1", "Best time", "2:05", "Current series", "1", "Best series", "1", "New game", "OK"), shown());

		// The new game is dealt at once, without the question, and the won game counts no loss.
		int won = mGame.getGameNumber();
		Dialog dialog = ShadowDialog.getLatestDialog();
		PopupContent popup = mActivity.mPopupLayer.getContent();
		popup.touchDown(1, popup.getHeight() - 1);
		popup.touchUp(1, popup.getHeight() - 1);
		settle();
		assertNull(mActivity.mPopupLayer.getContent());
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertNotEquals(won, mGame.getGameNumber());
		assertEquals("1", mGame.mStatistics.getTotal());
	}

	@Test
	public void figuresCountAcrossGamesAndStarts() throws InterruptedException {
		// Leaving a started game for a new one counts a loss.
		gameMenu(102);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		restartApp();
		mGame = (GamePlay)mActivity.getPlayPage().getGame();
		settle();
		gameMenu(104);
		assertEquals(Arrays.asList("Statistics", "Wins", "0 (0.00%)", "Losses", "1 (100.00%)", "Total", "1",
				"Best time", "-", "Current series", "0", "Best series", "0"), shown());
	}

	/**
	 * Closing a popup over a won game does not start its clock again.
	 */
	@Test
	public void theClockOfAWonGameStaysStopped() throws InterruptedException {
		win();
		back();
		gameMenu(104);
		back();
		View title = mActivity.findViewById(R.id.GameTitle);
		String shown = drawnText(title);
		// A running clock would show this minute at its next tick.
		mGame.mStartTime -= 60000;
		idle();
		assertEquals(shown, drawnText(title));
	}
}
