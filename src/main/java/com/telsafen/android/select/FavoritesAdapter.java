/*
 * Presents the favorites list to a list view, one row per entry. Each row shows the entry's name
 * in the theme's normal text color beside a fixed game icon. The adapter reads the Favorites
 * vector directly, so rows reflect whatever that vector holds at the moment the list asks.
 */
package com.telsafen.android.select;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.MainActivity;
import com.jaldalia.spidersolitaires.R;

import java.util.Vector;

public class FavoritesAdapter implements ListAdapter {

	private final MainActivity mActivity;
	private final Vector<DataSetObserver> mDataSetObserver = new Vector<DataSetObserver>();  
	private final Favorites mFavorites;
	
	public FavoritesAdapter(MainActivity activity, ListView listView, Favorites favorites) {
		mActivity = activity;    
		mFavorites = favorites;
	}	 

	@Override
	public int getCount() {
		return mFavorites.size();
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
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
	public Object getItem(int position) {
		return mFavorites.get(position); 
	}

	/**
	 * Returns the game's id, or -1 for a null entry.
	 */
	@Override
	public long getItemId(int position) {
		GameListElement info = (GameListElement)getItem(position);
		return (info != null) ? info.getId():-1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Null entries get view type 1 and real games type 0, matching the two view types reported.
	 */
	@Override
	public int getItemViewType(int position) {
		GameListElement info = (GameListElement)getItem(position);
		return (info != null) ? 0:1;
	}

	/**
	 * A recycled row is reused as is. The text and icon are set only if the layout holds those
	 * views, so a row missing one keeps whatever it showed before.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GameListElement info = mFavorites.get(position);  
		
		if (convertView == null) 		  
		  convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_game_item_view, null);

		TextView text = convertView.findViewById(R.id.SelectGameItem_Text);
		if (text != null) {
		  text.setText(info.getName());
		  text.setTextColor(Theme.NORMAL_TEXT_COLOR.getColor());
		}

		ImageView icon = convertView.findViewById(R.id.SelectGameItem_Icon);
		if (icon != null) {
			icon.setImageResource(R.drawable.icon_game);
		}

		return convertView;
	}

	/**
	 * Ids come from the entries, and an entry's position can change when the favorites list
	 * changes.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObserver.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObserver.remove(observer);
	}

}
