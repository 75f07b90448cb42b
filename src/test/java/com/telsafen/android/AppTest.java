package com.telsafen.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaldalia.spidersolitaires.R;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitaires.PlayPage;
import com.telsafen.android.ui.MainActivity;
import com.telsafen.android.ui.gallery.GalleryImagePanel;
import com.telsafen.android.ui.options.BackgroundPage;
import com.telsafen.android.ui.popup.Menus;
import com.telsafen.android.ui.popup.PopupContent;
import com.telsafen.android.ui.popup.PopupLayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a user does, and runs the main thread on for the tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected ActivityController<MainActivity> mController;
	protected MainActivity mActivity;

	@Before
	public void startApp() {
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
		idle();
	}

	/**
	 * Runs what is due on the main thread within the next second, animations included.
	 */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Waits for work that the app runs on a worker thread, such as reading a game.
	 */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	/**
	 * The page shown in the page container, or null when a game page is shown.
	 */
	protected View shownPage() {
		ViewGroup pages = (ViewGroup)mActivity.findViewById(R.id.PageContainer);
		for (int i = pages.getChildCount() - 1; i >= 0; i--)
			if (pages.getChildAt(i).getVisibility() == View.VISIBLE)
				return pages.getChildAt(i);
		return null;
	}

	protected String shownTitle() {
		return ((TextView)shownPage().findViewById(R.id.PageTitle_Text)).getText().toString();
	}

	/**
	 * Clicks a row of the list on the page shown: the game list, the options or a settings list.
	 */
	protected void clickRow(int row) {
		ListView list = (ListView)shownPage().findViewById(R.id.ListPage_List);
		list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
		idle();
	}

	/**
	 * Plays the game of a list row with Play in its menu, and waits until it is dealt.
	 */
	protected GamePlay play(int row) throws InterruptedException {
		// The first game offers the cards page once; these tests don't need it.
		mActivity.mSettings.putBoolean("CARDS_SETTINGS", true);
		long id = ((ListView)shownPage().findViewById(R.id.ListPage_List)).getItemIdAtPosition(row);
		clickRow(row);
		Menus.tap(mActivity, 102);
		PlayPage page = mActivity.getPlayPage();
		// The deal starts as the game counts as started, and moves one card after another.
		waitFor(() -> page.getPageView().isShown() && page.getGameId() == id && page.getGame().isStarted()
				&& !page.getCardMoveView().isAnimation());
		return (GamePlay)page.getGame();
	}

	/**
	 * Opens the options page of the given class: from the game's More menu (command 112) while a
	 * game is shown, otherwise from the first row of the title-bar menu, which hangs below its
	 * button.
	 */
	protected View openOptionsPage(Class<?> page) {
		if (shownPage() == null)
			mActivity.getPlayPage().getGame().doCommand(112, null);
		else {
			shownPage().findViewById(R.id.PageTitle_Menu).performClick();
			idle();
			PopupLayer layer = mActivity.mPopupLayer;
			PopupContent menu = layer.getContent();
			int width = menu.getWidth() + 2 * layer.getContentPadding();
			int left = Math.min(Math.max(menu.getAnchorX() - width / 2, 0), layer.getWidth() - width);
			tap(layer, left + menu.getWidth() / 2, menu.getAnchorY() + layer.getCalloutSize() + 4);
		}
		idle();
		ListView pages = (ListView)shownPage().findViewById(R.id.ListPage_List);
		for (int i = 0; i < pages.getCount(); i++)
			if (page.isInstance(pages.getAdapter().getItem(i)))
				pages.performItemClick(null, i, i);
		idle();
		return shownPage();
	}

	/**
	 * Opens the gallery from the image row of the background page, without waiting for its scan.
	 */
	protected void startGallery() {
		openOptionsPage(BackgroundPage.class);
		((Spinner)shownPage().findViewById(R.id.BackgroundPage_Type)).setSelection(1);
		idle();
		((ListView)shownPage().findViewById(R.id.BackgroundPage_List)).performItemClick(null, 0, 0);
		idle();
	}

	/**
	 * Opens the gallery from the image row of the background page, and waits for its folders.
	 */
	protected View openGallery() throws InterruptedException {
		startGallery();
		View scroll = shownPage().findViewById(R.id.Gallery_ImageScrollView);
		GalleryImagePanel panel = (GalleryImagePanel)scroll.findViewById(R.id.Gallery_ImagePanel);
		waitFor(() -> panel.getPageCount() > 0);
		return scroll;
	}

	protected void back() {
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		// Robolectric does not run a view animation that is started a second time, as the popup
		// layer's fade-out is: its frames are played here, as a device's drawing does
		Animation fade = mActivity.mPopupLayer.getAnimation();
		if (fade != null) {
			long time = AnimationUtils.currentAnimationTimeMillis();
			fade.getTransformation(time, new Transformation());
			fade.getTransformation(time + fade.getDuration(), new Transformation());
			idle();
		}
	}

	/**
	 * Back from an options page and the options list to the game.
	 */
	protected void backToGame() {
		back();
		back();
	}

	protected static void touch(View view, int action, int x, int y) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
	}

	protected static void tap(View view, int x, int y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	protected static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * The texts the view draws, each followed by '|' (default graphics mode only).
	 */
	protected static String drawnText(View view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++)
			text.append(shadow.getDrawnTextEvent(i).text).append('|');
		return text.toString();
	}
}
