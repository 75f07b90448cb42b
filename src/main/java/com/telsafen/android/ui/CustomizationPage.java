/*
 * Lets the player toggle the rule variations a game supports, and applies them when leaving with
 * the back key. The page is its own list adapter, with one row per Customization value whose mask
 * bit is in the game's customize mask. A row starts checked when its bit is set in the game info's
 * stored customization. A tap flips a row and redraws the list. onBackKey ORs the checked masks
 * together, saves the result through the activity when it differs, and if the running game differs
 * it asks about restarting and goes back.
 */
package com.telsafen.android.ui;

import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.select.GameListElement;
import com.telsafen.android.solitaires.Customization;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Theme;
import com.jaldalia.spidersolitaires.R;

import java.util.Vector;

public class CustomizationPage extends BaseActivityPage implements ListAdapter, AdapterView.OnItemClickListener{

	private final GamePlay mGame;
	private final Vector<CustomizationPageItem> mItems = new Vector<CustomizationPageItem>();
	private ListView mListView;
	/**
	 * The list is refreshed with invalidateViews, not through these observers.
	 */
	private final Vector<DataSetObserver> mObservers = new Vector<DataSetObserver>();

	/**
	 * One row: its mask bit, title, optional subtitle and current check state.
	 */
	private static class CustomizationPageItem {
		final int mMask;
		final String mTitle;
		final String mText;
		boolean mChecked;
		
		CustomizationPageItem(int mask, String title, String text, boolean checked) {
			mMask = mask;
			mTitle = title;
			mText = text;
			mChecked = checked;
		}
	}
	
	public CustomizationPage(MainActivity activity, GamePlay game) {
		super(activity, R.layout.customization_page, game.getGameInfo().getName());
		
		mGame = game;
		int mask = game.getCustomizeMask();
		int game_customization = game.getGameInfo().getCustomization();

		// Only variations the game allows are listed, in enum order; e.g. with mask 5, only values
		// whose MASK has bit 1 or 4 set appear.
		for (Customization customization : Customization.values()) {
			if ((customization.MASK & mask) != 0) {
				// A TEXT_ID of 0 means the row has no subtitle.
				mItems.add(new CustomizationPageItem(customization.MASK,
								                     activity.getString(customization.TITLE_ID),
													 (customization.TEXT_ID == 0) ? null : activity.getString(customization.TEXT_ID),
													 (customization.MASK & game_customization) != 0));
			}
		}
		
		mListView = getPageView().findViewById(R.id.CustomizationPage_List);
		mListView.setAdapter(this);
		mListView.setOnItemClickListener(this);
	}
	
	@Override
	public Object getItem(int position) {
        return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row's mask serves as its id, which hasStableIds reports as stable.
		return mItems.get(position).mMask;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        CustomizationPageItem item = mItems.get(position);
		// Recycled rows are reused, so the subtitle's visibility is set both ways below to clear
		// any state left by an earlier row.
		if (convertView == null)
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.options_flag_item, null);

		TextView text_view = convertView.findViewById(R.id.OptionsItem_Name);
		if (text_view != null) {
			text_view.setText(item.mTitle);
			text_view.setTextColor(Theme.NORMAL_TEXT_COLOR.getColor());
		}
		
		text_view = convertView.findViewById(R.id.OptionsItem_SecondName);
		if (text_view != null) {
			text_view.setTextColor(Theme.NORMAL_TEXT_COLOR.getColor());
			if (item.mText != null) {
				text_view.setText(item.mText);
				text_view.setVisibility(View.VISIBLE);
			} else
				text_view.setVisibility(View.GONE);
		}
		
		ImageView checkbox = convertView.findViewById(R.id.OptionsItem_Flag);
		if (checkbox != null)				
			checkbox.setImageResource(item.mChecked ? R.drawable.btn_check_on : R.drawable.btn_check_off);
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return mItems.size() == 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mObservers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mObservers.remove(observer);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CustomizationPageItem item = mItems.get(position);
		// Only the in-memory state changes; nothing is saved until back is pressed.
		item.mChecked = !item.mChecked;
		mListView.invalidateViews();
	}
	
	@Override
	public boolean onBackKey() {
		boolean result = false;
		
		// Rebuilds the bit set from the checked rows, e.g. rows with masks 1 and 4 checked give 5.
		int new_customization = 0;
		for (CustomizationPageItem item : mItems) {
			if (item.mChecked)
				new_customization |= item.mMask;
		}
		
		GameListElement info = mGame.getGameInfo();

		// Saved when it differs from either the running game or the stored value, so the stored
		// setting follows the page even when the game already matches.
		if (new_customization != mGame.getCustomization() || new_customization != info.getCustomization())
	    	mActivity.setCustomization(info.getId(), new_customization);
		
		// The restart runs only from the dialog listener. The page is left at once, and true tells
		// the caller back was handled. When nothing changed for the running game, false leaves
		// back handling to the caller.
		if (new_customization != mGame.getCustomization()) {
			Utils.Question(mActivity, R.string.customize_apply_question, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mGame.Restart();
				}				
			});
			
			mActivity.pageBack();
			result = true;
		}
		
		return result;
	}

	@Override
	public void applyTheme() {
		super.applyTheme();
		
		mListView.setCacheColorHint(Theme.NORMAL_COLOR.getColor());
		mListView.invalidateViews();

		// The row selector color is set only on Honeycomb and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mListView.setSelector(new ColorDrawable(Theme.HIGHLIGHT_COLOR.getColor()));
	}
}
