package com.telsafen.android.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaldalia.spidersolitaires.R;
import com.telsafen.android.AppTest;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.theme.ThemeData;
import com.telsafen.android.theme.ThemeFile;
import com.telsafen.android.ui.MainActivity;
import com.telsafen.android.ui.popup.PopupContent;
import com.telsafen.android.ui.popup.PopupLayer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The theme page, opened from the options list. Theme files go to Robolectric's temporary files
 * and external storage folders.
 */
public class ThemePageTest extends AppTest {
	private static final int LIGHT_NORMAL_COLOR = 0xFFF5F5F5;

	/**
	 * Theme values are static: the next test class may run in the same class loader.
	 */
	@After
	public void restoreTheme() {
		for (Theme theme : Theme.values())
			theme.restoreDefault();
	}

	@Test
	public void chooseTheme() {
		// Marks every value, so that light.theme must set them all.
		for (Theme theme : Theme.values()) {
			theme.setColor(0x12345678);
			theme.setSize(-1f);
		}
		openOptionsPage(ThemePage.class);
		getSpinner().setSelection(1);
		idle();

		assertEquals(LIGHT_NORMAL_COLOR, ((ColorDrawable)mActivity.findViewById(R.id.MainRoot).getBackground()).getColor());
		for (Theme theme : Theme.values())
			assertTrue(theme.name(), (theme.getColor() != 0x12345678) || (theme.getSize() != -1f));

		// A new start loads the chosen theme.
		restoreTheme();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(LIGHT_NORMAL_COLOR, Theme.NORMAL_COLOR.getColor());
	}

	@Test
	public void editTheme() {
		ThemeFile file = new ThemeFile(mActivity, "Mine.theme");
		file.store();
		mActivity.mThemeManager.setCurrentTheme(file);
		openOptionsPage(ThemePage.class);

		// Normal colour: the red slider pulled to its end.
		clickTreeRow(0, 0);
		touchPopup();
		assertEquals(0xFFFF0000, ((ColorDrawable)mActivity.findViewById(R.id.MainRoot).getBackground()).getColor());
		back();

		// Popup padding and toolbar text size: their sliders pulled to the end.
		View row = clickTreeRow(3, 6);
		touchPopup();
		idle();
		assertEquals("32.0", ((TextView)row.findViewById(R.id.OptionsThemeItem_TextValue)).getText().toString());
		back();
		clickTreeRow(4, 4);
		touchPopup();

		// A new start loads the stored file.
		restoreTheme();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(0xFFFF0000, Theme.NORMAL_COLOR.getColor());
		assertEquals(32f, Theme.POPUP_PADDING.getSize(), 0f);
		assertEquals(40f, Theme.TOOLBAR_TEXT_SIZE.getSize(), 0f);
	}

	@Test
	public void newTheme() throws Exception {
		openOptionsPage(ThemePage.class);
		Spinner spinner = getSpinner();
		spinner.setSelection(spinner.getCount() - 1);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("My theme", ((TextView)dialog.findViewById(R.id.NewTheme_Name)).getText().toString());
		((Spinner)dialog.findViewById(R.id.NewTheme_BaseTheme)).setSelection(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(new File(Utils.getHomeFolder(), "My theme.theme").exists());
		assertEquals("My theme", ((ThemeData)spinner.getSelectedItem()).getName());
		assertEquals("My theme.theme", mActivity.mThemeManager.getCurrentTheme().getFilename());
		// The file was loaded with the values of its base.
		assertEquals(LIGHT_NORMAL_COLOR, Theme.NORMAL_COLOR.getColor());
	}

	@Test
	public void takenName() throws Exception {
		new ThemeFile(mActivity, "My theme.theme").store();
		openOptionsPage(ThemePage.class);
		Spinner spinner = getSpinner();
		spinner.setSelection(spinner.getCount() - 1);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView name = (TextView)dialog.findViewById(R.id.NewTheme_Name);
		assertEquals("My theme 2", name.getText().toString());

		// A name taken in another case is taken too, as theme files may live on a FAT card.
		name.setText(" my THEME ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(mActivity.getString(R.string.theme_exists, "my THEME"), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Utils.getHomeFolder().list().length);
		assertEquals("*0", mActivity.mThemeManager.getCurrentTheme().getFilename());
	}

	@Test
	public void themeFileWithAValueThatIsNoNumberFallsBackToTheDefault() throws Exception {
		// A size that is a word, and an empty colour
		writeTheme("Empty.theme", "<Normal Color=\"\" />");
		writeTheme("Wide.theme", "<Popup Padding=\"wide\" />");
		openOptionsPage(ThemePage.class);
		for (int position = 2; position < 4; position++) {
			getSpinner().setSelection(position);
			idle();
			assertEquals("*0", mActivity.mThemeManager.getCurrentTheme().getFilename());
			assertEquals(0, getSpinner().getSelectedItemPosition());
		}
	}

	@Test
	public void renameToTheSameNameKeepsTheFiles() throws Exception {
		ThemeFile file = new ThemeFile(mActivity, "Mine.theme");
		file.store();
		assertTrue(file.rename("Mine").load());
		assertTrue(new File(Utils.getHomeFolder(), "Mine.theme").exists());
	}

	@Test
	public void builtinThemeNotEdited() throws Exception {
		openOptionsPage(ThemePage.class);
		clickTreeRow(0, 0);

		// No editor opens on the dark theme; the new theme dialog is offered instead.
		assertNull(mActivity.mPopupLayer.getContent());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		mActivity.mThemeManager.store();
		assertEquals(0, Utils.getHomeFolder().list().length);
	}

	private static void writeTheme(String name, String group) throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(Utils.getHomeFolder(), name))) {
			out.write(("<Theme>" + group + "</Theme>").getBytes());
		}
	}

	private Spinner getSpinner() {
		return (Spinner)shownPage().findViewById(R.id.ThemePage_Theme);
	}

	/**
	 * Opens the group, scrolls to the child row and taps it. Groups follow Theme order: Normal,
	 * Highlight, Header, Popups, Toolbar...
	 */
	private View clickTreeRow(int group, int child) {
		ExpandableListView tree = (ExpandableListView)shownPage().findViewById(R.id.ThemePage_Tree);
		if (!tree.isGroupExpanded(group))
			tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
		int pos = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		tree.setSelection(pos);
		idle();
		View row = tree.getChildAt(pos - tree.getFirstVisiblePosition());
		tree.performItemClick(row, pos, child);
		idle();
		return row;
	}

	/**
	 * Presses and releases at the right end of the shown popup, 4 dp below the top of its content,
	 * where the first slider is drawn. The popup is centred, with its title above the content.
	 */
	private void touchPopup() {
		PopupLayer layer = mActivity.mPopupLayer;
		float scale = Utils.getScale(mActivity);
		Paint paint = new Paint();
		paint.setTextSize(18 * scale);
		Paint.FontMetrics fm = paint.getFontMetrics();
		int title = (int)(fm.descent - 2f * fm.ascent);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			PopupContent content = layer.getContent();
			int right = (layer.getWidth() + content.getWidth()) / 2 + layer.getContentPadding() - 1;
			int top = (layer.getHeight() - content.getHeight() + title) / 2;
			layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, right, top + 4 * scale, 0));
		}
	}
}
