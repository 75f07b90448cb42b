package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;

import com.jaldalia.spidersolitaires.R;
import com.telsafen.android.AppTest;
import com.telsafen.android.ui.CardMoveView;
import com.telsafen.android.ui.options.GameStylePage;
import com.telsafen.android.ui.popup.SelectGamePopup;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The game style options page: each row changes its setting, and the game follows it.
 */
public class GameStyleTest extends AppTest {
	// Rows of GameStylePage in their order on screen.
	private static final int MIRROR = 0, ANIMATION = 1, DEAL_ANIMATION = 2, MOVE_BY_TAPPING = 3,
			HIDE_PACK_SIZE = 4, HIDE_PACK_REDEAL = 5, HIDE_TIMER = 6, AUTOPLAY = 7, ORIENTATION = 8,
			LANDSCAPE_TOOLBAR = 9, GAME_ITEM_CLICK = 10, DOUBLE_BACK = 11;

	@Test
	public void orientationRowTurnsTheScreen() {
		// Options from the game list's title-bar menu, then game style, then orientation.
		openOptionsPage(GameStylePage.class);
		clickRow(ORIENTATION);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

		assertEquals(2, mActivity.mSettings.getOrientation());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mActivity.getRequestedOrientation());
	}

	@Test
	@Config(qualifiers = "land")
	public void mirrorAndToolbarRowsRelayTheGame() throws InterruptedException {
		GamePlay game = play(0);
		View toolbar = mActivity.getPlayPage().getToolbar();
		View group = mActivity.getPlayPage().getPageView().findViewById(R.id.GameViewGroup);
		assertEquals(0, game.mPack.mBounds.left);
		assertEquals(0, toolbar.getLeft());

		openOptionsPage(GameStylePage.class);
		clickRow(MIRROR);
		choose(LANDSCAPE_TOOLBAR, 1);
		backToGame();

		assertEquals(game.mScreen.right, game.mPack.mBounds.right);
		assertEquals(group.getWidth(), toolbar.getRight());
	}

	@Test
	public void hiddenTimerAndPackLabel() throws InterruptedException {
		GamePlay game = play(0);
		View title = mActivity.findViewById(R.id.GameTitle);
		String pack = Integer.toString(game.mPack.mWorkPack.size());
		assertTrue(drawnText(title).matches(".*\\d:\\d\\d.*"));
		assertTrue(drawnText(game.mGamePage.getGameView()).contains(pack + "/"));

		openOptionsPage(GameStylePage.class);
		clickRow(HIDE_PACK_REDEAL);
		clickRow(HIDE_TIMER);
		backToGame();
		// The clock shows its next tick without the time.
		idle();
		String label = drawnText(game.mGamePage.getGameView());
		assertTrue(label.contains(pack) && !label.contains(pack + "/"));
		assertFalse(drawnText(title).contains(":"));

		openOptionsPage(GameStylePage.class);
		clickRow(HIDE_PACK_SIZE);
		backToGame();
		assertFalse(drawnText(game.mGamePage.getGameView()).contains(pack));
	}

	@Test
	public void animationRowsDealAndMoveAtOnce() throws InterruptedException {
		GamePlay game = play(0);
		CardMoveView move_view = game.mGamePage.getCardMoveView();
		mActivity.mSettings.putBoolean(Settings.DONT_ASK_RESTART_KEY, true);
		game.doCommand(103, null);
		assertTrue(move_view.isAnimation());
		waitFor(() -> dealt(game));

		openOptionsPage(GameStylePage.class);
		clickRow(ANIMATION);
		clickRow(DEAL_ANIMATION);
		backToGame();
		int pack = game.mPack.mWorkPack.size();
		game.doCommand(103, null);
		assertFalse(move_view.isAnimation());
		assertEquals(pack, game.mPack.mWorkPack.size());

		// A tap on the stock deals a card to each tableau pile at once.
		tap(game.mGamePage.getGameView(), game.mPack.mBounds.centerX(), game.mPack.mBounds.centerY());
		assertFalse(move_view.isAnimation());
		assertEquals(pack - 10, game.mPack.mWorkPack.size());
	}

	@Test
	public void tapMovesACardWhenMoveByTappingIsOn() throws InterruptedException {
		GamePlay game = play(0);
		// A new deal until some top card can go onto another pile.
		Pile pile;
		while ((pile = movablePile(game)) == null) {
			game.Start(true);
			waitFor(() -> dealt(game));
		}
		int size = pile.size();
		Card card = pile.lastElement();

		// Off: the tap leaves the card.
		tap(game.mGamePage.getGameView(), card.xPos + 2, card.yPos + 2);
		assertEquals(size, pile.size());

		openOptionsPage(GameStylePage.class);
		clickRow(MOVE_BY_TAPPING);
		backToGame();
		tap(game.mGamePage.getGameView(), card.xPos + 2, card.yPos + 2);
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
		GamePlay game = play(0);
		assertTrue(game.getAutoplayType() > Game.AUTOPLAY_DISABLED);

		openOptionsPage(GameStylePage.class);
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

		openOptionsPage(GameStylePage.class);
		choose(GAME_ITEM_CLICK, Settings.GAME_ITEM_CLICK_START);
		back();
		back();
		// The card size page that opens once after the first deal has been seen.
		mActivity.mSettings.putBoolean("CARDS_SETTINGS", true);
		clickRow(2);
		PlayPage page = mActivity.getPlayPage();
		waitFor(() -> page.getPageView().isShown() && page.getGame() != null);
		assertTrue(page.getPageView().isShown());
		assertEquals("Spider Two Suits", page.getGame().getGameInfo().getName());
	}

	@Test
	public void doubleBackToExitNeedsASecondBack() throws InterruptedException {
		View play = mActivity.getPlayPage().getPageView();
		play(0);
		back();
		assertFalse(play.isShown());

		openOptionsPage(GameStylePage.class);
		clickRow(DOUBLE_BACK);
		back();
		back();
		play(0);
		back();
		assertTrue(play.isShown());
		assertEquals(mActivity.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
		back();
		assertFalse(play.isShown());
	}

	private void choose(int row, int choice) {
		clickRow(row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		idle();
	}

	private static boolean dealt(Game game) {
		return !game.mDeal && !game.mGamePage.getCardMoveView().isAnimation();
	}
}
