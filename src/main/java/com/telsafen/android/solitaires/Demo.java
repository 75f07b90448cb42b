/*
 * Replays a recorded solitaire game from the bit stream held in mDemo, showing each recorded step
 * with an arrow or message before carrying it out. The constructor reads the start pack and queues
 * the deal; start() then runs StepAction, which reads the next step through loadStepType and hands
 * off to one of the four step methods. Each step waits through DelayedRun, then performs the move
 * and is given mStepAction as its completion callback, so the chain goes on until the stream ends
 * or fails. Pause, resume, speed and exit arrive through doCommand, and all parts share the
 * mPause, mResumeRun and mStepAction fields.
 */
package com.telsafen.android.solitaires;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.PowerManager;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.select.BuildinGameInfo;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.MainActivity;
import com.telsafen.android.ui.ToolbarButton;
import com.jaldalia.spidersolitaires.R;

import java.io.IOException;

public class Demo extends Game {
	private static final String TAG = "Demo";
	private static final String SPEED_KEY = "DemoSpeed";
	private static final int MAX_SPEED = 10;
	/**
	 * One delay tick in milliseconds; DelayedRun waits (mSpeed + 1) ticks, so speed 4 gives about
	 * 2500 ms before a step runs.
	 */
	private static final int DELAY_STEP = 500;  

	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;

	/**
	 * STOP ends the replay; the other values each select one of the four step methods.
	 */
	private enum StepType {STOP, MOVE, TRASH, PACK_OPEN, REDEAL} 	

	/**
	 * Read strictly in sequence, so every read below must happen in the same order and with the
	 * same bit widths as the recorded data.
	 */
	private final BitStack mDemo;
	private boolean mPause = false;	
	/**
	 * The callback that was due when the demo was paused; DEMO_RESUME posts it again.
	 */
	private Runnable mResumeRun = null;
	/**
	 * A larger value means a longer wait; it stays between 1 and MAX_SPEED.
	 */
	private int mSpeed = 4;	
	
	private AdditionalDraw mResumeDraw = null;
	/**
	 * Serves as a token: a run of a StepAction that is no longer this field returns at once, and
	 * setting it to null stops the chain.
	 */
	private StepAction mStepAction = new StepAction();
	/**
	 * Only button 1 differs between the two toolbars; the others are the same objects, so enabling
	 * a button changes it in both arrays.
	 */
	private final ToolbarButton[] mPauseButton = new ToolbarButton[4];
	private final ToolbarButton[] mResumeButton = new ToolbarButton[4];
	
	private final boolean mCardSeries;
	private final boolean mStoreNumber;
	
	private Pile[] mTrashPiles;
	private Pile mFromPile, mToPile;
	private int mMoveCount, mMoveNumber;
	
	private ArrowDrawer mArrowDrawer;		
	
	public Demo(GamePage game_page, BuildinGameInfo info) throws IOException {
		super(game_page, info);
		
		mCardSeries = isUseCardSeries();
		mStoreNumber = isStoreCardNumber();
		mDemo = mSource.mDemo;
		
		// Moves the read position back to the start of the stream, so the start pack is read from
		// the beginning.
		mDemo.ResetPos();
		
		init();
	}
		
	private void init() {
		MainActivity context = mGamePage.mActivity;
		mArrowDrawer = new ArrowDrawer(context);
		
		mSpeed = context.mSettings.getInt(SPEED_KEY, 4);
		mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		
		// Each card byte takes a 2-bit value in the high nibble and a 4-bit value in the low
		// nibble, so 3 and 12 give 0x3C.
		byte pack[] = mPack.getStartPack();
		for (int i = 0; i < mPack.getMaxSize(); i++) {				
			pack[i] = (byte) (mDemo.getInt(2) << 4);
			pack[i] |= mDemo.getInt(4);
		}
		
		// The deal is posted to the page's queue, so it runs after construction is done rather
		// than inside the constructor.
		mGamePage.post(new Runnable() {
			@Override
			public void run() {
				DealStart(mPack.getStartPack(), 0, false, null);
				
				for (Pile pile : mPiles)
					pile.OpenLastCard(null);
			}}); 		
	}
	
