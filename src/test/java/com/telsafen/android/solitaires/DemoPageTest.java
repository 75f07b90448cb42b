package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.view.View;

import com.jaldalia.spidersolitaires.R;
import com.telsafen.android.ui.Toolbar;
import com.telsafen.android.ui.popup.Menus;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The demo of Spider Four Suits, started from the play page's more menu, and its toolbar.
 */
public class DemoPageTest extends PlayTestBase {

	private Demo mDemo;
	private Toolbar mToolbar;

	@Before
	public void demo() throws Exception {
		startGame();
		press(133);
		Menus.tap(mActivity, 109);
		View page = mActivity.findViewById(R.id.DemoPage);
		waitFor(page::isShown);
		mToolbar = (Toolbar)page.findViewById(R.id.GameToolbar);
		mDemo = (Demo)mToolbar.getCommandListener();
	}

	/**
	 * What the demo draws over the cards: the texts of its messages, and "arrow" for each arrow.
	 */
	private List<String> overlay() {
		List<String> drawn = new ArrayList<>();
		if (mDemo.mDraw != null)
			mDemo.mDraw.additionalDraw(new Canvas() {
				@Override
				public void drawText(String text, float x, float y, Paint paint) {
					drawn.add(text);
				}

				@Override
				public void drawPath(Path path, Paint paint) {
					drawn.add("arrow");
				}
			}, mDemo.mScreen);
		return drawn;
	}

	private String piles() {
		StringBuilder out = new StringBuilder();
		for (Pile pile : mDemo.mPiles)
			out.append(pile.size()).append(' ');
		return out.append(mDemo.mPack.mWorkPack.size()).toString();
	}

	/**
	 * Runs the demo on for the given seconds and counts how often the cards change.
	 */
	private int changes(int seconds) {
		int count = 0;
		String piles = piles();
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (!piles.equals(piles())) {
				piles = piles();
				count++;
			}
		}
		return count;
	}

	@Test
	public void theDemoPlaysItsStepsWithArrowsToItsEnd() throws Exception {
		assertTrue(Arrays.asList(mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.WAKE_LOCK));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// A move shows one arrow first; a deal from the stock shows one to each of the ten piles.
		assertEquals(Collections.singletonList("arrow"), overlay());
		Set<List<String>> shown = new HashSet<>();
		for (int i = 0; i < 200 && ShadowPowerManager.getLatestWakeLock().isHeld(); i++) {
			shown.add(overlay());
			idle();
		}
		// The four-suit demo stops after its 44 steps, with the stock dealt out.
		assertEquals("10 11 12 15 0 14 16 9 9 8 0 0 0 0 0 0 0 0 0", piles());
		assertTrue(shown.contains(Collections.nCopies(10, "arrow")));
		assertEquals(Collections.singletonList(mActivity.getString(R.string.demo_completed)), overlay());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void toolbarPausesResumesChangesTheSpeedAndStops() throws Exception {
		tapButton(mToolbar, 1);
		assertEquals(Collections.singletonList(mActivity.getString(R.string.pause_button)), overlay());
		assertEquals(0, changes(5));

		tapButton(mToolbar, 1);
		assertEquals(Collections.singletonList("arrow"), overlay());
		int normal = changes(10);
		// A pause and resume in one go keeps the pace: no step is made at once, and no second
		// chain of steps runs on.
		tapButton(mToolbar, 1);
		tapButton(mToolbar, 1);
		assertEquals(normal, changes(10));
		for (int i = 0; i < 4; i++)
			tapButton(mToolbar, 3);
		assertEquals(1, mActivity.mSettings.getInt("DemoSpeed", 0));
		assertTrue(changes(10) > normal);
		tapButton(mToolbar, 2);
		assertEquals(2, mActivity.mSettings.getInt("DemoSpeed", 0));

		tapButton(mToolbar, 0);
		idle();
		assertTrue(mGame.mGamePage.getPageView().isShown());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
