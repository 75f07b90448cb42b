package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldalia.spidersolitaires.R;
import com.telsafen.android.AppTest;
import com.telsafen.android.select.BuildinGameInfo;
import com.telsafen.android.ui.options.BackupPage;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The backup options page and the backup after a win.
 */
public class BackupTest extends AppTest {
	private static final int BACKUP_NOW = 1, RESTORE = 2;

	@Test
	public void backupNowThenRestoreAfterTheQuestion() throws Exception {
		GamePlay game = play(0);
		game.mStatistics.lose(game);
		ListView list = (ListView)openOptionsPage(BackupPage.class).findViewById(R.id.ListPage_List);
		assertFalse(list.getAdapter().isEnabled(RESTORE));

		clickRow(BACKUP_NOW);
		assertTrue(backupFile().exists());
		assertTrue(list.getAdapter().isEnabled(RESTORE));
		TextView time = (TextView)list.getChildAt(BACKUP_NOW).findViewById(R.id.OptionsItem_SecondName);
		assertTrue(time.getText().toString().startsWith(mActivity.getString(R.string.last_backup)));
		assertEquals(View.VISIBLE, time.getVisibility());

		// One more loss after the backup, which the restore takes back.
		game.mStatistics.setGameStartedFlag();
		game.mStatistics.lose(game);
		clickRow(RESTORE);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		GamePlay restored = (GamePlay)mActivity.getPlayPage().getGame();
		assertNotSame(game, restored);
		assertEquals("1 (100.00%)", restored.mStatistics.getLosses());

		// Back to the game and out of it: the page stores its game, with the restored figures.
		back();
		back();
		back();
		assertEquals("1 (100.00%)", storedLosses(game));
	}

	@Test
	public void restoreWithoutBackupKeepsTheFigures() throws Exception {
		GamePlay game = play(0);
		game.mStatistics.lose(game);
		assertFalse(Backup.isBackupExists(mActivity));
		Backup.restore(mActivity);
		assertSame(game, mActivity.getPlayPage().getGame());
		assertEquals("1 (100.00%)", storedLosses(game));
	}

	/**
	 * A stream may hand over fewer bytes than asked for: here it stops in the middle of a row. A
	 * backup cut short by a byte is not restored, and the figures stay as they are.
	 */
	@Test
	public void restoreReadsABackupHandedOverInPartsAndKeepsTheFiguresOfACutOne() throws Exception {
		GamePlay game = play(0);
		game.mStatistics.lose(game);
		assertTrue(Backup.create(mActivity));
		File file = backupFile();
		byte[] backup = Files.readAllBytes(file.toPath());
		game.mStatistics.setGameStartedFlag();
		game.mStatistics.lose(game);

		Storage.backupRestore(mActivity, new SequenceInputStream(new ByteArrayInputStream(backup, 0, 10),
				new ByteArrayInputStream(backup, 10, backup.length - 10)));
		assertEquals("1 (100.00%)", storedLosses(game));

		Files.write(file.toPath(), Arrays.copyOf(backup, backup.length - 1));
		game.mStatistics.setGameStartedFlag();
		game.mStatistics.lose(game);
		String figures = storedLosses(game);
		Backup.restore(mActivity);
		assertEquals(figures, storedLosses(game));
	}

	@Test
	public void winBacksUpWhenOnAndDue() throws Exception {
		GamePlay game = play(0);
		game.mStatistics.win(game, 60);
		File file = backupFile();
		assertTrue(file.exists());
		assertTrue(mActivity.mSettings.getLastBackupTime() > 0);

		// Not due again on the same day.
		assertTrue(file.delete());
		game.mStatistics.win(game, 60);
		assertFalse(file.exists());

		// Due, but off.
		mActivity.mSettings.setLastBackupTime(0);
		mActivity.mSettings.putBoolean(Settings.BACKUP_STATISTICS_KEY, false);
		game.mStatistics.win(game, 60);
		assertFalse(file.exists());
	}

	private File backupFile() throws IOException {
		return new File(Utils.getHomeFolder(), "statistics.backup");
	}

	/**
	 * The losses in the statistics database, as a new game of the same kind reads them.
	 */
	private String storedLosses(GamePlay game) {
		return ((BuildinGameInfo)game.getGameInfo()).createGamePlay(mActivity.getPlayPage()).mStatistics.getLosses();
	}
}