	public static ToolbarButton[] getDefaultToolbarButtons(Context context) {
		ToolbarButton result[] = {
				new ToolbarButton(context, R.drawable.icon_stop, R.string.back_button, Command.DEMO_BACK),
				new ToolbarButton(context, R.drawable.icon_pause, R.string.pause_button, Command.DEMO_PAUSE),
				new ToolbarButton(context, R.drawable.icon_slow, R.string.slowly_button, Command.DEMO_SLOWLY),
				new ToolbarButton(context, R.drawable.icon_fast, R.string.fast_button, Command.DEMO_FAST)
		};
		
		return result;
	}
	
	@Override
	public void initToolbar() {		
		Context context = mGamePage.mActivity;
		mPauseButton[0] = new ToolbarButton(context, R.drawable.icon_stop, R.string.back_button, Command.DEMO_BACK);
		mPauseButton[1] = new ToolbarButton(context, R.drawable.icon_pause, R.string.pause_button, Command.DEMO_PAUSE);		
		mPauseButton[2] = new ToolbarButton(context, R.drawable.icon_slow, R.string.slowly_button, Command.DEMO_SLOWLY);
		mPauseButton[3] = new ToolbarButton(context, R.drawable.icon_fast, R.string.fast_button, Command.DEMO_FAST);
		
		mResumeButton[0] = mPauseButton[0];
		mResumeButton[1] = new ToolbarButton(context, R.drawable.icon_resume, R.string.resume_button, Command.DEMO_RESUME);
		mResumeButton[2] = mPauseButton[2];
		mResumeButton[3] = mPauseButton[3];

		// Settings may restore a speed at either limit, so the slow and fast buttons start
		// disabled where the speed cannot change any further.
		mResumeButton[2].mEnabled = mSpeed < MAX_SPEED;
		mResumeButton[3].mEnabled = mSpeed > 1;
		
		mGamePage.setToolbarButtons(mPauseButton);
	}
	
	void start() {
		// Acquired once for the whole replay; Terminate releases it, and so does StepAction when
		// the stream reaches STOP.
		if (mWakeLock == null) {
			mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);					
			mWakeLock.acquire();
		}		
		
