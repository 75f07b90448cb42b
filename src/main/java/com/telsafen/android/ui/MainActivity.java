package com.telsafen.android.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.InterstitialAd;
import com.telsafen.android.cards.BuildinCards;
import com.telsafen.android.cards.CardData;
import com.telsafen.android.cards.CardDataFile;
import com.telsafen.android.cards.CardDataResources;
import com.telsafen.android.cards.ValueFontManager;
import com.telsafen.android.select.BuildinGameInfo;
import com.telsafen.android.select.BuildinGameManager;
import com.telsafen.android.select.Favorites;
import com.telsafen.android.select.FavoritesAdapter;
import com.telsafen.android.select.GameListElement;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.Demo;
import com.telsafen.android.solitaires.DemoPage;
import com.telsafen.android.solitaires.GamePage;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitaires.PlayPage;
import com.telsafen.android.solitaires.Settings;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Background;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.theme.ThemeManager;
import com.telsafen.android.ui.options.OptionsMainPage;
import com.telsafen.android.ui.popup.MenuPopupItem;
import com.telsafen.android.ui.popup.PopupLayer;
import com.telsafen.android.ui.popup.SelectGamePopup;
import com.jaldalia.spidersolitaires.R;

import java.io.File;
import java.io.IOException;
import java.util.Stack;

/**
 * The only activity. It owns the shared state, keeps the stack of shown pages and starts games,
 * demos and rules from the game list.
 */
public class MainActivity extends Activity {

	private static final int PAGE_ANIMATION_TIME = 200;

	public Settings mSettings;
	public PopupLayer mPopupLayer;
	public Background mBackground;
	public ValueFontManager mValueFonts;
	public MoveSound mMoveSound;
	public final Handler mHandler = new Handler();
	public ThemeManager mThemeManager;
	public InterstitialAd mInterstitialAd;
	public BuildinGameManager mGames;
	public final Favorites mFavorites = new Favorites();

	private final Stack<BaseActivityPage> mPages = new Stack<BaseActivityPage>();
	private ViewGroup mPageContainer;
	private PlayPage mPlayPage;
	private DemoPage mDemoPage;
	private RulesPage mRulesPage;
	private WaitPanel mWaitPanel;
	private Bitmap mMenuIcon;
	private boolean mPaused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSettings = new Settings(this);
		setVolumeControlStream(MoveSound.AUDIO_STREAM);
		setOrientation();

		mThemeManager = new ThemeManager(this);
		mThemeManager.loadThemeFile();
		mBackground = new Background();
		mBackground.load(this);
		mValueFonts = new ValueFontManager(this);
		mMoveSound = MoveSound.create(this);
		// Titled pages take the menu icon in their constructors.
		updateMenuIcon();

		setContentView(R.layout.main);
		mPopupLayer = findViewById(R.id.PopupLayer);
		mPageContainer = findViewById(R.id.PageContainer);
		mWaitPanel = new WaitPanel(this);

