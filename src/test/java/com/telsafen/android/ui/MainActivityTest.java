package com.telsafen.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldalia.spidersolitaires.R;
import com.telsafen.android.AppTest;
import com.telsafen.android.solitaires.Settings;
import com.telsafen.android.ui.popup.ButtonMenuPopup;
import com.telsafen.android.ui.popup.Menus;
import com.telsafen.android.ui.popup.SelectGamePopup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

public class MainActivityTest extends AppTest {

	private void tapGame(int position) {
		ListView list = (ListView)mActivity.findViewById(R.id.ListPage_List);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		idle();
	}

	private void back() {
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private boolean isShown(int id) {
		return mActivity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * The view of the page shown in the page container, or null when a game page is shown.
	 */
	private View shownPage() {
		ViewGroup container = (ViewGroup)mActivity.findViewById(R.id.PageContainer);
		for (int i = 0; i < container.getChildCount(); i++)
			if (container.getChildAt(i).getVisibility() == View.VISIBLE)
				return container.getChildAt(i);
		return null;
	}

	private String shownTitle() {
		return ((TextView)shownPage().findViewById(R.id.PageTitle_Text)).getText().toString();
	}

	private void play(int position) throws Exception {
		// The first game offers the cards page once; these tests don't need it.
		mActivity.mSettings.putBoolean("CARDS_SETTINGS", true);
		tapGame(position);
		Menus.tap(mActivity, 102);
		waitFor(() -> isShown(R.id.PlayPage));
	}
	@Test
	public void startsOnTheListOfAllGames() {
		ListView list = (ListView)shownPage().findViewById(R.id.ListPage_List);
		assertEquals(mActivity.getString(R.string.app_name), shownTitle());
		assertEquals(3, list.getCount());
		assertEquals("Spider Four Suits", ((TextView)list.getChildAt(0).findViewById(R.id.SelectGameItem_Text)).getText());
	}

	@Test
	public void playStartsTheTappedGameDealt() throws Exception {
		play(1);
		assertNull(shownPage());
		assertEquals("Spider One Suit", mActivity.getPlayPage().getGame().getGameInfo().getName());
		assertTrue(mActivity.getPlayPage().getGame().isStarted());
	}

	@Test
	public void tapStartsTheGameAtOnceWhenSetSo() throws Exception {
		mActivity.mSettings.putInt(Settings.GAME_ITEM_CLICK_KEY, Settings.GAME_ITEM_CLICK_START);
		tapGame(2);
		assertFalse(mActivity.mPopupLayer.getContent() instanceof SelectGamePopup);
		waitFor(() -> isShown(R.id.PlayPage));
		assertEquals("Spider Two Suits", mActivity.getPlayPage().getGame().getGameInfo().getName());
	}

	@Test
	public void demoRunsTheTappedGamesDemo() throws Exception {
		tapGame(0);
		Menus.tap(mActivity, 109);
		waitFor(() -> isShown(R.id.DemoPage));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		back();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(isShown(R.id.ListPage_List));
	}

	@Test
	public void rulesShowTheTappedGamesRules() {
		tapGame(2);
		Menus.tap(mActivity, 110);
		View rules = shownPage();
		assertEquals("Spider Two Suits", ((TextView)rules.findViewById(R.id.RulesPage_GameName)).getText().toString());
		assertTrue(((TextView)rules.findViewById(R.id.RulesPage_Text)).getText().length() > 0);
	}

	@Test
	public void titleMenuOpensAboutOptionsAndTheStore() {
		shownPage().findViewById(R.id.PageTitle_Menu).performClick();
		assertTrue(mActivity.mPopupLayer.getContent() instanceof ButtonMenuPopup);
		Menus.tap(mActivity, 111);
		idle();
		assertEquals(mActivity.getString(R.string.about), shownTitle());

		back();
		mActivity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Menus.tap(mActivity, 112);
		idle();
		assertEquals(mActivity.getString(R.string.options_menu_item), shownTitle());

		shownPage().findViewById(R.id.PageTitle_Menu).performClick();
		Menus.tap(mActivity, 138);
		assertFalse(mActivity.isPremium());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void backClosesThePopupThenThePageThenTheApp() throws Exception {
		tapGame(1);
		back();
		assertNull(mActivity.mPopupLayer.getContent());
		mActivity.mSettings.putBoolean("DOUBLE_BACK_TO_EXIT", true);
		play(1);

		back();
		assertTrue(isShown(R.id.PlayPage));
		back();
		assertFalse(isShown(R.id.PlayPage));
		assertEquals(-1, mActivity.mSettings.getCurrentGameId());
		back();
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void theGameLeftComesBackOnTheNextStart() throws Exception {
		play(1);
		mController.pause().stop().destroy();

		mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> isShown(R.id.PlayPage));
		assertEquals("Spider One Suit", mActivity.getPlayPage().getGame().getGameInfo().getName());
	}
}
