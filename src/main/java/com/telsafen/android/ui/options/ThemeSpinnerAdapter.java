package com.telsafen.android.ui.options;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.telsafen.android.theme.ThemeData;
import com.telsafen.android.ui.MainActivity;
import com.jaldalia.spidersolitaires.R;

import java.util.Vector;

/**
 * Lists theme names. Positions below themes.size() are the themes in vector order; with
 * new_theme_item one more entry, "new theme", follows them. The vector is read live, so after a
 * change its owner calls notifyDataSetChanged.
 */
public class ThemeSpinnerAdapter implements SpinnerAdapter {
	private final MainActivity mActivity;
	private final Vector<ThemeData> mThemes;
	private final boolean mNewThemeItem;
	private final Vector<DataSetObserver> mDataSetObservers = new Vector<DataSetObserver>();

	public ThemeSpinnerAdapter(MainActivity activity, Vector<ThemeData> themes, boolean new_theme_item) {
		mActivity = activity;
		mThemes = themes;
		mNewThemeItem = new_theme_item;
	}

	public void notifyDataSetChanged() {
		for (DataSetObserver observer : mDataSetObservers)
			observer.onChanged();
	}

	private String getName(int pos) {
		return pos < mThemes.size() ? mThemes.get(pos).getName() : mActivity.getString(R.string.theme_new);
	}

	@Override
	public int getCount() {
		return mNewThemeItem ? mThemes.size() + 1 : mThemes.size();
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	/**
	 * The "new theme" entry has no item.
	 */
	@Override
	public Object getItem(int pos) {
		return pos < mThemes.size() ? mThemes.get(pos) : null;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public boolean hasStableIds() {
		// A new theme file shifts the entries sorted after it.
		return false;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int pos) {
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		TextView view = (TextView)convertView;
		if (view == null)
			view = (TextView)LayoutInflater.from(mActivity).inflate(R.layout.spinner_text, null);
		view.setText(getName(pos));
		return view;
	}

	@Override
	public View getDropDownView(int pos, View convertView, ViewGroup parent) {
		TextView view = (TextView)convertView;
		if (view == null)
			view = (TextView)LayoutInflater.from(mActivity).inflate(R.layout.dropdown_text, null);
		view.setText(getName(pos));
		return view;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservers.remove(observer);
	}
}
