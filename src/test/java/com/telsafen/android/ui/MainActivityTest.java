/*
 * Drives the main activity from its list of games through the menus, the pages and the back key,
 * and checks after each step which page, title or popup is shown. Every test starts from the
 * activity that AppTest provides in mActivity and acts only through its helpers and Menus.tap.
 * Pages are told apart by the visibility of their views through isShown, and popups by
 * mActivity.mPopupLayer.
 */
package com.telsafen.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaldalia.spidersolitaires.R;
import com.telsafen.android.AppTest;
import com.telsafen.android.ui.popup.ButtonMenuPopup;
import com.telsafen.android.ui.popup.Menus;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

public class MainActivityTest extends AppTest {

	/**
	 * Only View.VISIBLE counts, so a view that is INVISIBLE or GONE reads as hidden.
	 */
	private boolean isShown(int id) {
		return mActivity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void startsOnTheListOfAllGames() {
		ListView list = (ListView)shownPage().findViewById(R.id.ListPage_List);
		assertEquals(mActivity.getString(R.string.app_name), shownTitle());
		// Three games are listed.
		assertEquals(3, list.getCount());
		// Sorted by name; saved games and statistics are keyed by the ids, which follow the order
		// of the games file.
		String[] names = {"Spider Four Suits", "Spider One Suit", "Spider Two Suits"};
		int[] ids = {2, 0, 1};
		for (int row = 0; row < 3; row++) {
			assertEquals(names[row], ((TextView)list.getChildAt(row).findViewById(R.id.SelectGameItem_Text)).getText());
			// The adapter's id is checked, not the position; for example, row 0, "Spider Four
			// Suits", must give id 2.
			assertEquals(ids[row], list.getItemIdAtPosition(row));
		}
	}

	@Test
	public void demoRunsTheTappedGamesDemo() throws Exception {
		clickRow(0);
		Menus.tap(mActivity, 109);
		// The checks below need the demo page on screen, so the test waits until it is visible.
		waitFor(() -> isShown(R.id.DemoPage));
		// A wake lock is held while the demo runs, and it is released once back leaves the demo.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The wait panel shown while the demo was read is hidden, and its progress stands still.
		assertFalse(isShown(R.id.WaitPanel));
		ProgressBar progress = (ProgressBar)mActivity.findViewById(R.id.Wait_Progress);
		int step = progress.getProgress();
		// If the progress bar were still being advanced, an idle main looper would move it past
		// the saved step.
		idle();
		assertEquals(step, progress.getProgress());
		back();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(isShown(R.id.ListPage_List));
	}

	@Test
	public void rulesShowTheTappedGamesRules() {
		clickRow(2);
		Menus.tap(mActivity, 110);
		View rules = shownPage();
		assertEquals("Spider Two Suits", ((TextView)rules.findViewById(R.id.RulesPage_GameName)).getText().toString());
		assertTrue(((TextView)rules.findViewById(R.id.RulesPage_Text)).getText().length() > 0);
	}

	@Test
	public void titleMenuOpensAboutOptionsAndTheStore() {
		// The title's menu button opens a ButtonMenuPopup, and its items are then tapped through
		// Menus.tap.
		shownPage().findViewById(R.id.PageTitle_Menu).performClick();
		assertTrue(mActivity.mPopupLayer.getContent() instanceof ButtonMenuPopup);
		Menus.tap(mActivity, 111);
		idle();
		assertEquals(mActivity.getString(R.string.about), shownTitle());

		back();
		// The menu key is sent straight to onKeyDown, which opens the same menu that the title
		// button opens.
		mActivity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Menus.tap(mActivity, 112);
		idle();
		assertEquals(mActivity.getString(R.string.options_menu_item), shownTitle());

		shownPage().findViewById(R.id.PageTitle_Menu).performClick();
		Menus.tap(mActivity, 138);
		// The app is not premium here, so this item ends with an alert dialog being shown.
		assertFalse(mActivity.isPremium());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void backClosesThePopupThenThePageThenTheApp() throws Exception {
		clickRow(1);
		// Tapping a row opens a popup, and the first back closes only that popup.
		back();
		assertNull(mActivity.mPopupLayer.getContent());
		play(1);
		assertTrue(isShown(R.id.PlayPage));

		back();
		assertFalse(isShown(R.id.PlayPage));
		// After leaving the play page, the settings hold -1 as the current game id.
		assertEquals(-1, mActivity.mSettings.getCurrentGameId());
		back();
		// The third back leaves the list page, which finishes the activity.
		assertTrue(mActivity.isFinishing());
	}
}
