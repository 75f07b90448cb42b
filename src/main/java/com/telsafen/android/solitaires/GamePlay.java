/*
 * Turns a dealt solitaire layout into a playable game. It builds the play toolbar and the
 * available-moves toolbar, dispatches toolbar and menu commands, and turns touches into a
 * distance-ordered list of candidate piles that subclasses act on. Deals, restarts, redeals and
 * shuffles all reset the move memory, and deals finish through DealFinishAction, which restarts
 * the timer and then runs ResumeMoveAction. That action fills empty piles and autoplays to the
 * foundations until the game is won or stuck. Elapsed time, redeal count, piles and moves are
 * written to and read from a BitStack in one fixed order, and an interstitial ad can be shown
 * before a new deal.
 */
package com.telsafen.android.solitaires;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import com.telsafen.android.select.BuildinGameInfo;
import com.telsafen.android.ui.CustomizationPage;
import com.telsafen.android.ui.MainActivity;
import com.telsafen.android.ui.Question;
import com.telsafen.android.ui.ToolbarButton;
import com.telsafen.android.ui.popup.StatisticsPopup;
import com.telsafen.android.ui.popup.ToolbarMenuPopup;
import com.jaldalia.spidersolitaires.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.util.Vector;

public abstract class GamePlay extends Game {

	/**
	 * Records moves for undo, redo and bookmarks. It is created before Storage.load so that
	 * restored state can be loaded into it.
	 */
	final MoveMemory mMoves;
	protected int mCustomization;
	/**
	 * Set on each touch that is not consumed by opening the pack; subclasses can read it to tell
	 * taps from presses.
	 */
	protected long mPenDownTime;
	/**
	 * True while the toolbar shows the available-moves buttons; the next touch leaves the mode,
	 * and while it is set an animation does not swallow events.
	 */
	protected boolean mAvailableMovesMode = false;
	/**
	 * mStartTime is the wall-clock instant at which elapsed time was zero; mCurrentTime is the
	 * elapsed milliseconds captured at the last pause, and it is the value that is saved and
	 * restored.
	 */
	public long mStartTime, mCurrentTime;
	public final Statistics mStatistics = new Statistics();
	private InterstitialAd mAd;

