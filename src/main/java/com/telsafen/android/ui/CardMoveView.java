/*
 * Draws copies of one or more cards in a floating view and slides it from the cards' start
 * rectangle to their target rectangle, scaling it too when the sizes differ. Callers set the page,
 * then call setSourceCard or setSourceCards to copy the cards and record the start bounds. One of
 * the start methods then takes the end cards and builds the animation. When it ends or cancel is
 * called, finishMoving hides the view, has the target pile or the pack lay out its cards, and runs
 * the finish action, in its fast form after setFastRun.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.telsafen.android.solitaires.Card;
import com.telsafen.android.solitaires.CardList;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.solitaires.GameAction;
import com.telsafen.android.solitaires.GamePage;
import com.telsafen.android.solitaires.Pile;

public class CardMoveView extends View implements Animation.AnimationListener {
	private final CardList mCards = new CardList();
	private final Rect mStartBounds = new Rect();
	private final Rect mEndBounds = new Rect();
	/**
	 * Card offsets inside the start bounds, as x,y pairs with one pair per card; onDraw blends
	 * these with mEndCardPos.
	 */
	private int[] mStartCardPos;
	private int[] mEndCardPos;
	/**
	 * Non-null only while a move runs; finishMoving clears it, so a second finish call does
	 * nothing.
	 */
	public Animation mAnimation;
	
	private GamePage mGamePage;
	private GameAction mFinishAction;
	private boolean mFastRun;
	
	/**
	 * Target pile; null means the cards go to the pack.
	 */
	private Pile mToPile;

	public CardMoveView(Context context) {
		super(context);
	}
	
	public CardMoveView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CardMoveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public boolean isAnimation() {
		return mAnimation != null;
	}
	
	public void setPage(GamePage page) {
		mGamePage = page;
	}
	
	/**
	 * mStartCardPos gets a single zero pair, placing the one card at the view's top-left.
	 */
	public void setSourceCard(Card card, GameAction finish_action) {
		
		mFinishAction = finish_action;
		mFastRun = false;
		
		Card add_card = new Card(card);
		add_card.mNextOffset = 0;
		mCards.clear();
		mCards.add(add_card);
		card.getRect(mStartBounds);
		mStartCardPos = new int[2];
	}

	public void setSourceCards(CardList cards, GameAction finish_action) {
		mFinishAction = finish_action;
		mFastRun = false;

		cards.getBounds(mStartBounds);
		mStartCardPos = new int[cards.size() * 2];
		mCards.clear();
		
		int pos = 0;
		for (Card card : cards) {
			Card add_card = new Card(card);
			// Each copy is placed relative to the group's top-left, e.g. a card at (120, 300) in
			// bounds starting at (100, 250) is stored at (20, 50).
			add_card.xPos = card.xPos - mStartBounds.left;
			add_card.yPos = card.yPos - mStartBounds.top;
			mStartCardPos[pos++] = add_card.xPos;
			mStartCardPos[pos++] = add_card.yPos;
			mCards.add(add_card);			
		}
	}
	
	/**
	 * A single target gets one zero offset pair, matching setSourceCard.
	 */
	public void start(Card end_card, Pile to_pile) {
		end_card.getRect(mEndBounds);
		mEndCardPos = new int[2];
		
		start(to_pile);
	}
	
	/**
	 * Returns false without animating when the card counts differ, since start and end offsets are
	 * paired by index.
	 */
	public boolean start(CardList end_cards, Pile to_pile) {
		if (mCards.size() == end_cards.size()) {
			end_cards.getBounds(mEndBounds);
			mEndCardPos = new int[end_cards.size() * 2];
			int pos = 0;
			for (Card card : end_cards) {
				mEndCardPos[pos++] = card.xPos - mEndBounds.left;
				mEndCardPos[pos++] = card.yPos - mEndBounds.top;;
			}
			
			start(to_pile);
			return true;
		}
		
		return false;			
	}
	
	/**
	 * Places this view over the start rectangle in parent coordinates by adding the game view's
	 * left and top.
	 */
	private void start(Pile to_pile) {
		View game_view = mGamePage.getGameView();
		mToPile = to_pile;
			
		int x_off = game_view.getLeft();
		int y_off = game_view.getTop();
			
		// Считаем начальную позицию для анимации смещения
		int x = x_off + mStartBounds.left;
		int y = y_off + mStartBounds.top;
			
		setVisibility(View.VISIBLE);
		layout(x, y, x + mStartBounds.width(), y + mStartBounds.height());
	        
	    // Duration scales with the larger axis distance between the two centers relative to the
	    // game view's larger side: 400 px in an 800 px view gives 250*400/800 = 125 ms. A
	    // zero-size game view leaves the animation's default duration.
	    int max_size = Math.max(game_view.getWidth(), game_view.getHeight());
	    int start_x = (mStartBounds.left + mStartBounds.right)/2;
		int start_y = (mStartBounds.top + mStartBounds.bottom)/2;
		int end_x = (mEndBounds.left + mEndBounds.right)/2;
		int end_y = (mEndBounds.top + mEndBounds.bottom)/2;
		int distance = Math.max(Math.abs(start_x - end_x),	Math.abs(start_y - end_y));
			
		// Translation uses fractions of this view's own size, so the start center lands on the end
		// center.
		mAnimation = new TranslateAnimation(
	    		Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, (float)(end_x - start_x)/(float)getWidth(),
	    		Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, (float)(end_y - start_y)/(float)getHeight());
			
		// When the sizes differ, a scale from 1 to the end/start size ratio runs alongside the
		// slide.
		if (mStartBounds.width() != mEndBounds.width() || mStartBounds.height() != mEndBounds.height()) {
			AnimationSet animation_set = new AnimationSet(true);
			animation_set.addAnimation(mAnimation);
			animation_set.addAnimation(
					new ScaleAnimation(1, (float)mEndBounds.width()/(float)mStartBounds.width(),
							           1, (float)mEndBounds.height()/(float)mStartBounds.height()));
			mAnimation = animation_set;
		}
			
	    mAnimation.setAnimationListener(this);
	    if (max_size > 0) {
	    	int TIME = 250;
	        mAnimation.setDuration(TIME*distance/max_size);
	  	}
	  
	    setAnimation(mAnimation);
	    mAnimation.start();
	}
	
	public void setFastRun() {
		mFastRun = true;
	}
	
	/**
	 * An empty card list gives 10 px.
	 */
	public int getViewWidth() {
		if (mCards.size() == 0)
			return 10;
		
		Rect rect = new Rect();
		mCards.getBounds(rect);
		return rect.width();
	}

	public int getViewHeight() {
		if (mCards.size() == 0)
			return 10;
		
		Rect rect = new Rect();
		mCards.getBounds(rect);
		return rect.height();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// On an axis whose size changes, each card offset is blended linearly by where the current
		// view size lies between the start and end sizes. For example, with start width 100, end
		// width 200 and current width 150, an offset going from 0 to 40 is drawn at 20. Axes of
		// equal size keep their offsets, which also avoids dividing by zero.
		int start_width = mStartBounds.width();
		int start_height = mStartBounds.height();
		int end_width = mEndBounds.width();
		int end_height = mEndBounds.height();
		int width = getWidth();
		int height = getHeight();
		
		boolean update_x = (start_width != end_width);
		boolean update_y = (start_height != end_height);
		int index= 0;
		
		for (Card card : mCards) {
			if (update_x)
				card.xPos = mStartCardPos[index] + (mEndCardPos[index] - mStartCardPos[index]) * (width - start_width)/(end_width - start_width);
			index++;
			if (update_y)
				card.yPos = mStartCardPos[index] + (mEndCardPos[index] - mStartCardPos[index]) * (height - start_height)/(end_height - start_height);
			index++;
			
			card.draw(canvas, null);
		}
	}

	/**
	 * The mAnimation check keeps an animation end and a cancel from both finishing the same move.
	 */
	private void finishMoving() {
		if (mAnimation != null) {
			mAnimation = null;
			mCards.clear();
	        setVisibility(View.INVISIBLE);
	        
	        Game game = mGamePage.getGame();
	        // A fast run only marks the game for later correction instead of laying out and
	        // redrawing the target now.
	        if (mFastRun)
	        	game.mNeedCorrect = true;
	        else if (mToPile == null) {
	        	game.mPack.Correct();
	        	mGamePage.invalidateGameView(game.mPack.mBounds);
	        } else {
	        	mToPile.Correct();
	        	mGamePage.invalidateGameView(mToPile.mCardBounds);
	        }
	        
	        if (mFinishAction != null) {
	        	// The action is cleared before it runs, so a new finish action set during the run
	        	// is not wiped.
	        	GameAction action = mFinishAction;
	        	mFinishAction = null;
	        	if (mFastRun)
	        		action.fastRun();
	        	else
	        	    action.run();
	        }
	    
	        game.CorrectAndRedrawIfNeed();
		}
	}
	
	public void cancel() {
		finishMoving();
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		finishMoving();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Returns the live start rectangle, not a copy.
	 */
	public Rect getRect() {
		return mStartBounds;	
	}
}
