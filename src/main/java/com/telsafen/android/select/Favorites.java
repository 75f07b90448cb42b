/*
 * Holds the favorite games list. init fills it with a fixed set of default built-in games, looked
 * up through the activity's game manager, and then sorts it by name. mActivity.mGames must already
 * exist when init runs, and ids it cannot resolve are left out.
 */
package com.telsafen.android.select;

import com.telsafen.android.ui.MainActivity;

import java.util.Collections;
import java.util.Vector;

public class Favorites extends Vector<GameListElement> {
	private static final long serialVersionUID = 3642954620429686679L;
	/**
	 * Each id carries the group index in its high byte and the game's record index in the low
	 * byte.
	 */
	private static final int[] mDefaultIds = {
		0x0100, 0x0D02, 0x0201, 0x050E, 0x0D09, 
		0x0711, 0x0712, 0x0910, 0x0C0A,	0x0C0D, 
		0x0408, 0x0D0E };
	  
	private MainActivity mActivity; 
	
	public void init(MainActivity context) {
		mActivity = context;
		clear();
		
		for (int i = 0; i < mDefaultIds.length; i++) {
			BuildinGameInfo game = mActivity.mGames.getGameById(mDefaultIds[i]);
			if (game != null)
				add(game);
		}
		
		Collections.sort(this);
	}
	
	public boolean isInFavorites(GameListElement e) {
		int game_id = e.getId();
		for (GameListElement f:this) 
			if (f.getId() == game_id)
				return true;
		
		return false;
	}
	
}
