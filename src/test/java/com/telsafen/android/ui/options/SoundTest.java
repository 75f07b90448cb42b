package com.telsafen.android.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.SoundPool;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jaldalia.spidersolitaires.R;
import com.telsafen.android.AppTest;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.solitaires.PlayPage;
import com.telsafen.android.solitaires.Settings;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.List;

/**
 * The sound options page: the level set on it is the volume of the sounds during play.
 */
@Config(shadows = SoundTest.KeptSoundPool.class)
public class SoundTest extends AppTest {
	private static final int SOUND = 4;

	/**
	 * Keeps the sound pool that MoveSound makes on its thread, to read what it played.
	 */
	@Implements(SoundPool.class)
	public static class KeptSoundPool extends ShadowSoundPool {
		static KeptSoundPool sPool;

		public KeptSoundPool() {
			sPool = this;
		}
	}

	@Test
	public void levelSetOnThePageIsTheVolumeOfPlay() throws InterruptedException {
		KeptSoundPool.sPool = null;
		// Silent until the level is set, so that no sound is on its way.
		mActivity.mSettings.putInt(Settings.SOUND_LEVEL_KEY, 0);
		Game game = startGame();
		assertTrue(played().isEmpty());

		game.doCommand(112, null);
		idle();
		clickRow(SOUND);
		View level = mActivity.findViewById(R.id.SoundPage_Level);
		assertTrue(level.isShown());
		// The right end is the highest level.
		touch(level, level.getWidth() - 1, level.getHeight() / 2);
		assertEquals(10, mActivity.mSettings.getSoundLevel());
		back();
		back();

		// A tap on the stock takes and deals cards, with their sounds.
		touch(game.getGameView(), game.mPack.mBounds.centerX(), game.mPack.mBounds.centerY());
		waitFor(() -> !played().isEmpty());
		assertFalse(played().isEmpty());
		for (ShadowSoundPool.Playback sound : played())
			assertEquals(1f, sound.leftVolume, 0f);

		// The left end is silence.
		game.doCommand(112, null);
		idle();
		clickRow(SOUND);
		touch(level, 0, level.getHeight() / 2);
		back();
		back();
		KeptSoundPool.sPool.clearPlayed();
		touch(game.getGameView(), game.mPack.mBounds.centerX(), game.mPack.mBounds.centerY());
		Thread.sleep(100);
		assertTrue(played().isEmpty());
	}

	/**
	 * The take, drop and move sounds played so far.
	 */
	private static List<ShadowSoundPool.Playback> played() {
		List<ShadowSoundPool.Playback> sounds = new ArrayList<>();
		if (KeptSoundPool.sPool != null)
			for (int id : new int[] { R.raw.take, R.raw.drop, R.raw.move })
				sounds.addAll(KeptSoundPool.sPool.getResourcePlaybacks(id));
		return sounds;
	}

	private Game startGame() throws InterruptedException {
		// The card size page that opens once after the first deal has been seen.
		mActivity.mSettings.putBoolean("CARDS_SETTINGS", true);
		mActivity.mSettings.putInt(Settings.GAME_ITEM_CLICK_KEY, Settings.GAME_ITEM_CLICK_START);
		clickRow(0);
		PlayPage page = mActivity.getPlayPage();
		// The first deal is over when the game counts as started.
		waitFor(() -> page.getPageView().isShown() && page.getGame() != null
				&& page.getGame().isStarted() && !page.getCardMoveView().isAnimation());
		return page.getGame();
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

	private static void touch(View view, int x, int y) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private void back() {
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}
}
