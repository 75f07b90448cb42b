package com.telsafen.android.ui.options;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.telsafen.android.theme.BuildinTheme;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.theme.ThemeData;
import com.telsafen.android.theme.ThemeFile;
import com.telsafen.android.theme.ThemeManager;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.MainActivity;
import com.telsafen.android.ui.popup.MenuPopupItem;
import com.jaldalia.spidersolitaires.R;

import java.util.Vector;

/**
 * Options page of themes: a spinner chooses the current theme or opens NewThemeDialog, and a tree
 * edits the values of the current theme. A built-in theme is not editable, so a tap in the tree
 * offers a new theme instead.
 */
public class ThemePage extends BaseActivityPage implements AdapterView.OnItemSelectedListener,
		ExpandableListView.OnChildClickListener {
	/**
	 * Built-in themes first, then theme files; a position here is a position in both spinners.
	 */
	final Vector<ThemeData> mThemes = new Vector<ThemeData>();

	private final Spinner mSpinner;
	private final ThemeSpinnerAdapter mSpinnerAdapter;
	private final ExpandableListView mList;
	private final ThemeTreeAdapter mTreeAdapter;

	public ThemePage(MainActivity activity) {
		super(activity, R.layout.options_theme, R.string.theme);

		activity.mThemeManager.getThemes(mThemes);

		mSpinner = getPageView().findViewById(R.id.ThemePage_Theme);
		mSpinnerAdapter = new ThemeSpinnerAdapter(activity, mThemes, true);
		mSpinner.setAdapter(mSpinnerAdapter);
		mSpinner.setSelection(getCurrentThemeIndex());
		// The spinner reports its first selection too; it is the current theme and changes nothing.
		mSpinner.setOnItemSelectedListener(this);

		mList = getPageView().findViewById(R.id.ThemePage_Tree);
		mTreeAdapter = new ThemeTreeAdapter(this);
		mList.setAdapter(mTreeAdapter);
		mList.setOnChildClickListener(this);
	}

	/**
	 * Themes are matched by filename, because ThemeManager keeps its own object for the current
	 * theme. Returns 0 when none matches.
	 */
	private int getCurrentThemeIndex() {
		String filename = mActivity.mThemeManager.getCurrentTheme().getFilename();
		for (int i = 0; i < mThemes.size(); i++)
			if (mThemes.get(i).getFilename().equals(filename))
				return i;
		return 0;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		ThemeManager manager = mActivity.mThemeManager;
		if (pos >= mThemes.size()) {
			// The last entry is "new theme"; the spinner goes back to the current theme.
			mSpinner.setSelection(getCurrentThemeIndex());
			NewThemeDialog.show(this);
		} else if (!mThemes.get(pos).getFilename().equals(manager.getCurrentTheme().getFilename())) {
			manager.setCurrentTheme(mThemes.get(pos));
			// A theme that fails to load is replaced by the default one.
			mSpinner.setSelection(getCurrentThemeIndex());
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	@Override
	public boolean onChildClick(ExpandableListView list, View view, int groupPosition, int childPosition, long id) {
		// Changes to a built-in theme could not be stored.
		if (!mActivity.mThemeManager.getCurrentTheme().isEditable()) {
			NewThemeDialog.show(this);
			return true;
		}
		return mTreeAdapter.onChildClick(list, view, groupPosition, childPosition, id);
	}

	/**
	 * Names are compared ignoring case, as theme files may live on a FAT card. With show_message
	 * an existing name is also reported to the user.
	 */
	boolean isThemeExist(String name, boolean show_message) {
		for (ThemeData theme : mThemes)
			if (theme.getName().equalsIgnoreCase(name)) {
				if (show_message)
					Toast.makeText(mActivity, mActivity.getString(R.string.theme_exists, name), Toast.LENGTH_SHORT).show();
				return true;
			}
		return false;
	}

	/**
	 * Stores the values of theme baseIndex of mThemes as a new theme file and makes it current. An
	 * empty name, a name with a path separator or one that starts like a built-in theme's
	 * filename is ignored.
	 */
	void createTheme(String name, int baseIndex) {
		name = name.trim();
		if ((name.length() == 0) || (name.indexOf('/') >= 0) || (name.charAt(0) == BuildinTheme.MARKER) ||
				isThemeExist(name, true))
			return;

		mThemes.get(baseIndex).load();
		ThemeFile file = new ThemeFile(mActivity, name + ThemeFile.THEME_EXT);
		file.store();

		mActivity.mThemeManager.getThemes(mThemes);
		mSpinnerAdapter.notifyDataSetChanged();
		mActivity.mThemeManager.setCurrentTheme(file);
		mSpinner.setSelection(getCurrentThemeIndex());
	}

	@Override
	public void applyTheme() {
		super.applyTheme();
		mList.setCacheColorHint(Theme.NORMAL_COLOR.getColor());
		// Also redraws the values and previews shown in the tree.
		mList.invalidateViews();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mList.setSelector(new ColorDrawable(Theme.HIGHLIGHT_COLOR.getColor()));
	}

	@Override
	public MenuPopupItem[] getMenu() {
		return OptionsMainPage.getOptionsPageMenu(mActivity);
	}
}
