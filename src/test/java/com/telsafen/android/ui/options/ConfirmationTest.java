/*
 * Checks whether a game asks its question by comparing the latest alert dialog before and after
 * doCommand(103, null). The same dialog object means that no new question was shown. The settings
 * are written directly before the rows of ConfirmationListPage are clicked, and the game returned
 * by play keeps taking commands after the options page.
 */
package com.telsafen.android.ui.options;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;

import com.jaldalia.spidersolitaires.R;
import com.telsafen.android.AppTest;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.solitaires.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The confirmations options page: a question answered "don't ask again" is asked again.
 */
public class ConfirmationTest extends AppTest {

	@Test
	public void questionNotAskedAgainIsAskedAgain() throws InterruptedException {
		// The restart deals at once, and the game takes commands again.
		mActivity.mSettings.putBoolean(Settings.DEAL_ANIMATION_KEY, false);
		// play returns the game that later receives the commands directly.
		Game game = play(0);
		game.doCommand(103, null);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox)question.findViewById(R.id.Question_CheckBox)).setChecked(true);
		// Answering yes with the checkbox ticked stores the answer not to ask again.
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		game.doCommand(103, null);
		// No new dialog appeared, so the command ran without asking.
		assertSame(question, ShadowAlertDialog.getLatestAlertDialog());

		// Each question's row asks it again.
		mActivity.mSettings.putBoolean(Settings.DONT_ASK_START_KEY, true);
		// The other questions are marked as not to be asked, so each row has a flag to clear.
		mActivity.mSettings.putBoolean(Settings.DONT_ASK_REDEAL_KEY, true);
		openOptionsPage(ConfirmationListPage.class);
		// Clicking the rows clears the flags, which the two assertions below read back as false.
		clickRow(0);
		clickRow(1);
		clickRow(2);
		assertFalse(mActivity.mSettings.getBoolean(Settings.DONT_ASK_START_KEY, true));
		assertFalse(mActivity.mSettings.getBoolean(Settings.DONT_ASK_REDEAL_KEY, true));
		backToGame();
		game.doCommand(103, null);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// A different dialog that is showing proves that the question is asked again.
		assertTrue(again != question && again.isShowing());
	}

	@Test
	public void hiddenCheckboxRowAsksWithoutIt() throws InterruptedException {
		Game game = play(0);
		openOptionsPage(ConfirmationListPage.class);
		// The only effect of this row that is checked is the question shown afterwards.
		clickRow(3);
		backToGame();
		game.doCommand(103, null);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(question);
		// findViewById returns null here because the question is asked without its checkbox.
		assertNull(question.findViewById(R.id.Question_CheckBox));
	}
}
