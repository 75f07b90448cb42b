/*
 * Lays out the game screen. In portrait the toolbar sits at the bottom; in landscape it runs along
 * one side. A title strip goes at the top and the game area fills what remains. The background
 * covers the whole group or only the game area. Settings come from the MainActivity when the
 * context is one, else a new Settings is built, and they decide which side the landscape toolbar
 * takes.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.telsafen.android.solitaires.Settings;
import com.jaldalia.spidersolitaires.R;

public class GameViewGroup extends ViewGroup {
	
	protected final Settings mSettings;
	
	public GameViewGroup(Context context) {
		super(context);
		mSettings = getSettings(context);
	}

	public GameViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSettings = getSettings(context);
	}

	public GameViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mSettings = getSettings(context);
	}

	/**
	 * Reuses the activity's settings when possible; any other context, or an activity whose
	 * mSettings is null, gets a fresh Settings.
	 */
	private final Settings getSettings(Context context) {
		Settings settings = (context instanceof MainActivity) ? ((MainActivity)context).mSettings : null;  
		return (settings == null) ? new Settings(context) : settings;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		
	    int width = right - left;
		int height = bottom - top;
	    
	    // A square or wider area counts as landscape.
	    boolean portrait = width < height;
	    
	    // Child coordinates are relative to this view
	    int game_top = 0;	    
	    int game_left = 0;
	    
	    BackgroundView background = findViewById(R.id.BackgroundView);
	    // With a transparent toolbar the background spans the full group, toolbar area included.
	    if (Toolbar.isTransparent()) 
	    	background.layout(0, 0, width, height);
	    
	    Toolbar toolbar = findViewById(R.id.GameToolbar);
	    if (toolbar != null) {
	    	toolbar.setVertical(!portrait);
		    // Each bar shrinks the remaining rectangle: e.g. 1080x1920 with a 150 px toolbar
		    // leaves height 1770 for the title and the game.
		    if (portrait) {
		    	int h = toolbar.getHorizontalHeight();
		    	toolbar.layout(game_left, height - h, width, height);
		    	height -= h;
		    } else {
		    	int w = toolbar.getVerticalWidth();
		    	// A nonzero setting puts the toolbar on the right, otherwise on the left.
		    	if (mSettings != null && mSettings.getLandscapeToolbar() != 0) {
		    		toolbar.layout(width - w, game_top, width, height);
		    		width -= w;
		    	} else {
			    	toolbar.layout(game_left, game_top, game_left + w, height);
			    	game_left += w;		    		
		    	}
		    }
	    }
	    
	    Title title = findViewById(R.id.GameTitle);
	    if (title != null) {
	    	// The title sits above the game area, across the width the toolbar leaves.
	    	int h = title.getMinHeight();
	    	title.layout(game_left, game_top, width, game_top + h);
	    	game_top += h;
	    }
	    
	    if (!Toolbar.isTransparent()) 
	    	background.layout(game_left, game_top, width, height);
	    
	    View game = findViewById(R.id.GameArrea);
	    if (game != null) 
	    	game.layout(game_left, game_top, width, height);
	}
}