	GamePlay(GamePage gamePage, BuildinGameInfo gameInfo) throws IOException {
		super(gamePage, gameInfo);
		mCustomization = gameInfo.getCustomization();
		mStartTime = System.currentTimeMillis();
		mMoves = new MoveMemory(this);
		try {
			// A successful load fills mCurrentTime, so the start is rebased to continue the saved
			// time; any exception or out-of-memory error during loading is swallowed and the fresh
			// state is kept.
			if (Storage.load(this))
				mStartTime = System.currentTimeMillis() - mCurrentTime;
		} catch (Exception | OutOfMemoryError ignored) {
		}

		mAd = gamePage.mActivity.mInterstitialAd;
		if (mAd != null)
			gamePage.post(new Runnable() {
				@Override
				public void run() {
					try {
						mAd.setAdListener(mAdListener);
						loadAd(false);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
	}

	/**
	 * Undo and redo are always added first, because updateToolbar toggles them by index 0 and 1.
	 */
	public static ToolbarButton[] getPlayToolbarButtons(Context context, int type) {
		Vector<ToolbarButton> buttons = new Vector<>();

		buttons.add(new ToolbarButton(context, R.drawable.icon_undo, R.string.undo_menu_item, Command.UNDO));
		buttons.add(new ToolbarButton(context, R.drawable.icon_redo, R.string.redo_menu_item, Command.REDO));
		buttons.add(new ToolbarButton(context, R.drawable.icon_game, R.string.game_menu_item, Command.GAME_MENU));

		// Small screens get a single "move" menu button instead of the separate move buttons
		Bitmap back_icon = Utils.loadBitmap(context.getResources(), R.drawable.icon_undo);
		int min_size = Utils.getMinDisplaySide(context);
		// Uses integer division of the shortest display side by the icon width: 1080 px with a 96
		// px icon gives 11, so one move menu is used; 1080 with a 48 px icon gives 22, so the
		// separate bookmark and available-moves buttons are shown. A missing icon also falls back
		// to the menu.
		if ((back_icon == null) || (min_size / back_icon.getWidth() < 15)) {
			buttons.add(new ToolbarButton(context, R.drawable.icon_collect, R.string.move_menu_item, Command.MOVE_MENU));
		} else {
			buttons.add(new ToolbarButton(context, R.drawable.icon_bookmark, R.string.set_bookmark_menu_item, Command.SET_BOOKMARK));
			buttons.add(new ToolbarButton(context, R.drawable.icon_bookmark_back, R.string.back_button, Command.BACK_BOOKMARK));
			buttons.add(new ToolbarButton(context, R.drawable.icon_available_moves, R.string.available_moves_menu_item, Command.AVAILABLE));
			if (type == 0)
				buttons.add(new ToolbarButton(context, R.drawable.icon_collect, R.string.collect_menu_item, Command.COLLECT));
		}

		buttons.add(new ToolbarButton(context, R.drawable.icon_more, R.string.more_menu_item, Command.MORE_MENU));

		ToolbarButton[] out = new ToolbarButton[buttons.size()];
		buttons.toArray(out);
		return out;
	}

	abstract boolean isPenDownPile(Pile pile);

	abstract boolean isPenDownPackOpen();

	abstract void PenDownAction(int x, int y, Vector<Pile> piles);

	public void initToolbar() {
		Context context = mGamePage.mActivity;
		mGameToolbarButton = getPlayToolbarButtons(context, mGameType);
		// The order of these four buttons is relied on by updateAvailableMoves, which enables
		// slots 1 to 3 by index.
		mAvailableButton[0] = new ToolbarButton(context, R.drawable.icon_game, R.string.back_button, Command.AVAILABLE_BACK);
		mAvailableButton[1] = new ToolbarButton(context, R.drawable.icon_collect, R.string.move_button, Command.AVAILABLE_MOVE);
		mAvailableButton[2] = new ToolbarButton(context, R.drawable.icon_prev, R.string.prev_button, Command.AVAILABLE_PREV);
		mAvailableButton[3] = new ToolbarButton(context, R.drawable.icon_next, R.string.next_button, Command.AVAILABLE_NEXT);
		mGamePage.setToolbarButtons(mGameToolbarButton);
		updateToolbar();
	}

	/**
	 * Pauses first so that mCurrentTime holds the current elapsed time before it is written; the
	 * flag passed is true only while the game is not yet won.
	 */
	void Store() {
		PauseTime();
		Storage.store(this, !isWinFinish());
	}

	/**
	 * While cards animate outside available-moves mode, an event only fast-forwards the animation
	 * and is reported as not handled, so the user's first tap finishes the animation instead of
	 * acting on half-moved cards.
	 */
	boolean isEnableEvent() {
		if (!mAvailableMovesMode && mGamePage.getCardMoveView().isAnimation()) {
			mGamePage.getCardMoveView().setFastRun();
			return false;
		}
		return true;
	}

	/**
	 * Starts paused; ResumeTime clears it and PauseTime sets it, and the tick chain below stops
	 * once it is set.
	 */
	private boolean fTimePause = true;
	/**
	 * Shows whole elapsed seconds and, when redeal is on, the redeals left, then schedules itself
	 * for the next full second: at 3250 ms it shows 3 and waits 750 ms, so ticks stay aligned to
	 * second boundaries.
	 */
	private Runnable gameTimeRunnable = new Runnable() {
		public void run() {
			if (!fTimePause) {
				String add_info = null;
				if (isEnableRedeal())
					add_info = "[ " + (getRedealCount() - mRedealCurrent) + " ]";
				int time = (int) ((System.currentTimeMillis() - mStartTime) / 1000L);
				mGamePage.setTimer(time, add_info);

				long delay = 1000L - (System.currentTimeMillis() - mStartTime) % 1000L;
				mGamePage.postDelayed(gameTimeRunnable, delay);
			}
		}
	};

	public void ResumeTime() {
		if (fTimePause && !isWinFinish()) {
			// Rebases the start so elapsed time continues from mCurrentTime. The flag check keeps
			// a second call from starting a second chain of ticks; a won game keeps its time.
			mStartTime = System.currentTimeMillis() - mCurrentTime;
			fTimePause = false;
			gameTimeRunnable.run();
		}
	}

	/**
	 * Acts only when running, so repeated pauses do not overwrite the captured elapsed time with a
	 * later value.
	 */
	void PauseTime() {
		if (!fTimePause) {
			fTimePause = true;
			mCurrentTime = System.currentTimeMillis() - mStartTime;
		}
	}

	/**
	 * The move is recorded only if MoveCard reports success. A new move starts a new undo step;
	 * otherwise the card joins the current step so that chained moves undo together.
	 */
	void MoveCardAndSave(Pile src, int card_number, Pile dst, boolean new_move,
	                     GameAction next) {
		if (MoveCard(src, card_number, dst, dst.size(), true, next)) {
			if (new_move) {
				ResetSelection();
				mMoves.IncreaseMoveNumber();
			}
			mMoves.addOneCardMove(src, card_number, dst);
		}
	}

	/**
	 * A single card goes through MoveCardAndSave; for a series the move is recorded first and then
	 * the animated MoveCards is started.
	 */
	void MoveCardsAndSave(Pile src, Pile dst, int src_count, boolean new_move,
	                      GameAction next) {
		if (src_count == 1)
			MoveCardAndSave(src, src.size() - 1, dst, new_move, next);
		else {
			if (new_move) {
				ResetSelection();
				mMoves.IncreaseMoveNumber();
			}
			mMoves.addSeriesCardMove(src, dst, src_count);
			MoveCards(src, dst, src_count, next);
		}
	}

	public void Start() {
		Start(false);
	}

	/**
	 * Unless no_ad is set or the user is premium, a loaded ad is shown and the deal is left to
	 * onAdClosed, which calls Start(true); if the ad is not loaded, a load is requested and the
	 * deal proceeds now.
	 */
	public void Start(boolean no_ad) {
		if (!no_ad && !getActivity().isPremium() && (mAd != null)) {
			// The game is started again when the shown ad is closed
			if (mAd.isLoaded()) {
				mAd.show();
				return;
			}
			loadAd(false);
		}

		// Leaving a started, unfinished game counts as a loss, except when the trash and every
		// pile are empty.
		if (isStarted() && !isWinFinish()) {
			boolean empty = mTrash.size() == 0;
			if (empty) {
				for (Pile pile : mPiles) {
					if (pile.size() > 0) {
						empty = false;
						break;
					}
				}
			}

			if (!empty)
				mStatistics.lose(this);
		}

		ResetSelection();
		mMoves.Reset();
		mCustomization = mGameInfo.getCustomization();

		mGamePage.mTitle.setTitle(getGameName());

		// The timer is paused and zeroed here and resumed by dealFinish once the deal ends.
		PauseTime();
		mCurrentTime = 0;
		mStartTime = System.currentTimeMillis();
		// A random deal; its number is kept so that Restart can replay the same layout.
		mGameNumber = DealStart(Pack.RANDOM_GAME_NUMBER, isDealAnimation(), new DealFinishAction(false));
	}

	/**
	 * Confirmation is asked only while a game is in progress and the "don't ask" setting is off.
	 */
	private void StartCommand() {
		if (isStarted() && !isWinFinish() &&
				!mGamePage.mActivity.mSettings.getBoolean("DONT_ASK_START", false))
			Question.show(mGamePage.mActivity, R.string.start_question, "DONT_ASK_START", new StartYesListener());
		else
			Start(false);
	}

	private class StartYesListener implements android.content.DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int whichButton) {
			Start(false);
		}
	}

	/**
	 * Replays the current game number from the starting pack with no ad and no loss recorded;
	 * since mCurrentTime is zeroed, ResumeTime rebases the clock to zero after the deal.
	 */
	public void Restart() {
		ResetSelection();
		mMoves.Reset();
		mCustomization = mGameInfo.getCustomization();

		mGamePage.mTitle.setTitle(getGameName());

		PauseTime();
		mCurrentTime = 0;
		DealStart(mPack.getStartPack(), mGameNumber, isDealAnimation(), new DealFinishAction(false));
	}

	private void RestartCommand() {
		if (mGamePage.mActivity.mSettings.getBoolean("DONT_ASK_RESTART", false))
			Restart();
		else
			Question.show(mGamePage.mActivity, R.string.restart_question, "DONT_ASK_RESTART",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Restart();
						}
					});
	}