		if (mStepAction != null)
			mStepAction.run();
	}

	private void cardMoveStep() {
		// Marks the cards that will move, from mMoveNumber onward, so they are drawn highlighted
		// while the arrow is shown.
		Card card = mFromPile.getCard (mMoveNumber);
		for (int i = 0; i < mMoveCount; i++) {
			card.mMark = true;
			card = card.next;
		}			
		
		mDraw = new ArrowDraw();
		mGamePage.invalidateGameView();
		mGamePage.post(new DelayedRun(new Runnable() { 						
			@Override
			public void run() {
				// When paused, this runnable is stored and runs again on resume, so the move is
				// neither lost nor done twice.
				if (mPause)
					mResumeRun = this;
				else {						        
					mDraw = null;
					addRedrawRect(mScreen);
					try {
						// mStepAction is passed as the finish callback, so the next step is read
						// only after the move animation is done.
						if (mMoveCount  == 1)
							MoveCard(mFromPile, mMoveNumber, mToPile, mToPile.size(), true, mStepAction);
						else
							MoveCards(mFromPile, mToPile, mMoveCount, mStepAction);
					}
					catch (Exception e) {
						// Clearing the token stops any DelayedRun and StepAction still queued.
						mStepAction = null;
						stopDemo ();
					}
				}
			}}));	
	}

	private void trashStep() {
		for (int i = 0; i < mTrashPiles.length; i++)
			mTrashPiles[i].lastElement().mMark = true;

		mGamePage.invalidateGameView();
		mGamePage.post(new DelayedRun(new Runnable() {
			@Override
			public void run() {
				if (mPause)
					mResumeRun = this;
				else {
					try {
						for (int i = 0; i < mTrashPiles.length; i++) {
							// Each pile gives up its top card to mTrash; Correct is then called on
							// that pile.
							mTrash.add(mTrashPiles[i].removeLast());						
							mTrashPiles[i].Correct();
						}

						// This step calls mStepAction directly, because no animation with a
						// callback takes place.
						mTrashPiles = null;                        
						mGamePage.invalidateGameView();
						if (mStepAction != null)
							mStepAction.run();
					}
					catch (Exception e) {
						mStepAction = null;
						stopDemo ();
					}
				}
			}}));		
	}

	private void packOpenStep() {
		mDraw = new PackMarkDraw();
		mGamePage.invalidateGameView();
		mGamePage.post(new DelayedRun(new Runnable() {
			@Override
			public void run() {
				if (mPause)
					mResumeRun = this;
				else {
					mDraw = null;
					addRedrawRect(mScreen);
					// The pack-opening action calls mStepAction when it is done, and that keeps
					// the replay going.
					new PackOpenCardsAction(mStepAction, null).run();
				}
			}}));		
	}
	
	private void redealStep(){
		mDraw = new MessageDraw(R.string.redeal_menu_item);
		mGamePage.invalidateGameView();
		mGamePage.post(new DelayedRun(new Runnable() {
			@Override
			public void run() {
				if (mPause)
					mResumeRun = this;
				else {
					mDraw = null;
					// The card count is an 8-bit field, and the cards use the same encoding as the
					// start pack. A count of 0 reads no cards, skips RedealStart and goes on to the
					// next step.
					int size = mDemo.getInt(8);					
					byte pack[] = mPack.getStartPack();
					for (int i = 0; i < size; i++) {				
						pack[i] = (byte) (mDemo.getInt(2) << 4);
						pack[i] |= mDemo.getInt(4);
					}
					
					if (size > 0)
						RedealStart(false, pack, mStepAction);
					else if (mStepAction != null)
						mStepAction.run();
					
					mGamePage.invalidateGameView();
				}
			}}));		
	}
	
	private void stopDemo () {		
		mDraw = new MessageDraw (R.string.demo_completed); 
		mGamePage.invalidateGameView();		
	}	
	
	/**
	 * Reads records until one of them names a step. Flag records carry a 2-bit code: 0 opens the
	 * top card of a pile and reads again, 1 opens the pack, 2 redeals, and 3 stops. Without the
	 * flag, the record is a trash step when mGameType is 1 and a move step otherwise. Any record
	 * whose target is invalid, or any exception, shows the completion message and returns STOP.
	 */
	StepType loadStepType() {
		StepType result = StepType.STOP;
		try {
			mRedrawRect = null;
			
			// Before reading, any face-down top card left open by the last step is turned face up.
			for (Pile pile : mPiles)
				if (pile.size() > 0 && !pile.lastElement().mOpen && pile.OpenLastCard(null))
					addRedrawRect (pile.mCardBounds);
				
			boolean f_repeat;
			do {
				f_repeat = false;
				
				if (mDemo.getFlag()) {
					switch (mDemo.getInt(2)) {
					case 0:
						Pile pile = loadDemoPile();
						if (pile == null || pile.size() == 0) {
							stopDemo();
							return StepType.STOP;
						}
						
						pile.lastElement().mOpen = true;
						addRedrawRect(pile.lastElement().getRect());
						f_repeat = true;
						break;

					case 1:
						if (!mPack.isAvailable()) {						
							stopDemo();
							return StepType.STOP;
						}

						result = StepType.PACK_OPEN;
						break;

					case 2:
						// A redeal is refused once mRedealCurrent is past mRedealCount, or when
						// redealing is disabled.
						if (!mEnableRedeal || mRedealCurrent > mRedealCount) {						
							stopDemo();
							return StepType.STOP;
						}
						
						result = StepType.REDEAL;
						break;
						
					case 3 : 
						stopDemo();
						return StepType.STOP;					
					}
				}
				else if (mGameType == 1) {

					// The stored value is one less than the number of piles, so a stored 0 means
					// one pile.
					mTrashPiles =  new Pile[mDemo.getInt(4, 8) + 1];
					for (int i = 0; i < mTrashPiles.length; i++) {
						mTrashPiles[i] = loadDemoPile();					

						if (mTrashPiles[i] == null) {
							stopDemo();
							return StepType.STOP;
						}					
					}

					if (!mTrashRule.TestTrashPiles(mTrashPiles, mTrashPiles.length)) {
						stopDemo();
						return StepType.STOP;
					}

					result = StepType.TRASH;
				}
				else {
					mFromPile = loadDemoPile();
					mToPile = loadDemoPile();

					if (mFromPile == null || mToPile == null) {
						stopDemo();
						return StepType.STOP;
					}

					// A set flag selects a 9-bit count and a clear flag a 4-bit one, both stored
					// less one, so the range is 1–512 or 1–16.
					if (mCardSeries) {
						if (mDemo.getFlag()) 
							mMoveCount = mDemo.getInt(9);
						else
							mMoveCount = mDemo.getInt(4);

						// A stored 4-bit count of 2 becomes 3 cards.
						mMoveCount++;
					}
					else
						mMoveCount = 1;

					if (mStoreNumber && mMoveCount == 1) {
						if (mDemo.getFlag()) 
							mMoveNumber = mDemo.getInt(9);
						else
							mMoveNumber = mDemo.getInt(4);				
					}
					else
						mMoveNumber = mFromPile.size() - mMoveCount;

					// Checks the index range and the game's own remove and add rules before
					// anything moves, so a bad record stops the demo instead of breaking the
					// layout.
					if (mMoveNumber < 0 || mMoveNumber + mMoveCount > mFromPile.size() ||
							!mFromPile.isEnableRemove(mMoveNumber, mMoveCount) ||
							!mToPile.isEnableAdd(mFromPile, mMoveCount, mFromPile.getCard(mMoveNumber))) {
						stopDemo();
						return StepType.STOP;
					}

					result = StepType.MOVE;
				}
			} while (f_repeat);

			// mRedrawRect is set only when a card was opened above, and only then are empty piles
			// corrected.
			if (mRedrawRect != null)
				CorrectEmpty();

			return result;
		}
		catch(Exception e) {	  
			e.printStackTrace();	
			stopDemo();			
			return StepType.STOP;			
		}
	}
	
	/**
	 * The group index is read only when more than one group exists, and the pile index only when
	 * the group's field width is above zero. An index out of range returns null, which callers
	 * treat as the end of the demo.
	 */
	private Pile loadDemoPile () {
		
		int group_num = (mGroup.length > 1) ? mDemo.getInt(mIndexSize) : 0;		
		if (group_num >= mGroup.length) return null;
		
		int pile_num = (mGroup[group_num].mNumberSize > 0) ? mDemo.getInt(mGroup[group_num].mNumberSize) : 0;
		if (pile_num >= mGroup[group_num].mPile.length) return null;
		
		return mGroup[group_num].mPile[pile_num];
	}
	
	private void CorrectEmpty() {				
		for (Pile pile : mPiles)
			if (pile.size() == 0 && pile.CorrectEmptyCard())
				addRedrawRect(pile.mCardBounds);	

		CorrectAndRedrawIfNeed ();
	}	
		
	/**
	 * The slow button (index 2) is disabled at MAX_SPEED and the fast button (index 3) at 1. Each
	 * is enabled again once it leaves that limit. The toolbar is redrawn only when a button
	 * changed, and the new speed is saved for the next demo.
	 */
	private void setSpeed(int speed) {						
		mSpeed = speed;
		
		boolean invalidate_toolbar = false;
		
		if (mSpeed >= MAX_SPEED) {
			if (mPauseButton[2] != null) {
				mPauseButton[2].mEnabled = false;
				invalidate_toolbar = true;
			}
		}
		else if (mSpeed == 1) {
			if (mPauseButton[3] != null) {
				mPauseButton[3].mEnabled = false;
				invalidate_toolbar = true;
			}
		}
		
		if (mSpeed < MAX_SPEED && mPauseButton[2] != null && !mPauseButton[2].mEnabled) {
			mPauseButton[2].mEnabled = true;
			invalidate_toolbar = true;
		}
		
		if (mSpeed > 1 && mPauseButton[3] != null && !mPauseButton[3].mEnabled) {
			mPauseButton[3].mEnabled = true;
			invalidate_toolbar = true;
		}
		
		if (invalidate_toolbar)
			mGamePage.updateToolbar();
		
		mGamePage.mActivity.mSettings.putInt(SPEED_KEY, speed);
	}

	/**
	 * Nulling the token makes any queued StepAction return, and makes DelayedRun stop posting
	 * itself again.
	 */
	public void Terminate() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		mStepAction = null;
	}
	
	@Override
	public boolean isAnimation() { return false; }

	@Override
	public boolean isDealAnimation() { return false; }	
	
	@Override
	public void doCommand (int command, Object par) {
		switch (command) {
		case Command.DEMO_SLOWLY:
			if (mSpeed < MAX_SPEED)
				setSpeed (mSpeed + 1);
			break;
		case Command.DEMO_FAST:
			if (mSpeed > 1)
				setSpeed (mSpeed - 1);
			break;
		case Command.DEMO_PAUSE:
			pause();
			break;
		case Command.DEMO_RESUME:
			// Restores the overlay that pause() saved, such as the arrow, in place of the pause
			// message.
			mDraw = mResumeDraw;
			mPause = false;
			if (mResumeRun != null) 
				mGamePage.post(mResumeRun);			
			mResumeRun = null;
			
			mGamePage.setToolbarButtons(mPauseButton);		    				    
			mGamePage.invalidateGameView();
			break;
		case Command.DEMO_BACK:			
			Terminate();
			mGamePage.mActivity.pageBack();
			break;		
		}
	}	

	@Override
	protected void Redeal_DealCardFinish() {}
	
	/**
	 * Steps already queued check mPause and park themselves in mResumeRun, so nothing goes on
	 * until DEMO_RESUME.
	 */
	public void pause() {
		mResumeDraw = mDraw;
		mDraw = new MessageDraw (R.string.pause_button);
		
		mPause = true;		    				    
		mGamePage.setToolbarButtons(mResumeButton);
		mGamePage.invalidateGameView();		
	}
	
	private class MessageDraw implements AdditionalDraw {
		private final Paint mTextPaint = new Paint();
		private final Paint mBoxPaint = new Paint();
		private final RectF rect = new RectF();
		private final Rect mTextRect = new Rect();
		private final String mMessage;
		
		MessageDraw (int message_id) {
			mMessage = mGamePage.mActivity.getString(message_id);
			mTextPaint.setTextSize(18 * Utils.getScale(mGamePage.mActivity));
			mTextPaint.setAntiAlias(true);
			mTextPaint.setColor(Theme.POPUP_TEXT_COLOR.getColor());
			mBoxPaint.setAntiAlias(true);
			mTextPaint.getTextBounds(mMessage, 0, mMessage.length(), mTextRect);
		}
		
		public void additionalDraw (Canvas canvas, Rect boundary) {
			MainActivity context = mGamePage.mActivity;
			int height = mTextRect.height();
			// The box is the text width plus two text heights, no wider than the screen, and three
			// text heights tall: text of 100 by 20 gives a box of 140 by 60.
			int width = Math.min(mScreen.width(), height * 2 + mTextRect.width());
			int left = (mScreen.width() - width) / 2;
			int top = (mScreen.height() - height * 3) / 2;
			float radius = context.getSize(Theme.POPUP_RADIUS);
			
			rect.set(left, top, left + width, top + height * 3);
			
	        mBoxPaint.setStyle(Paint.Style.FILL);
	        mBoxPaint.setColor(Theme.POPUP_COLOR.getColor());
	        canvas.drawRoundRect(rect, radius, radius, mBoxPaint);
	        
	        mBoxPaint.setColor(Theme.POPUP_BORDER_COLOR.getColor());
	        mBoxPaint.setStrokeWidth(context.getSize(Theme.POPUP_BORDER));
	        mBoxPaint.setStyle(Paint.Style.STROKE);
	        canvas.drawRoundRect(rect, radius, radius, mBoxPaint);
	        
	        // mTextRect.top is negative, so the baseline puts the text in the middle third of the
	        // box.
	        canvas.drawText(mMessage, left + (width - mTextRect.width()) / 2, top + height - mTextRect.top, mTextPaint);
		}
	}
	
	private class ArrowDraw implements AdditionalDraw {
		
		public void additionalDraw (Canvas canvas, Rect boundary) {			
			// The arrow starts at the centre of the first moving card, or it is left out when
			// there is no card at that index.
			Card card = mFromPile.getCard (mMoveNumber);
			
			if (card == null) return;
			
			CardData data = getCardData();
			int from_x, from_y;
			
			from_x = card.xPos + data.Width / 2;
			from_y = card.yPos + data.Height / 2;
									
			// For codes 1 to 4, the start point moves to the middle of the strip that is yOffset
			// or xOffset wide at the top, bottom, left or right edge of the card.
			switch (card.mNextOffset) {
			case 1:
				from_y = card.yPos + data.yOffset / 2;
				break;
			case 2:
				from_y = card.yPos + data.Height - data.yOffset / 2;
				break;			
			case 3:
				from_x = card.xPos + data.xOffset / 2;
				break;
			case 4:
				from_x = card.xPos + data.Width - data.xOffset / 2;
				break;
			}
			
			int x_to, y_to;
			// The arrow points to the centre of the target pile's top card, or to the pile's own
			// position when the pile is empty.
			if (mToPile.size() > 0) {
				x_to = mToPile.lastElement().xPos;
				y_to = mToPile.lastElement().yPos;
			}
			else {
				x_to = mToPile.xPos;
				y_to = mToPile.yPos;
			}
						
			x_to += data.Width / 2;
			y_to += data.Height / 2;
			
			mArrowDrawer.draw(canvas, from_x, from_y, x_to, y_to, true);
		}
	}	
	
	private class PackMarkDraw implements AdditionalDraw {
		private final Rect rect = new Rect();
		
		public void additionalDraw (Canvas canvas, Rect boundary) {
			
			// The arrows run from the centre of the pack to every pile in the groups marked
			// mPackPile.
			int from_x = (mPack.mBounds.left + mPack.mBounds.right) / 2;
			int from_y = (mPack.mBounds.top + mPack.mBounds.bottom) / 2;
			
			for (PileGroup group : mGroup) {
				if (!group.mPackPile) continue;
				
				for (Pile pile : group.mPile) {
					int x_to, y_to;
					if (pile.size() > 0 ) {
						pile.lastElement().getRect(rect);
						x_to = (rect.left + rect.right) / 2;
						y_to = (rect.top + rect.bottom) / 2;
					}
					else {
						x_to = pile.xEmptyCenter;
						y_to = pile.yEmptyCenter;
					}
						
					mArrowDrawer.draw(canvas, from_x, from_y, x_to, y_to, true);					
				}
			}
		}
	}
	
	/**
	 * Each run begins at most one step and then returns; that step's completion calls run again.
	 * Once loadStepType returns STOP, the loop ends and the wake lock is released.
	 */
	private class StepAction implements GameAction {
		@Override
		public void run() {		
			if (mPause)					
				mResumeRun = this;
			else {
				// A step that finishes after Terminate or a failure finds the token changed and
				// ends here.
				if (mStepAction != this) return;
				
				try {				
					for (StepType stepType = loadStepType(); stepType != StepType.STOP; stepType = loadStepType()) {	
						
						switch (stepType) {
						case MOVE :
							cardMoveStep();
							return;
							
						case TRASH :
							trashStep();
							return;
							
						case PACK_OPEN :
							packOpenStep();
							return;
							
						case REDEAL :
							redealStep();
							return;
						}
					}				
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Reached only when the stream yields STOP or an exception is thrown.
				if (mWakeLock != null) {
						mWakeLock.release();
				mWakeLock = null;
				}				
			}
		}
		
		@Override
		public void fastRun() {
			run();
		}
	}
	
	/**
	 * Posts itself again until count passes mSpeed, then posts the wrapped runnable. count
	 * survives a pause, so the wait goes on where it stopped.
	 */
	private final class DelayedRun implements Runnable {
		private final Runnable mRun;
		private int count = 0;
		
		public DelayedRun (Runnable run) {
			mRun = run;
		}
		
		@Override
		public void run() {
			if (mPause)
				mResumeRun = this;
			else if (count <= mSpeed) {
				count++;
				if (mStepAction != null)
					mGamePage.postDelayed(this, DELAY_STEP);							
			}
			else
				mGamePage.post(mRun);
		}
			
	};

}
