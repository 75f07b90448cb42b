package com.telsafen.android.solitaires;

import com.telsafen.android.ui.MainActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Backs up the statistics database, with the saved games, to one file in the home folder, in the
 * format of Storage.backupSave.
 */
public final class Backup {
	private static final String BACKUP_FILE = "statistics.backup";
	private static final String TEMP_EXT = ".tmp";
	/**
	 * A scheduled backup is made at most once a day.
	 */
	private static final long BACKUP_INTERVAL = 24L * 60 * 60 * 1000;

	private Backup() {}

	/**
	 * Returns null when there is no home folder.
	 */
	private static File getBackupFile() {
		try {
			File home_folder = Utils.getHomeFolder();
			return home_folder != null ? new File(home_folder, BACKUP_FILE) : null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes a temporary file first, so a failed backup leaves the previous one. On success the
	 * backup time is saved in the settings.
	 */
	public static boolean create(MainActivity activity) {
		File file = getBackupFile();
		if (file == null)
			return false;

		File temp_file = new File(file.getPath() + TEMP_EXT);
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(temp_file));
			try {
				Storage.backupSave(activity, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			temp_file.delete();
			return false;
		}

		if (!temp_file.renameTo(file)) {
			temp_file.delete();
			return false;
		}

		activity.mSettings.setLastBackupTime(System.currentTimeMillis());
		return true;
	}

	/**
	 * Replaces the statistics and saved games with the backup. Without a backup nothing changes.
	 */
	public static void restore(MainActivity activity) {
		File file = getBackupFile();
		if (file == null)
			return;

		try {
			FileInputStream in = new FileInputStream(file);
			try {
				Storage.backupRestore(activity, in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		// The play page's game still holds the old figures and would store them over the restored
		// ones when the page hides, so it is replaced by the same game read from the restored data.
		PlayPage page = activity.getPlayPage();
		Game game = page.getGame();
		if (game != null) {
			GamePlay game_play = game.getGameInfo().createGamePlay(page);
			if (game_play != null)
				page.setGame(game_play);
		}
	}

	public static boolean isBackupExists(MainActivity activity) {
		File file = getBackupFile();
		return (file != null) && file.exists();
	}

	/**
	 * Backs up when backups are on and the last one is at least BACKUP_INTERVAL old.
	 */
	public static void backupBySchedule(MainActivity activity) {
		Settings settings = activity.mSettings;
		if (settings.isBackupEnabled() &&
				(System.currentTimeMillis() - settings.getLastBackupTime() >= BACKUP_INTERVAL))
			create(activity);
	}
}