	/**
	 * When not null, Redeal appends the move history to it and Redeal_DealCardFinish appends the
	 * new stock; dealFinish clears it for any deal that is not a redeal.
	 */
	private BitStack mDemo;

	/**
	 * The demo data is taken from the move memory before Reset, which discards it. The timer is
	 * paused, and DealFinishAction(true) keeps mDemo and resumes the time from mCurrentTime.
	 */
	private void Redeal() {
		ResetSelection();
		if (mDemo != null)
			mMoves.getDemo(mDemo, isUseCardSeries(), isStoreCardNumber());
		mMoves.Reset();
		PauseTime();

		RedealStart(isDealAnimation(), null, new DealFinishAction(true));
	}

	boolean isEnableRedeal() {
		// Redeal is on when the game allows it or when the TWO_REDEAL customization bit is set.
		return mEnableRedeal || (mCustomization & Customization.TWO_REDEAL.MASK) != 0;
	}

	int getRedealCount() {
		int count = mRedealCount;
		// TWO_REDEAL guarantees at least two redeals: a base count of 0 becomes 2, while 3 stays
		// 3.
		if (((mCustomization & Customization.TWO_REDEAL.MASK) != 0) && (count < 2))
			count = 2;
		return count;
	}

	/**
	 * Three outcomes: redeal (after confirmation unless suppressed), a message that none are left,
	 * or a message that redeal is disabled.
	 */
	private void RedealCommand() {
		if (isEnableRedeal()) {
			if (mRedealCurrent < getRedealCount()) {
				if (mGamePage.mActivity.mSettings.getBoolean("DONT_ASK_REDEAL", false))
					Redeal();
				else
					Question.show(mGamePage.mActivity, R.string.redeal_question, "DONT_ASK_REDEAL", new RedealYesListener());
			} else {
				Utils.Message(mGamePage.mActivity, R.string.no_more_redeal, -1);
			}
		} else {
			Utils.Message(mGamePage.mActivity, R.string.disable_redeal, -1);
		}
	}

