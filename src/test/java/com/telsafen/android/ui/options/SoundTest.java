package com.telsafen.android.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.SoundPool;
import android.view.View;

import com.jaldalia.spidersolitaires.R;
import com.telsafen.android.AppTest;
import com.telsafen.android.solitaires.Game;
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
		Game game = play(0);
		assertTrue(played().isEmpty());

		openOptionsPage(SoundPage.class);
		View level = mActivity.findViewById(R.id.SoundPage_Level);
		assertTrue(level.isShown());
		// The right end is the highest level.
		tap(level, level.getWidth() - 1, level.getHeight() / 2);
		assertEquals(10, mActivity.mSettings.getSoundLevel());
		backToGame();

		// A tap on the stock takes and deals cards, with their sounds.
		tap(game.getGameView(), game.mPack.mBounds.centerX(), game.mPack.mBounds.centerY());
		waitFor(() -> !played().isEmpty());
		assertFalse(played().isEmpty());
		for (ShadowSoundPool.Playback sound : played())
			assertEquals(1f, sound.leftVolume, 0f);

		// The left end is silence.
		openOptionsPage(SoundPage.class);
		tap(level, 0, level.getHeight() / 2);
		backToGame();
		KeptSoundPool.sPool.clearPlayed();
		tap(game.getGameView(), game.mPack.mBounds.centerX(), game.mPack.mBounds.centerY());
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
}
