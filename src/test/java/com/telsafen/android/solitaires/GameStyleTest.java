package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jaldalia.spidersolitaires.R;
import com.telsafen.android.AppTest;
import com.telsafen.android.ui.CardMoveView;
import com.telsafen.android.ui.popup.PopupContent;
import com.telsafen.android.ui.popup.PopupLayer;
import com.telsafen.android.ui.popup.SelectGamePopup;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

/**
 * The game style options page: each row changes its setting, and the game follows it.
 */
public class GameStyleTest extends AppTest {
	// Rows of GameStylePage in their order on screen.
	private static final int MIRROR = 0, ANIMATION = 1, DEAL_ANIMATION = 2, MOVE_BY_TAPPING = 3,
			HIDE_PACK_SIZE = 4, HIDE_PACK_REDEAL = 5, HIDE_TIMER = 6, AUTOPLAY = 7, ORIENTATION = 8,
			LANDSCAPE_TOOLBAR = 9, GAME_ITEM_CLICK = 10, DOUBLE_BACK = 11;

	@Before
	public void cardSizePageSeen() {
		// The card size page that opens once after the first deal has been seen.
		mActivity.mSettings.putBoolean("CARDS_SETTINGS", true);
	}

	@Test
	public void orientationRowTurnsTheScreen() {
		// Options from the game list's title-bar menu, then game style, then orientation.
		openOptionsFromTitleBar();
		clickRow(0);
		clickRow(ORIENTATION);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

		assertEquals(2, mActivity.mSettings.getOrientation());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mActivity.getRequestedOrientation());
	}

	@Test
	@Config(qualifiers = "land")
	public void mirrorAndToolbarRowsRelayTheGame() throws InterruptedException {
		GamePlay game = startGame();
		View toolbar = mActivity.getPlayPage().getToolbar();
		View group = mActivity.getPlayPage().getPageView().findViewById(R.id.GameViewGroup);
		assertEquals(0, game.mPack.mBounds.left);
		assertEquals(0, toolbar.getLeft());

		openGameStyleFromGame();
		clickRow(MIRROR);
		choose(LANDSCAPE_TOOLBAR, 1);
		backToGame();

		assertEquals(game.mScreen.right, game.mPack.mBounds.right);
		assertEquals(group.getWidth(), toolbar.getRight());
	}

	@Test
	public void hiddenTimerAndPackLabel() throws InterruptedException {
		GamePlay game = startGame();
		View title = mActivity.findViewById(R.id.GameTitle);
		String pack = Integer.toString(game.mPack.mWorkPack.size());
		assertTrue(drawnText(title).matches(".*\\d:\\d\\d.*"));
		assertTrue(drawnText(game.mGamePage.getGameView()).contains(pack + "/"));

		openGameStyleFromGame();
		clickRow(HIDE_PACK_REDEAL);
		clickRow(HIDE_TIMER);
		backToGame();
		// The clock shows its next tick without the time.
		idle();
		String label = drawnText(game.mGamePage.getGameView());
		assertTrue(label.contains(pack) && !label.contains(pack + "/"));
		assertFalse(drawnText(title).contains(":"));

		openGameStyleFromGame();
		clickRow(HIDE_PACK_SIZE);
		backToGame();
		assertFalse(drawnText(game.mGamePage.getGameView()).contains(pack));
	}

	@Test
	public void animationRowsDealAndMoveAtOnce() throws InterruptedException {
		GamePlay game = startGame();
		CardMoveView move_view = game.mGamePage.getCardMoveView();
		mActivity.mSettings.putBoolean(Settings.DONT_ASK_RESTART_KEY, true);
		game.doCommand(103, null);
		assertTrue(move_view.isAnimation());
		waitFor(() -> dealt(game));

		openGameStyleFromGame();
		clickRow(ANIMATION);
		clickRow(DEAL_ANIMATION);
		backToGame();
		int pack = game.mPack.mWorkPack.size();
		game.doCommand(103, null);
		assertFalse(move_view.isAnimation());
		assertEquals(pack, game.mPack.mWorkPack.size());

		// A tap on the stock deals a card to each tableau pile at once.
		touch(game.mGamePage.getGameView(), game.mPack.mBounds.centerX(), game.mPack.mBounds.centerY());
		assertFalse(move_view.isAnimation());
		assertEquals(pack - 10, game.mPack.mWorkPack.size());
	}

	@Test
	public void tapMovesACardWhenMoveByTappingIsOn() throws InterruptedException {
		GamePlay game = startGame();
		// A new deal until some top card can go onto another pile.
		Pile pile;
		while ((pile = movablePile(game)) == null) {
			game.Start(true);
			waitFor(() -> dealt(game));
		}
		int size = pile.size();
		Card card = pile.lastElement();

		// Off: the tap leaves the card.
		touch(game.mGamePage.getGameView(), card.xPos + 2, card.yPos + 2);
		assertEquals(size, pile.size());

		openGameStyleFromGame();
		clickRow(MOVE_BY_TAPPING);
		backToGame();
		touch(game.mGamePage.getGameView(), card.xPos + 2, card.yPos + 2);
		assertEquals(size - 1, pile.size());
	}

	/**
	 * A tableau pile away from the stock whose top card only piles not beside it take. A tap is
	 * also a short drag, which drops the card on a pile beside it that takes it.
	 */
	private static Pile movablePile(Game game) {
		Pile[] piles = game.mPiles;
		for (int i = 0; i < piles.length; i++) {
			Pile from = piles[i];
			if (from.mOwner.mFoundation || from.size() == 0 || !from.isEnableRemove(from.size() - 1, 1)
					|| game.mPack.isAround(from.lastElement().xPos + 2, from.lastElement().yPos + 2))
				continue;
			boolean beside = false, away = false;
			for (int j = 0; j < piles.length; j++)
				if (j != i && !piles[j].mOwner.mFoundation && piles[j].size() > 0
						&& piles[j].isEnableAdd(from, 1, from.lastElement())) {
					if (Math.abs(i - j) == 1)
						beside = true;
					else
						away = true;
				}
			if (away && !beside)
				return from;
		}
		return null;
	}

	@Test
	public void autoplayRowSetsTheGamesAutoplay() throws InterruptedException {
		GamePlay game = startGame();
		assertTrue(game.getAutoplayType() > Game.AUTOPLAY_DISABLED);

		openGameStyleFromGame();
		choose(AUTOPLAY, Settings.AUTOPLAY_OFF);
		assertEquals(Game.AUTOPLAY_DISABLED, game.getAutoplayType());
		choose(AUTOPLAY, Settings.AUTOPLAY_COLLECT_ALL);
		assertEquals(Game.AUTOPLAY_ALL, game.getAutoplayType());
	}

	@Test
	public void gameListTapFollowsItsRow() throws InterruptedException {
		// By default a tap on a game shows its menu.
		clickRow(0);
		assertTrue(mActivity.mPopupLayer.getContent() instanceof SelectGamePopup);
		back();

		openOptionsFromTitleBar();
		clickRow(0);
		choose(GAME_ITEM_CLICK, Settings.GAME_ITEM_CLICK_START);
		back();
		back();
		clickRow(0);
		View play = mActivity.getPlayPage().getPageView();
		waitFor(play::isShown);
		assertTrue(play.isShown());
	}

	@Test
	public void doubleBackToExitNeedsASecondBack() throws InterruptedException {
		View play = mActivity.getPlayPage().getPageView();
		startGame();
		back();
		assertFalse(play.isShown());

		openOptionsFromTitleBar();
		clickRow(0);
		clickRow(DOUBLE_BACK);
		back();
		back();
		startGame();
		back();
		assertTrue(play.isShown());
		assertEquals(mActivity.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
		back();
		assertFalse(play.isShown());
	}

	private String drawnText(View view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++)
			text.append(shadow.getDrawnTextEvent(i).text).append('|');
		return text.toString();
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

	private void choose(int row, int choice) {
		clickRow(row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		idle();
	}

	/**
	 * Opens the options from the title-bar menu of the page shown: the menu hangs below its
	 * button, and Options is its first row.
	 */
	private void openOptionsFromTitleBar() {
		mActivity.findViewById(R.id.PageTitle_Menu).performClick();
		idle();
		PopupLayer layer = mActivity.mPopupLayer;
		PopupContent menu = layer.getContent();
		int width = menu.getWidth() + 2 * layer.getContentPadding();
		int left = Math.min(Math.max(menu.getAnchorX() - width / 2, 0), layer.getWidth() - width);
		touch(layer, left + menu.getWidth() / 2, menu.getAnchorY() + layer.getCalloutSize() + 4);
	}

	private static void touch(View view, int x, int y) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private GamePlay startGame() throws InterruptedException {
		mActivity.mSettings.putInt(Settings.GAME_ITEM_CLICK_KEY, Settings.GAME_ITEM_CLICK_START);
		clickRow(0);
		PlayPage page = mActivity.getPlayPage();
		waitFor(() -> page.getPageView().isShown() && page.getGame() != null
				&& page.getGame().isStarted() && dealt(page.getGame()));
		return (GamePlay)page.getGame();
	}

	private static boolean dealt(Game game) {
		return !game.mDeal && !game.mGamePage.getCardMoveView().isAnimation();
	}

	/**
	 * Opens game style from the game's More menu (command 112).
	 */
	private void openGameStyleFromGame() {
		mActivity.getPlayPage().getGame().doCommand(112, null);
		idle();
		clickRow(0);
	}

	/**
	 * Back from game style to the options list, and back to the game.
	 */
	private void backToGame() {
		back();
		back();
	}

	private void back() {
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}
}