		try {
			mGames = new BuildinGameManager(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mFavorites.init(this);
		// None of the default favourites may be in the built-in list; then all games are listed.
		if (mFavorites.isEmpty())
			mFavorites.addAll(mGames.mAllGames);

		// The store is not part of this build, so no user is premium and ads stay on.
		mInterstitialAd = new InterstitialAd(this);

		mPlayPage = new PlayPage(this);
		mDemoPage = new DemoPage(this);

		showPage(new GameListPage(), false);

		BuildinGameInfo game = mGames.getGameById(mSettings.getCurrentGameId());
		if (game != null)
			startGame(game, false);

		applyTheme();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPaused = true;
		if (!mPages.isEmpty())
			mPages.peek().onInvisible();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate has shown the first page already, so only a return from a pause shows it again.
		if (mPaused && !mPages.isEmpty())
			mPages.peek().onVisible();
		mPaused = false;
	}

	@Override
	protected void onDestroy() {
		mMoveSound.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		BaseActivityPage page = mPages.isEmpty() ? null : mPages.peek();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The page does not get Back through onKeyDown, which would reset the double back timer.
			if (!mPopupLayer.onBackKey() && (page == null || !page.onBackKey()))
				pageBack();
			return true;
		case KeyEvent.KEYCODE_MENU:
			if (page != null)
				page.showMenu();
			return true;
		}
		if (page != null && page.onKeyDown(keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Hides the current page and shows the given one on top of it. Game pages live in the main
	 * layout; other pages are added to the page container.
	 */
	public void showPage(BaseActivityPage page, boolean animate) {
		if (!mPages.isEmpty())
			mPages.peek().setVisibility(View.GONE);

		View view = page.getPageView();
		if (!(page instanceof GamePage) && view.getParent() == null)
			mPageContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mPages.push(page);
		showTopPage(animate);
	}

	/**
	 * Closes the current page and shows the one below it; closing the last page leaves the app.
	 */
	public void pageBack() {
		if (mPages.isEmpty())
			return;

		BaseActivityPage page = mPages.pop();
		page.setVisibility(View.GONE);
		if (!(page instanceof GamePage))
			mPageContainer.removeView(page.getPageView());

		if (mPages.isEmpty())
			finish();
		else
			showTopPage(true);
	}

	private void showTopPage(boolean animate) {
		BaseActivityPage page = mPages.peek();
		page.applyTheme();
		page.setVisibility(View.VISIBLE);
		if (animate) {
			Animation animation = new AlphaAnimation(0f, 1f);
			animation.setDuration(PAGE_ANIMATION_TIME);
			animation.setAnimationListener(new PageOnVisibleAfterAnimation(page));
			page.getPageView().startAnimation(animation);
		} else
			page.onVisible();
	}

	public void showAboutPage() {
		showPage(new AboutPage(this), true);
	}

	public void showOptionsPage() {
		showPage(new OptionsMainPage(this), true);
	}

	public void showRules(GameListElement game) {
		if (mRulesPage == null)
			mRulesPage = new RulesPage(this);
		mRulesPage.setContent(game);
		showPage(mRulesPage, true);
	}

	/**
	 * The game is read and its saved state loaded behind a wait dialog, unless the play page holds
	 * it already.
	 */
	public void startGame(final GameListElement game, final boolean animate) {
		mSettings.setCurrentGameId(game.getId());
		if (mPlayPage.getGameId() == game.getId()) {
			showPage(mPlayPage, animate);
			return;
		}

		final GamePlay[] play = new GamePlay[1];
		WaitDialog.show(this, new Runnable() {
			@Override
			public void run() {
				play[0] = game.createGamePlay(mPlayPage);
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (play[0] != null) {
					mPlayPage.setGame(play[0]);
					showPage(mPlayPage, animate);
				}
			}
		});
	}

	/**
	 * The demo is read on a worker thread while the wait panel runs.
	 */
	public void startDemo(final GameListElement game) {
		mWaitPanel.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Demo demo = game.createDemo(mDemoPage);
				mWaitPanel.hide();
				if (demo != null)
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mDemoPage.setGame(demo);
							showPage(mDemoPage, true);
						}
					});
			}
		}, "Demo").start();
	}

	public PlayPage getPlayPage() {
		return mPlayPage;
	}

	public void setCustomization(int gameId, int value) {
		mGames.setCustomization(gameId, value);
	}

	public void updateCards() {
		mPlayPage.updateCards();
		mDemoPage.updateCards();
	}

	public void updatePlayPageLayout() {
		mPlayPage.updateLayout();
		mDemoPage.updateLayout();
	}

	public void applyTheme() {
		findViewById(R.id.MainRoot).setBackgroundColor(Theme.NORMAL_COLOR.getColor());
		for (GamePage page : new GamePage[] { mPlayPage, mDemoPage }) {
			page.applyTheme();
			page.getToolbar().updateTheme();
			View view = page.getPageView();
			((Title)view.findViewById(R.id.GameTitle)).updateTheme();
			view.findViewById(R.id.BackgroundView).invalidate();
			page.invalidateGameView();
		}
		for (BaseActivityPage page : mPages)
			page.applyTheme();
		mPopupLayer.invalidate();
	}

	public Bitmap getMenuIcon() {
		return mMenuIcon;
	}

	/**
	 * The menu icon takes the text colour of the current theme.
	 */
	public void updateMenuIcon() {
		Bitmap icon = Utils.loadBitmap(getResources(), R.drawable.icon_more);
		mMenuIcon = Utils.createBitmap(icon.getWidth(), icon.getHeight());
		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(Theme.NORMAL_TEXT_COLOR.getColor(), PorterDuff.Mode.SRC_IN));
		new Canvas(mMenuIcon).drawBitmap(icon, 0, 0, paint);
	}

	public float getSize(Theme theme) {
		return theme.getSize() * Utils.getScale(this);
	}

	public float getDisplayDiagonal() {
		DisplayMetrics dm = Utils.getDisplayMetrics(this);
		float width = dm.widthPixels / dm.xdpi, height = dm.heightPixels / dm.ydpi;
		return (float)Math.sqrt(width * width + height * height);
	}

	public void setOrientation() {
		switch (mSettings.getOrientation()) {
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case 2:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case 3:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		default:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * Small screens, which have no cards page, get the compact cards.
	 */
	public int getCardResourcesId() {
		return mSettings.getInt(CardData.CARDS_NUMBER_KEY,
				(Utils.getMinDisplaySide(this) <= 240 ? BuildinCards.COMPACT : BuildinCards.NORMAL).ordinal());
	}

	/**
	 * A custom card file that can't be read falls back to the first built-in set. Card data
	 * recycles the bitmaps of its set on release, so each call makes a new set.
	 */
	public CardDataResources getCardResources() {
		int id = getCardResourcesId();
		if (id == CardData.CUSTOM_CARDS_ID)
			try {
				return new CardDataFile(this, new File(mSettings.getString(CardData.CARDS_PATH_KEY)));
			} catch (Exception e) {
				e.printStackTrace();
				id = 0;
			}
		return BuildinCards.values()[id].create(this);
	}

	public void setBuildinCardResources(int id) {
		if (id != getCardResourcesId()) {
			mSettings.putInt(CardData.CARDS_NUMBER_KEY, id);
			updateCards();
		}
	}

	/**
	 * The store is not part of this build: nobody is premium and nothing can be bought.
	 */
	public boolean isPremium() {
		return false;
	}

	public boolean isBillingAvailable() {
		return false;
	}

	public void purchasePremium() {
		Utils.Message(this, R.string.billing_unavailable, R.string.remove_ads);
	}

	/**
	 * The first page: the list of favourite games.
	 */
	private class GameListPage extends BaseActivityPage implements AdapterView.OnItemClickListener {

		GameListPage() {
			super(MainActivity.this, R.layout.list_page, R.string.app_name);
			ListView list = getPageView().findViewById(R.id.ListPage_List);
			list.setAdapter(new FavoritesAdapter(MainActivity.this, list, mFavorites));
			list.setOnItemClickListener(this);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BuildinGameInfo game = (BuildinGameInfo)mFavorites.get(position);
			if (mSettings.getGameItemClickAction() == Settings.GAME_ITEM_CLICK_START)
				startGame(game, true);
			else {
				int[] row = new int[2], layer = new int[2];
				view.getLocationInWindow(row);
				mPopupLayer.getLocationInWindow(layer);
				mPopupLayer.show(new SelectGamePopup(MainActivity.this, mGames, game,
						row[0] - layer[0] + view.getWidth() / 2, row[1] - layer[1] + view.getHeight() / 2));
			}
		}

		@Override
		public MenuPopupItem[] getMenu() {
			MenuPopupItem[] menu = OptionsMainPage.getOptionsPageMenu(MainActivity.this);
			MenuPopupItem[] result = new MenuPopupItem[menu.length + 1];
			result[0] = new MenuPopupItem(R.string.options_menu_item, R.drawable.icon_settings, Command.OPTIONS);
			System.arraycopy(menu, 0, result, 1, menu.length);
			return result;
		}
	}
}
