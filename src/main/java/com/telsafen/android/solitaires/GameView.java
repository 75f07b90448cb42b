/*
 * View that passes its size, drawing and touch events to the Game set on it, and does nothing
 * while no game is set. setGame falls back to the display size when the view has not been laid out
 * yet. After every touch event, the game is asked to correct and redraw.
 */
package com.telsafen.android.solitaires;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class GameView extends View{
    public Game mGame = null;
	private final Rect clip_rect = new Rect();
   
    public GameView(Context context) {
        super(context);
    }
    
    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    void setGame(Game game) {
    	mGame = game;
    	
    	int w = getWidth();
    	int h = getHeight();
    	
    	// Width is zero before the first layout, so the display metrics stand in until
    	// onSizeChanged delivers the real size.
    	if(w == 0) {
    		DisplayMetrics dm = Utils.getDisplayMetrics(game.getActivity());
    		w = dm.widthPixels;
    		h = dm.heightPixels;
    	}
    	
    	mGame.setScreenSize(w, h);
    }
       
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
    	if(mGame != null) {
    		mGame.setScreenSize(w, h);
        	invalidate();
    	}
    }

    @Override
    public void onDraw(Canvas canvas) {
    	if(mGame != null) {
    		canvas.getClipBounds(clip_rect);
    		// An empty clip rectangle is widened to the whole view so that the game draws
    		// everything.
    		if((clip_rect.left == clip_rect.right) || (clip_rect.top == clip_rect.bottom)) {
    			clip_rect.top = clip_rect.left = 0;
    			clip_rect.right = getWidth();
    			clip_rect.bottom = getHeight();
    		}
        	mGame.draw(canvas, clip_rect);
    	}
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
    	// Stays true when there is no game or the event is not a down, so the view keeps the
    	// gesture; a false result from PenDown declines the gesture's later events.
    	boolean result = true;
    	if(mGame != null) {
    		switch(event.getAction()) {
    		case MotionEvent.ACTION_DOWN:
    			result = mGame.PenDown((int)event.getX(), (int)event.getY());
    			break;    		
    		case MotionEvent.ACTION_UP:
    			mGame.PenUp((int)event.getX(), (int)event.getY());
    			break;
    		case MotionEvent.ACTION_MOVE: 
    			mGame.PenDrag((int)event.getX(), (int)event.getY());
    			break;
    		}
    		
        	// Runs after every event type, including ones not handled by the switch.
        	mGame.CorrectAndRedrawIfNeed();
    	}
    	return result;
    }    
}
