/*
 * Settings list for statistics backup: a flag item plus "backup now" and "restore" items, both
 * captioned with the last backup time. "Backup now" calls Backup.create and refreshes the caption
 * only on success. "Restore" asks for yes/no confirmation, and only the positive button reaches
 * onClick, which runs Backup.restore. The restore row is disabled while no backup exists.
 */
package com.telsafen.android.ui.options;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.telsafen.android.solitaires.Backup;
import com.telsafen.android.ui.MainActivity;
import com.jaldalia.spidersolitaires.R;

import java.text.DateFormat;
import java.util.Calendar;

public class BackupPage extends SettingsList implements DialogInterface.OnClickListener {
	private final static String BACKUP_NOW_KEY = "BACKUP_NOW";
	private final static String BACKUP_RESTORE_KEY = "RESTORE";

	public BackupPage(MainActivity activity) {
		super(activity, R.string.backup_options_group);
		addFlagItem("BACKUP_STATISTICS", R.string.pref_text_backup_statistics, true);
		addCustomItem(BACKUP_NOW_KEY, R.string.pref_text_backup_statistics_now);
		addCustomItem(BACKUP_RESTORE_KEY, R.string.pref_text_restore_statistics);

		updateLastBackupTime();
	}

	@Override
	protected void onCustomItemClick(String key) {
		if (BACKUP_NOW_KEY.equals(key)) {
			if (Backup.create(mActivity)) {
				updateLastBackupTime();
				mListView.invalidateViews();
			}
		}
		else if (BACKUP_RESTORE_KEY.equals(key)) {
			final AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
			dialog.setMessage(R.string.restore_question);
			dialog.setPositiveButton(R.string.yes, this);
			// A null listener means "No" just dismisses the dialog.
			dialog.setNegativeButton(R.string.no, null);
			dialog.setCancelable(true);
			dialog.show();
		} 
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Backup.restore(mActivity);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returns false when no backup exists, because the restore row is then disabled.
		return Backup.isBackupExists(mActivity);
	}

	@Override
	public boolean isEnabled(int position) {
		// Position 2 is the restore row, the third item added in the constructor; the other rows
		// are always enabled.
		return (position != 2) || Backup.isBackupExists(mActivity);
	}

	private void updateLastBackupTime() {
		final long last_time = mActivity.mSettings.getLastBackupTime();
		String text = null;
		// A time of zero or less means no backup is recorded; the caption stays null.
		if (last_time > 0) {
			final Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(last_time);

			text = new StringBuilder()
			.append(mActivity.getString(R.string.last_backup))
			.append(' ')
			.append(DateFormat.getDateTimeInstance().format(cal.getTime()))
			.toString();
		}
		
		setSecondText(BACKUP_NOW_KEY, text);
		setSecondText(BACKUP_RESTORE_KEY, text);
	}
}