	private class RedealYesListener implements android.content.DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int whichButton) {
			Redeal();
		}
	}

	/**
	 * Handles a touch in a fixed order: leave available-moves mode, let a running animation absorb
	 * the touch, open the pack if it was hit, then gather candidate piles and hand them to
	 * PenDownAction.
	 */
	@Override
	final boolean PenDown(int x, int y) {
		mGamePage.resetBackKeyTime();

		if (mAvailableMovesMode)
			AvailableMovesFinish();

		if (!isEnableEvent())
			return false;

		// A direct hit on the pack opens cards when this game opens the pack by touch; the resumed
		// move runs autoplay afterwards.
		if (mPack.isAvailable() && isPenDownPackOpen() && mPack.isBelong(x, y)) {
			ResetSelection();
			new PackOpenCardsAction(new ResumeMoveAction(true), mMoves).run();
			return true;
		}

		mPenDownTime = System.currentTimeMillis();

		// The first pile that contains the point goes first in the list; count mirrors the list
		// size, and distance[0] stays 0 for it.
		Vector<Pile> list = new Vector<>();
		int count = 0;
		for (Pile pile : mPiles) {
			if (pile.isBelong(x, y) && isPenDownPile(pile)) {
				list.add(pile);
				count++;
				break;
			}
		}

		// If no pile was hit, a touch merely near the pack also opens it.
		if ((list.size() == 0) && isPenDownPackOpen() && mPack.isAround(x, y)) {
			ResetSelection();
			new PackOpenCardsAction(new ResumeMoveAction(true), mMoves).run();
			return true;
		}

		// Collect the piles near the touch point, ordered by distance
		int[] distance = new int[mPiles.length];
		for (Pile pile : mPiles) {
			if (!isPenDownPile(pile))
				continue;

			// The distance is the larger of the horizontal and vertical gaps to the card bounds,
			// and 0 inside them: with bounds 100–200 by 50–150, a touch at (90,170) gives gaps 10
			// and 20, so 20.
			int dist;
			if (x < pile.mCardBounds.left)
				dist = pile.mCardBounds.left - x;
			else if (x >= pile.mCardBounds.right)
				dist = x - pile.mCardBounds.right;
			else
				dist = 0;

			if (y < pile.mCardBounds.top)
				dist = Math.max(dist, pile.mCardBounds.top - y);
			else if (y >= pile.mCardBounds.bottom)
				dist = Math.max(dist, y - pile.mCardBounds.bottom);

			// Insertion sort by distance: pos is the first slot holding a larger distance, so ties
			// keep pile order, and the distances after it are shifted up by one.
			if (dist < TOUCH_AREA) {
				int pos = count;
				for (int i = 0; i < count; i++) {
					if (distance[i] > dist) {
						pos = i;
						break;
					}
				}

				if (pos < count) {
					list.insertElementAt(pile, pos);
					for (int j = count; j > pos; j--)
						distance[j] = distance[j - 1];
				} else
					list.add(pile);
				distance[pos] = dist;
				count++;
			}
		}

		// A pack that is not opened by touch still lets a nearby touch through to the subclass,
		// even with an empty list.
		if ((list.size() > 0) || (!isPenDownPackOpen() && mPack.isAround(x, y))) {
			PenDownAction(x, y, list);
			return true;
		}

		return false;
	}

	void CollectAll() {
	}

	/**
	 * Run when a deal or redeal ends, in animated or fast form; it marks the game started,
	 * restarts the clock and then runs auto-moves with autoplay requested.
	 */
	private final class DealFinishAction implements GameAction {

		private final boolean mRedealAction;

		DealFinishAction(boolean redeal) {
			mRedealAction = redeal;
		}

		public void fastRun() {
			dealFinish(mRedealAction);
			new ResumeMoveAction(true).fastRun();
		}

		public void run() {
			dealFinish(mRedealAction);
			new ResumeMoveAction(true).run();
		}
	}

	private void dealFinish(boolean redeal) {
		setStartedFlag();
		// Forces the paused state so that ResumeTime passes its check and starts a single tick
		// chain; mCurrentTime is 0 after Start or Restart and is kept after a redeal.
		fTimePause = true;
		if (!redeal)
			mDemo = null;
		ResumeTime();
	}

	/**
	 * The instant form of ResumeMoveAction. Each pass opens top cards, moves at most one card into
	 * an empty auto-fill pile, stops if the game is won or stuck, and otherwise autoplays once to
	 * a foundation. It loops until a pass changes nothing, and returns true only when won or
	 * stuck.
	 */
	protected boolean fastResumeMove(boolean collect) {
		boolean new_move = true;
		for (; ; ) {
			boolean repeat = false;

			for (Pile pile : mPiles) {
				if (pile.OpenLastCard(mMoves))
					addRedrawRect(pile.mCardBounds);
			}

			// Game type 1 never auto-fills empty piles.
			if (mGameType != 1) {
				find:
				for (PileGroup group : mGroup) {
					if (group.mAddEmptyAuto) {
						for (Pile dst_pile : group.mPile)
							if (dst_pile.size() == 0) {
								for (PileGroup src_group : mGroup) {
									if (src_group.mEmptySource)
										for (Pile src_pile : src_group.mPile) {
											if ((src_pile != dst_pile) && (src_pile.size() > 0) &&
													src_pile.isEnableRemove(src_pile.size() - 1, 1) &&
													dst_pile.isEnableAdd(src_pile, 1, src_pile.lastElement())) {
												mMoves.addOneCardMove(src_pile, src_pile.size() - 1, dst_pile);
												dst_pile.add(src_pile.removeLast());
												mNeedCorrect = true;
												repeat = true;
												// Only one fill per pass; the outer loop rescans,
												// because the move may empty another pile or open a
												// card.
												break find;
											}
										}
								}
							}
					}
				}
			}

			if (repeat)
				continue;

			if (isWinOrDeadend())
				return true;

			repeat = false;
			if (collect) {
				for (PileGroup group : mGroup) {
					// Only the first autoplay in a call starts a new undo step, so one resume
					// undoes as a unit.
					if (group.mFoundation && group.Autoplay(mMoves, null, new_move)) {
						new_move = false;
						repeat = true;
						break;
					}
				}
			}

			if (!repeat)
				return false;
		}
	}

	/**
	 * The animated form: each run makes at most one animated move and passes itself as the
	 * completion action, so run is re-entered after each animation until nothing remains, then
	 * hands over to the next action or shows the card settings.
	 */
	protected class ResumeMoveAction implements GameAction {

		/**
		 * Cleared after the first autoplay so that later autoplay steps of the same chain join one
		 * undo step.
		 */
		private boolean mNewMove = true;
		private final boolean mCollect;
		private final GameAction mNextAction;

		ResumeMoveAction(GameAction next, boolean collect) {
			mNextAction = next;
			// Collecting is requested and also requires autoplay to be enabled.
			mCollect = collect & (getAutoplayType() > AUTOPLAY_DISABLED);
		}

		ResumeMoveAction(boolean collect) {
			mNextAction = null;
			mCollect = collect & (getAutoplayType() > AUTOPLAY_DISABLED);
		}

		public void fastRun() {
			// Shows the card settings when the game ended or there is no next action; otherwise
			// the next action is run in fast form.
			if (fastResumeMove(mCollect) || (mNextAction == null))
				mGamePage.showCardsSettings();
			else
				mNextAction.fastRun();
		}

		public void run() {
			for (Pile pile : mPiles) {
				if (pile.OpenLastCard(mMoves))
					addRedrawRect(pile.mCardBounds);
			}

			if (mGameType != 1) {
				for (PileGroup group : mGroup) {
					if (group.mAddEmptyAuto) {
						for (Pile dst_pile : group.mPile)
							if (dst_pile.size() == 0) {
								for (PileGroup src_group : mGroup) {
									if (src_group.mEmptySource)
										for (Pile src_pile : src_group.mPile) {
											if ((src_pile != dst_pile) && (src_pile.size() > 0) &&
													src_pile.isEnableRemove(src_pile.size() - 1, 1) &&
													dst_pile.isEnableAdd(src_pile, 1, src_pile.lastElement())) {
												mMoves.addOneCardMove(src_pile, src_pile.size() - 1, dst_pile);
												MoveCard(src_pile, src_pile.size() - 1, dst_pile, dst_pile.size(), true, this);
												return;
											}
										}
								}
							}
					}
				}
			}

			// Win or dead end already showed its dialog, so the chain stops here.
			if (isWinOrDeadend())
				return;

			if (mCollect) {
				for (PileGroup group : mGroup) {
					if (group.mFoundation && group.Autoplay(mMoves, this, mNewMove)) {
						mNewMove = false;
						return;
					}
				}
			}

			if (mNextAction != null)
				mNextAction.run();
			else
				mGamePage.showCardsSettings();

		}
	}

	/**
	 * After a redeal deal, appends to the demo data a true flag, the value 2 in 2 bits, the stock
	 * size in 8 bits, then each stock card as a 2-bit suit and a 4-bit value.
	 */
	@Override
	protected void Redeal_DealCardFinish() {
		if (mDemo != null) {
			mDemo.add(true);
			mDemo.add(2, 2);
			mDemo.add(mPack.mWorkPack.size(), 8);

			for (Card card : mPack.mWorkPack) {
				mDemo.add(card.mSuit, 2);
				mDemo.add(card.mValue, 4);
			}
		}
	}

	boolean isAvailablePileMove() {
		return true;
	}

	/**
	 * A win records statistics and shows the win popup; a position with no pile move and no stock
	 * move asks to redeal if any redeals remain, otherwise to start a new game. Both cases return
	 * true so that auto-move chains stop.
	 */
	final boolean isWinOrDeadend() {
		if (isWinFinish()) {
			CorrectAndRedrawIfNeed();
			WinMessage();
			return true;
		} else if (!isAvailablePileMove() && !mPack.isAvailableMove()) {
			CorrectAndRedrawIfNeed();
			if (isEnableRedeal() && (mRedealCurrent < getRedealCount()))
				Utils.Question(mGamePage.mActivity, R.string.no_moves_redeal_question, -1, new RedealYesListener());
			else
				Utils.Question(mGamePage.mActivity, R.string.no_moves_start_question, -1, new StartYesListener());
			return true;
		}
		return false;
	}

	/**
	 * Fields are written in exactly the order that LoadState reads them. The redeal counter is
	 * present only when redeal is enabled, so both sides need the same customization.
	 */
	public final void StoreState(BitStack data) {
		data.add((int) mCurrentTime, 10, 30);

		if (isEnableRedeal())
			data.add(mRedealCurrent, 4);

		mPack.StoreState(data);
		for (Pile pile : mPiles)
			pile.StoreState(data);

		if (mGameType == 1)
			mTrash.StoreState(data);

		mMoves.Store(data);

		data.add(false);
		data.add(0, 7);
		data.add(0, 1);
	}

	public final void LoadState(BitStack data) {
		mCurrentTime = data.getInt(10, 30);

		// Mirrors StoreState field by field; any change to one side must be made to the other.
		if (isEnableRedeal())
			mRedealCurrent = data.getInt(4);

		mPack.LoadState(data);
		for (Pile pile : mPiles)
			pile.LoadState(data, mPack);

		if (mGameType == 1)
			mTrash.LoadState(data, mPack);

		mMoves.Load(data);

		// Runs after every card is loaded, because the piles are fixed up against their restored
		// contents.
		for (Pile pile : mPiles) {
			pile.CorrectEmptyCard();
		}

		setStartedFlag();
	}

	void updateAvailableMoves() {
		// The Move button is disabled for game type 2; previous and next follow the subclass's
		// position in the list of available moves.
		mAvailableButton[1].mEnabled = mGameType != 2;
		mAvailableButton[2].mEnabled = hasPreviousAvailableMoves();
		mAvailableButton[3].mEnabled = hasNextAvailableMoves();
		mGamePage.invalidateGameView();
		mGamePage.updateToolbar();
	}

	void AvailableMovesFinish() {
		mAvailableMovesMode = false;
		mGamePage.setToolbarButtons(mGameToolbarButton);
		mGamePage.invalidateGameView();
		mGamePage.updateToolbar();
	}

	abstract boolean hasPreviousAvailableMoves();

	abstract boolean hasNextAvailableMoves();

	abstract void PreviousAvailableMoves();

	abstract void NextAvailableMoves();

	abstract void moveFirstAvailable();

	/**
	 * Swaps in the four navigation buttons; AvailableMovesFinish, the back command or the next
	 * touch restores the play toolbar.
	 */
	boolean AvailableMoves() {
		mAvailableMovesMode = true;
		mGamePage.setToolbarButtons(mAvailableButton);
		updateAvailableMoves();
		mGamePage.updateToolbar();
		return true;
	}

	public boolean isAvailableMovesMode() {
		return mAvailableMovesMode;
	}

	/**
	 * Chooses among four cases: stock and redeal left, only redeal left (offered), only stock
	 * left, or nothing left (offer a new game).
	 */
	void NoAvailableMovesMessage() {
		Context context = mGamePage.mActivity;
		if (isEnableRedeal() && (mRedealCurrent < getRedealCount())) {
			if (mPack.isAvailableMove())
				Utils.Message(context, R.string.only_stock_and_redeal_available, -1);
			else
				Utils.Question(context, R.string.only_redeal_available, -1, new RedealYesListener());
		} else if (mPack.isAvailableMove())
			Utils.Message(context, R.string.only_stock_available, -1);
		else
			Utils.Question(context, R.string.no_moves_start_question, -1, new StartYesListener());
	}

	private void ShowStatictics() {
		PauseTime();
		StatisticsPopup.showStatistics(this);
	}

	/**
	 * Pauses first so the recorded time is final; whole seconds are passed, for example 125400 ms
	 * gives 125.
	 */
	private void WinMessage() {
		PauseTime();
		mStatistics.win(this, (int) (mCurrentTime / 1000L));
		StatisticsPopup.showWinMessage(this);
	}

	/**
	 * A failed load is retried after a delay; closing a shown ad starts the postponed deal without
	 * another ad and requests the next one.
	 */
	private final AdListener mAdListener = new AdListener() {
		@Override
		public void onAdFailedToLoad(int errorCode) {
			loadAd(true);
		}

		@Override
		public void onAdClosed() {
			Start(true);
			loadAd(false);
		}
	};

	/**
	 * While an animation runs, a command only fast-forwards it and is dropped. After any handled
	 * command, pending layout corrections are redrawn.
	 */
	public void doCommand(int command, Object data) {
		if (isEnableEvent()) {
			switch (command) {
				case Command.COLLECT:
					CollectAll();
					break;
				case Command.BACK_BOOKMARK:
					mMoves.backToBookmark();
					break;
				case Command.SET_BOOKMARK:
					mMoves.setBookmark();
					break;
				case Command.START:
					StartCommand();
					break;
				case Command.RESTART:
					RestartCommand();
					break;
				case Command.UNDO:
					mMoves.Undo();
					break;
				case Command.REDO:
					mMoves.Redo();
					break;
				case Command.REDEAL:
					RedealCommand();
					break;
				case Command.DEMO:
					mGamePage.mActivity.startDemo(mGameInfo);
					break;
				case Command.AVAILABLE:
					AvailableMoves();
					break;
				case Command.STATISTICS:
					ShowStatictics();
					break;
				case Command.RULES:
					mGamePage.mActivity.showRules(getGameInfo());
					break;
				case Command.OPTIONS:
					mGamePage.mActivity.showOptionsPage();
					break;
				case Command.ABOUT:
					mGamePage.mActivity.showAboutPage();
					break;
				case Command.AVAILABLE_MOVE:
					moveFirstAvailable();
					break;
				case Command.AVAILABLE_PREV:
					PreviousAvailableMoves();
					break;
				case Command.AVAILABLE_NEXT:
					NextAvailableMoves();
					break;
				case Command.AVAILABLE_BACK:
					AvailableMovesFinish();
					break;
				case Command.GAME_MENU: {
					// The second argument matches the toolbar slot of the opening button, which is
					// index 2 for the game menu, index 3 for the move menu and the last button for
					// the more menu.
					ToolbarMenuPopup menu = new ToolbarMenuPopup(mGamePage.mActivity, 2, this);
					// The redeal item, when available, takes the place of the shuffle item.
					if (isEnableRedeal())
						menu.addItem(Command.REDEAL, R.string.redeal_menu_item, R.drawable.icon_redeal);
					else
						if (isEnableShuffle())
							menu.addItem(Command.SHUFFLE, R.string.customize_shuffle_title, R.drawable.icon_redeal);
					menu.addItem(Command.START, R.string.start_menu_item, R.drawable.icon_start);
					menu.addItem(Command.RESTART, R.string.restart_menu_item, R.drawable.icon_restart);
					menu.addItem(Command.STATISTICS, R.string.statistics, R.drawable.icon_statistics);
					if (getCustomizeMask() != 0)
						menu.addItem(Command.CUSTOMIZATION, R.string.customize_game_item, R.drawable.icon_customize);
					menu.setTitle(R.string.game_menu_item);
					menu.show();
					break;
				}
				case Command.MOVE_MENU: {
					ToolbarMenuPopup menu = new ToolbarMenuPopup(mGamePage.mActivity, 3, this);
					if (mGameType == 0)
						menu.addItem(Command.COLLECT, R.string.collect_menu_item, R.drawable.icon_collect);
					menu.addItem(Command.SET_BOOKMARK, R.string.set_bookmark_menu_item, R.drawable.icon_bookmark);
					menu.addItem(Command.BACK_BOOKMARK, R.string.back_bookmark_menu_item, R.drawable.icon_bookmark_back, mMoves.isBookmarkAvailable());
					menu.addItem(Command.AVAILABLE, R.string.available_moves_menu_item, R.drawable.icon_available_moves);
					menu.setTitle(R.string.move_menu_item);
					menu.show();
					break;
				}
				case Command.MORE_MENU: {
					ToolbarMenuPopup menu = new ToolbarMenuPopup(mGamePage.mActivity, mGamePage.getToolbar().getButtonCount() - 1, this);
					menu.addItem(Command.DEMO, R.string.demo_menu_item, R.drawable.icon_demo);
					menu.addItem(Command.RULES, R.string.rules, R.drawable.icon_rules);
					menu.addItem(Command.OPTIONS, R.string.options_menu_item, R.drawable.icon_settings);
					menu.addItem(Command.ABOUT, R.string.about, R.drawable.icon_about);
					if (!getActivity().isPremium() && getActivity().isBillingAvailable())
						menu.addItem(138, R.string.remove_ads, R.drawable.icon_remove_ads);
					menu.setTitle(R.string.more_menu_item);
					menu.show();
					break;
				}
				case Command.SHUFFLE:
					ShuffleCommand();
					break;
				case Command.CUSTOMIZATION:
					mGamePage.mActivity.showPage(new CustomizationPage(mGamePage.mActivity, this), true);
					break;
				case 138:
					getActivity().purchasePremium();
					break;
			}
			CorrectAndRedrawIfNeed();
		}
	}

	private ToolbarButton[] mGameToolbarButton;
	private final ToolbarButton[] mAvailableButton = new ToolbarButton[4];

	/**
	 * Undo and redo sit at indexes 0 and 1 of the play toolbar, so initToolbar must have run
	 * first. The page toolbar is refreshed only when one of them changed state.
	 */
	public void updateToolbar() {
		boolean changed = false;

		if (mMoves.isUndoAvailable()) {
			if (!mGameToolbarButton[0].mEnabled) {
				mGameToolbarButton[0].mEnabled = true;
				changed = true;
			}
		} else {
			if (mGameToolbarButton[0].mEnabled) {
				mGameToolbarButton[0].mEnabled = false;
				changed = true;
			}
		}

		if (mMoves.isRedoAvailable()) {
			if (!mGameToolbarButton[1].mEnabled) {
				mGameToolbarButton[1].mEnabled = true;
				changed = true;
			}
		} else {
			if (mGameToolbarButton[1].mEnabled) {
				mGameToolbarButton[1].mEnabled = false;
				changed = true;
			}
		}

		if (changed)
			mGamePage.updateToolbar();
	}

	private int mGameNumber;

	public int getGameNumber() {
		return mGameNumber;
	}

	public int getCustomization() {
		return mCustomization;
	}

	/**
	 * Shuffling is possible when the stock or any non-foundation pile holds cards.
	 */
	boolean isPossibleShuffle() {
		if (mPack.mWorkPack.size() > 0)
			return true;

		for (Pile pile : mPiles)
			if (!pile.mOwner.mFoundation && (pile.size() > 0))
				return true;

		return false;
	}

	boolean isEnableShuffle() {
		return !((mCustomization & Customization.SHUFFLE.MASK) == 0) && isPossibleShuffle();
	}

	/**
	 * Gathers the stock and all non-foundation pile cards, deals them in a new random order and
	 * refills each pile to its old size, keeping the old face-up pattern. Leftover cards return to
	 * the stock. Move memory is reset, so undo cannot reach back past a shuffle.
	 */
	void Shuffle() {
		CardList src_list = new CardList();

		CardList dealt = new CardList();
		if (mPack.mWorkPack.size() > 0) {
			src_list.add(mPack.mWorkPack);
			mPack.mWorkPack.clear();
		}

		for (Pile pile : mPiles) {
			// Foundations and empty piles are marked with size 0 so that the refill loop skips
			// them.
			if (pile.mOwner.mFoundation || (pile.size() <= 0)) {
				pile.mShuffleSize = 0;
				pile.mShuffleOpen = null;
				continue;
			}

			pile.mShuffleSize = pile.size();

			boolean closed = false;
			for (Card card : pile)
				if (!card.mOpen) {
					closed = true;
					break;
				}

			// Remember which cards were face down so that the layout is kept after dealing
			if (closed) {
				// The open flags are stored only when some card was face down; otherwise every
				// refilled card is turned face up.
				pile.mShuffleOpen = new boolean[pile.mShuffleSize];
				int i = 0;
				for (Card card : pile) {
					pile.mShuffleOpen[i] = card.mOpen;
					i++;
				}
			} else
				pile.mShuffleOpen = null;

			src_list.add(pile);
			pile.clear();
		}

		if (src_list.size() <= 0)
			return;

		mPack.Deal(Pack.RANDOM_GAME_NUMBER, src_list, dealt);
		for (Pile pile : mPiles) {
			if (pile.mShuffleSize > 0) {
				// Piles take their cards from the end of the dealt list in pile order.
				pile.add(dealt.removeLast(pile.mShuffleSize));

				// If the refilled size differs from the stored pattern, all cards are opened
				// instead.
				if ((pile.mShuffleOpen != null) && (pile.mShuffleOpen.length == pile.size())) {
					int i = 0;
					for (Card card : pile) {
						card.mOpen = pile.mShuffleOpen[i];
						i++;
					}
				} else {
					for (Card card : pile)
						card.mOpen = true;
				}
			}
			pile.mShuffleOpen = null;
		}

		if (dealt.size() > 0)
			mPack.mWorkPack.add(dealt);

		mMoves.Reset();
		mNeedCorrect = true;
		CorrectAndRedrawIfNeed();
	}

	private void ShuffleCommand() {
		Utils.Question(mGamePage.mActivity, R.string.shuffle_question, -1, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Shuffle();
			}
		});
	}

	public String getGameName() {
		// Appends the titles of the set customization bits in enum order, for example "Name (A,
		// B)". If no bit matches any enum entry, the prefix is unchanged, no parenthesis is added,
		// and the plain name results.
		if (mCustomization != 0) {
			StringBuilder out = new StringBuilder(mGameInfo.getName());
			String prefix = " (";
			MainActivity activity = mGamePage.mActivity;
			for (Customization c : Customization.values()) {
				if ((mCustomization & c.MASK) != 0) {
					out.append(prefix);
					out.append(activity.getString(c.TITLE_ID));
					prefix = ", ";
				}
			}
			if (!prefix.equals(" ("))
				out.append(')');
			return out.toString();
		}
		return mGameInfo.getName();
	}

	/**
	 * Also tells the statistics that this game has started, so abandoning it later can be counted.
	 */
	@Override
	public void setStartedFlag() {
		super.setStartedFlag();
		mStatistics.setGameStartedFlag();
	}

	/**
	 * Requests an ad only if one exists and none is loaded, either at once or 60000 ms (one
	 * minute) later after a failed load.
	 */
	private void loadAd(boolean isDelayed) {
		if ((mAd != null) && !mAd.isLoaded()) {
			Runnable adLoadRunnable = new Runnable() {
				@Override
				public void run() {
					AdRequest.Builder builder = new AdRequest.Builder();
					mAd.loadAd(builder.build());
				}
			};

			if (isDelayed)
				getActivity().mHandler.postDelayed(adLoadRunnable, 60000);
			else
				getActivity().mHandler.post(adLoadRunnable);
		}
	}
}
