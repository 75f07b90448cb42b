/*
 * Base page that hosts one solitaire game. The constructor finds the game view, toolbar, title and
 * card-move view in the page layout, and setGame wires a Game into them, with the game acting as
 * the toolbar's command listener. updateCards and updateLayout only raise flags, and onVisible
 * acts on them later by rebuilding card data, requesting a relayout and then asking the game to
 * correct and redraw. setTimer applies the hide-timer setting, which onVisible reads again each
 * time. showCardsSettings offers the cards options page at most once, keeping that fact in the
 * settings.
 */
package com.telsafen.android.solitaires;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;

import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.CardMoveView;
import com.telsafen.android.ui.MainActivity;
import com.telsafen.android.ui.Title;
import com.telsafen.android.ui.Toolbar;
import com.telsafen.android.ui.ToolbarButton;
import com.telsafen.android.ui.options.CardsPage;
import com.jaldalia.spidersolitaires.R;

public abstract class GamePage extends BaseActivityPage {
	
	/**
	 * Settings key whose boolean records that the cards settings page has already been offered.
	 */
	private static final String CARDS_SETTINGS_KEY = "CARDS_SETTINGS";
	
	protected final GameView mGameView;
	protected final Toolbar mToolbar;
	protected final Title mTitle;
	protected final CardMoveView mCardMoveView;
	protected Game mGame;
	/**
	 * Set by updateCards and updateLayout and acted on in onVisible, so the rebuild waits until
	 * the page is shown again.
	 */
	protected boolean mUpdateCards = false, mUpdateLayout = false;
	/**
	 * Cached in onVisible; while true, setTimer passes -1 to the title in place of the real time.
	 */
	private boolean mHideTimer;
	private boolean mCardsSettingsShown = false;
	private final int mPageId;
	
	public GamePage(MainActivity activity, int page_id) {
		// The page view is looked up by id from the activity, and getPageView repeats that lookup
		// each time instead of caching it.
		super(activity, activity.findViewById(page_id));
		
		mPageId = page_id;
		View page_view = getPageView();
		
		mGameView = page_view.findViewById(R.id.GameArrea);
		mToolbar = page_view.findViewById(R.id.GameToolbar);
		mTitle = page_view.findViewById(R.id.GameTitle);
		mCardMoveView = page_view.findViewById(R.id.GameCardMove);
		// Gives the card-move view a reference back to this page.
		mCardMoveView.setPage(this);
	}

	@Override
	public View getPageView() {
		return mActivity.findViewById(mPageId);
	}

	public final void updateToolbar() {
		mToolbar.requestLayout();
		mToolbar.postInvalidate();
	}

	public final void setToolbarButtons(ToolbarButton[] buttons) {
		mToolbar.setToolbarButton(buttons);
	}
	
	public final GameView getGameView() {
		return mGameView;
	}

	public final void invalidateGameView() {
		mGameView.invalidate();
	}

	public final void invalidateGameView(Rect rect) {
		mGameView.invalidate(rect);
	}

	public final CardMoveView getCardMoveView() {
		return mCardMoveView;
	}

	public final Game getGame() {
		return mGame;
	}

	final public int getGameId() {
		// Returns -1 while no game has been set.
		return mGame == null ? -1 : mGame.getGameInfo().getId();
	}
	
	public void setGame(Game game) {
		mGame = game;
		// game must not be null, since initToolbar is called on it before the view and the toolbar
		// listener are attached.
		mGame.initToolbar();
		// GameView.setGame also pushes the current screen size into the game.
		mGameView.setGame(mGame);
		mToolbar.setCommandListener(mGame);
		getPageView().requestLayout();
	}

	public void setTimer(int timer, String add_info) {
		if(mTitle != null)
			mTitle.setTimer(mHideTimer ? -1 : timer, add_info);
	}
	
	@Override
	public void onVisible() {
		mHideTimer = mActivity.mSettings.isHideTimer();
		// After a layout change, card data is rebuilt and a relayout is requested. Otherwise a
		// pending card update refreshes the data in place.
		if(mUpdateLayout) {
			if(mUpdateCards && (mGame != null))
				mGame.updateCardData();
			getPageView().findViewById(R.id.GameViewGroup).requestLayout();
		}
		else
			if(mUpdateCards && (mGame != null))
				mGame.updateCardData();

		// The card flag is cleared even when no game exists, so a pending update is dropped in
		// that case.
		mUpdateCards = false;

		if(mGame != null)
			mGame.CorrectAndRedrawIfNeed();
		
		getPageView().findViewById(R.id.BackgroundView).invalidate();
	}
	
	@Override
	public void onInvisible() {
	}

	public void updateCards() {
		mUpdateCards = true;
	}
	
	public void updateLayout() {
		mUpdateLayout = true;
		// Flags the current game for correction so that the next CorrectAndRedrawIfNeed call has
		// work to do.
		if(mGame != null)
			mGame.mNeedCorrect = true;
	}

	public Toolbar getToolbar() {
		return mToolbar;
	}

	/**
	 * Converts the button centre from toolbar-local coordinates into the parent's coordinates by
	 * adding the toolbar's left and top offsets.
	 */
	public void getToolbarButtonCenter(int button_number, Point pos) {
		mToolbar.getButtonCenter(button_number, pos);
		pos.x += mToolbar.getLeft();
		pos.y += mToolbar.getTop();
	}

	/**
	 * Empty hook that onKeyDown calls before every key press; subclasses may override it.
	 */
	public void resetBackKeyTime() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		resetBackKeyTime();
		return super.onKeyDown(keyCode, event);
	}
	
	public void showCardsSettings() {
		// The in-memory flag avoids reading the settings again after the first call.
		if(!mCardsSettingsShown) {
			Settings settings = mActivity.mSettings;
			mCardsSettingsShown = settings.getBoolean(CARDS_SETTINGS_KEY, false);
			if(!mCardsSettingsShown) {
				mCardsSettingsShown = true;
				// The flag is stored before the font check. If either font value is non-zero, the
				// page is never shown, and later calls still skip it.
				settings.putBoolean(CARDS_SETTINGS_KEY, true);
				if(CardsPage.isEnableCardsPage(mActivity) &&
					(settings.getInt("SMALL_VALUE_FONT",0) == 0) && (settings.getInt("NORMAL_VALUE_FONT",0) == 0))
						mActivity.showPage(new CardsPage(mActivity),true);
			}
		}
	}
}
