package com.telsafen.android.ui.options;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.jaldalia.spidersolitaires.R;
import com.telsafen.android.AppTest;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.solitaires.PlayPage;
import com.telsafen.android.solitaires.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The confirmations options page: a question answered "don't ask again" is asked again.
 */
public class ConfirmationTest extends AppTest {
	private static final int CONFIRMATIONS = 6;

	@Test
	public void questionNotAskedAgainIsAskedAgain() throws InterruptedException {
		Game game = startGame();
		game.doCommand(103, null);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox)question.findViewById(R.id.Question_CheckBox)).setChecked(true);
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		game.doCommand(103, null);
		assertSame(question, ShadowAlertDialog.getLatestAlertDialog());

		// Each question's row asks it again.
		mActivity.mSettings.putBoolean(Settings.DONT_ASK_START_KEY, true);
		mActivity.mSettings.putBoolean(Settings.DONT_ASK_REDEAL_KEY, true);
		game.doCommand(112, null);
		idle();
		clickRow(CONFIRMATIONS);
		clickRow(0);
		clickRow(1);
		clickRow(2);
		assertFalse(mActivity.mSettings.getBoolean(Settings.DONT_ASK_START_KEY, true));
		assertFalse(mActivity.mSettings.getBoolean(Settings.DONT_ASK_REDEAL_KEY, true));
		back();
		back();
		game.doCommand(103, null);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != question && again.isShowing());
	}

	@Test
	public void hiddenCheckboxRowAsksWithoutIt() throws InterruptedException {
		Game game = startGame();
		game.doCommand(112, null);
		idle();
		clickRow(CONFIRMATIONS);
		clickRow(3);
		back();
		back();
		game.doCommand(103, null);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(question);
		assertNull(question.findViewById(R.id.Question_CheckBox));
	}

	private Game startGame() throws InterruptedException {
		// The card size page that opens once after the first deal has been seen.
		mActivity.mSettings.putBoolean("CARDS_SETTINGS", true);
		mActivity.mSettings.putBoolean(Settings.DEAL_ANIMATION_KEY, false);
		mActivity.mSettings.putInt(Settings.GAME_ITEM_CLICK_KEY, Settings.GAME_ITEM_CLICK_START);
		clickRow(0);
		PlayPage page = mActivity.getPlayPage();
		waitFor(() -> page.getPageView().isShown() && page.getGame() != null && page.getGame().isStarted());
		return page.getGame();
	}

	/**
	 * Clicks a row of the list on the page shown on top.
	 */
	private void clickRow(int row) {
		ViewGroup pages = (ViewGroup)mActivity.findViewById(R.id.PageContainer);
		ListView list = null;
		for (int i = 0; i < pages.getChildCount(); i++)
			if (pages.getChildAt(i).getVisibility() == View.VISIBLE)
				list = (ListView)pages.getChildAt(i).findViewById(R.id.ListPage_List);
		list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
		idle();
	}

	private void back() {
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}
}
