package com.telsafen.android.solitaires;

/**
 * A step that may continue after a card animation. run() is the animated path and may return
 * early to be called again; fastRun() does the same work at once.
 */
public interface GameAction extends Runnable {
	void fastRun();
}
