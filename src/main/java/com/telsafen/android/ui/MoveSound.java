/*
 * Plays short card sounds on a background thread that owns a SoundPool. play records the wanted
 * sound and volume, starts the thread on first use, and afterwards wakes it through mSoundSync.
 * The thread plays the latest requested sound, then waits for the next request. destroy clears
 * mThread and wakes the thread, which then unloads the samples and releases the pool.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.jaldalia.spidersolitaires.R;

public class MoveSound implements Runnable {
	
	public static final int AUDIO_STREAM = AudioManager.STREAM_MUSIC;
	
	public static final int MAX_SOUND_LEVEL = 10;
	public static final int DEFAULT_SOUND_LEVEL = 5; 
	   
	public static final int TAKE_SOUND = 0;
	public static final int DROP_SOUND = 1;
	public static final int MOVE_SOUND = 2; 
	
	/**
	 * Indexed by the TAKE, DROP and MOVE constants.
	 */
	private static final int [] SOUND_RES_ID = {
		R.raw.take,
		R.raw.drop,
		R.raw.move
	};
	    
	private final int [] mSampleId = new int[SOUND_RES_ID.length];
	
	private final MainActivity mActivity;
	private float mVolume;
	private Thread mThread;
	private final Object mSoundSync = new Object();
	private int mSoundNumber = -1;
	/**
	 * Set together with the notify; cleared after each wait check, whether or not the thread
	 * waited.
	 */
	private boolean mPending;
	
	private MoveSound(MainActivity activity) {
		mActivity = activity;
	}

	public static MoveSound create(MainActivity activity) {
		return new MoveSound(activity);
	}
	
	public void destroy() {
		if (mThread != null) {
			mThread = null;
			synchronized (mSoundSync) {
				mSoundSync.notify();
			}
		}		
	}
	
	@Override
	public void run() {
		// Up to 10 sounds may overlap.
		SoundPool sound_pool = new SoundPool(10, AUDIO_STREAM, 0);
		if (sound_pool != null) {
		    for (int i = 0; i < SOUND_RES_ID.length; i++) 
		    	mSampleId[i] = sound_pool.load(mActivity, SOUND_RES_ID[i], 1);
		    
		    while (mThread != null) {
		    	// Only the latest request is read, so a request overwritten before the thread
		    	// reaches it is dropped.
		    	int number = mSoundNumber; 
		    	if (number >= 0 && number < mSampleId.length) {
		    		try {
		    			sound_pool.play(mSampleId[number], mVolume, mVolume, 0, 0, 1.0f);
		    		} catch (Exception ex) {
		    			ex.printStackTrace();
		    			sound_pool.unload(mSampleId[number]);
		    			mSampleId[number] = sound_pool.load(mActivity, SOUND_RES_ID[number], 1);
		    		}
		    	}
		    	
		    	try {
		    		synchronized (mSoundSync) {
		    			// A request or destroy() that came while a sound played is not waited for.
		    			if ((mThread != null) && !mPending)
		    				mSoundSync.wait();
		    			mPending = false;
		    		}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		    	
		    }
		    
			for (int i = 0; i < SOUND_RES_ID.length; i++) 
				sound_pool.unload(mSampleId[i]);
			sound_pool.release();
		}
		mThread = null;
	}
	
    /**
     * Silent when the level is 0 or the ringer is not normal. Otherwise the level maps 0..10 to a
     * volume of 0..1, e.g. level 5 gives 0.5.
     */
    public final void play(int sound_number) {
		int level = mActivity.mSettings.getSoundLevel();
		if (level > 0) {
			AudioManager manager =(AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);
			if (manager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				mVolume = (float)level/MAX_SOUND_LEVEL;
				mSoundNumber = sound_number;
				// The first call starts the thread, which plays this sound after loading the
				// samples; later calls wake it.
				if (mThread == null) {
					mThread = new Thread(this, "Move Sound Thread");
					mThread.start();
				} else {
					synchronized (mSoundSync) {
						mPending = true;
						mSoundSync.notify();
					}
				}
			}
		}
	}
}
