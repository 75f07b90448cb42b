/*
 * Generic settings page that shows entries bound to stored setting keys and acts as its own
 * ListView adapter. Subclasses register entries in their constructor through the add methods, in
 * display order; an entry is a flag when it has no choice names, a custom action when its choice
 * list is empty, and a popup otherwise. Tapping a flag toggles and saves it, a popup opens a
 * single-choice dialog whose pick is saved as an int, and a custom entry calls onCustomItemClick.
 * After each save the matching changed hook runs so subclasses can react.
 */
package com.telsafen.android.ui.options;

import android.app.AlertDialog;
import android.content.Context;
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

import com.telsafen.android.solitaires.Settings;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.MainActivity;
import com.telsafen.android.ui.popup.MenuPopupItem;
import com.jaldalia.spidersolitaires.R;

import java.util.Vector;

public class SettingsList extends BaseActivityPage implements ListAdapter, AdapterView.OnItemClickListener {
    private final Vector<SettingsListItem> mItems = new Vector<SettingsListItem>();
    /**
     * Only one observer is kept; registering another replaces it.
     */
    private DataSetObserver mObserver = null;
    protected final ListView mListView;

    public SettingsList(MainActivity activity, int resId) {
        super(activity, R.layout.list_page, resId);

        mListView = getPageView().findViewById(R.id.ListPage_List);

        mListView.setAdapter(this);
        mListView.setOnItemClickListener(this);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int index) {
		return true;
	}

	@Override
	public Object getItem(int index) {
		// Rows carry no item object; entries are reached by position in mItems.
		return null;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public int getViewTypeCount() {
		// Type 0 is a flag row and type 1 covers popup and custom rows; this must agree with the
		// layout chosen in getView so a recycled row always has the right layout.
		return 2;
	}

	@Override
	public int getItemViewType(int index) {
		SettingsListItem item = mItems.get(index);
		return item.mItemNames == null ? 0 : 1;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		SettingsListItem item = mItems.get(index);

		if (convertView == null)
			convertView = LayoutInflater.from(mActivity).inflate(
					item.mItemNames != null ? R.layout.options_item :
						R.layout.options_flag_item, null);

		TextView text_view = convertView.findViewById(R.id.OptionsItem_Name);
		if (text_view != null) {
			text_view.setText(item.mName);
			text_view.setTextColor(Theme.NORMAL_TEXT_COLOR.getColor());
		}

		text_view = convertView.findViewById(R.id.OptionsItem_SecondName);
		if (text_view != null) {
			text_view.setTextColor(Theme.NORMAL_TEXT_COLOR.getColor());
			// The second line is hidden when the item has no second text, and shown again when a
			// recycled row's item has one.
			if (item.mSecondText != null) {
				text_view.setText(item.mSecondText);
				text_view.setVisibility(View.VISIBLE);
			} else
				text_view.setVisibility(View.GONE);
		}

		// Only flag rows have a checkbox; its state is read from the settings on every bind, so
		// after invalidateViews the row shows the latest toggle.
		if (item.mItemNames == null) {
			ImageView checkbox = convertView.findViewById(R.id.OptionsItem_Flag);
			if (checkbox != null)
				checkbox.setImageResource(mActivity.mSettings.getBoolean(item.mKey, item.mDefaultBool) ? 
						R.drawable.btn_check_on : R.drawable.btn_check_off);
		} 

		return convertView;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mObserver = observer;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (mObserver == observer)
			mObserver = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SettingsListItem item = mItems.get(position);
		Settings settings = mActivity.mSettings;

		if (item.mItemNames == null) {
			boolean flag = settings.getBoolean(item.mKey, item.mDefaultBool);
			// The flipped value is saved before the hook runs, so subclass code reading the
			// setting sees the new state; invalidating redraws the checkbox.
			settings.putBoolean(item.mKey, !flag);
			changedBooleanKey(item.mKey, !flag);
			mListView.invalidateViews();
		} else if (item.mItemNames.length == 0)
			onCustomItemClick(item.mKey);
		else {
			// The stored value is turned into its position in the value list to preselect the
			// dialog choice; with values {10, 20, 30} and 20 saved, the dialog opens with index 1
			// checked.
			int value = settings.getInt(item.mKey, item.mDefaultValue);
			for (int i = 0; i < item.mItemValues.length; i++)
				if (value == item.mItemValues[i]) {
					value = i;
					break;
				}            	

			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(item.mName);
			builder.setSingleChoiceItems(item.mItemNames, value, new ChoiceItemListener(item));
			builder.setCancelable(true);
			AlertDialog dialog = builder.show();
			// Back or a tap outside closes the dialog without saving; only a pick goes through
			// ChoiceItemListener.
			dialog.setCanceledOnTouchOutside(true);
		}
	}

	protected void onCustomItemClick(String key) {}

	/**
	 * A secondText_id of 0 means the entry has no second line.
	 */
	protected void addFlagItem(String key, int name_id, int secondText_id, boolean defaultValue) {
		mItems.add(new SettingsListItem(mActivity, key, name_id, secondText_id, defaultValue));        
	}

	protected void addFlagItem(String key, int name_id, boolean defaultValue) {
		mItems.add(new SettingsListItem(mActivity, key, name_id, 0, defaultValue));
	}

	protected void addFlagItem(String key, String name, boolean defaultValue) {
		mItems.add(new SettingsListItem(mActivity, key, name, null, defaultValue));		
	}

	protected void addPopupItem(String key, int name_id, int secondText_id,
			int[] item_names_id, int[] item_values, int defaultValue) {
		mItems.add(new SettingsListItem(mActivity, key, name_id, secondText_id,
				item_names_id, item_values, defaultValue));
	}

	protected void addPopupItem(String key, int name_id, int secondText_id,
			int[] item_names_id, int defaultValue) {
		mItems.add(new SettingsListItem(mActivity, key, name_id, secondText_id,
				item_names_id, defaultValue));
	}

	/**
	 * An empty choice list marks the entry as custom, so a tap goes to onCustomItemClick instead
	 * of opening a dialog.
	 */
	protected void addCustomItem(String key, int name_id, int secondText_id) {
		mItems.add(new SettingsListItem(mActivity, key, name_id, secondText_id, 
				new int[0], 0));
	}

	protected void addCustomItem(String key, int name_id) {
		mItems.add(new SettingsListItem(mActivity, key, name_id, 0,
				new int[0], 0));
	}

	/**
	 * Only the first entry with this key is updated; the row shows it the next time it is drawn.
	 */
	public void setSecondText(String key, String text) {
		for (SettingsListItem item : mItems) 
			if (item.mKey.equals(key)) {
				item.mSecondText = text;
				break;
			}
	}

	/**
	 * Called after a popup choice is saved, with the stored value; does nothing unless overridden.
	 */
	public void changedIntKey(String key, int value) {}

	/**
	 * Called after a flag is toggled and saved, with its new state.
	 */
	public void changedBooleanKey(String key, boolean value) {}

	@Override
	public void applyTheme() {
		super.applyTheme();
		mListView.setCacheColorHint(Theme.NORMAL_COLOR.getColor());
		mListView.invalidateViews();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mListView.setSelector(new ColorDrawable(Theme.HIGHLIGHT_COLOR.getColor()));
	}

	@Override
	public MenuPopupItem[] getMenu() {
		return OptionsMainPage.getOptionsPageMenu(mActivity);
	}

	private static final class SettingsListItem {
		final String mKey;
		final String mName;
		String mSecondText;
		final boolean mDefaultBool;
		final int mDefaultValue;
		final String[] mItemNames;
		final int[] mItemValues;

		private SettingsListItem(Context context, String key, String name, 
				String secondText, boolean defaultBool,
				int[] itemNamesId, int[] itemValues, int defaultValue) {
			mKey = key;
			mName = name;
			mSecondText = secondText;
			mDefaultBool = defaultBool;

			// With choice names given, each choice's value defaults to its index, then leading
			// entries are replaced from itemValues as far as both arrays reach; three names with
			// values {0, 5} give {0, 5, 2}.
			if (itemNamesId != null) {
				int count = itemNamesId.length; 

				mItemNames = new String[count];
				mItemValues = new int[count];

				int i;
				for (i = 0; i < count; i++) {
					mItemNames[i] = context.getString(itemNamesId[i]);
					mItemValues[i] = i;
				}

				if (itemValues != null) 
					for (i = 0; i < count && i < itemValues.length; i++)
						mItemValues[i] = itemValues[i];				
			} else {
				// Null names and values make this a flag entry.
				mItemNames = null;
				mItemValues = null;
			}
			mDefaultValue = defaultValue;	
		}

		private SettingsListItem(Context context, String key, int name_id, int secondText_id, 
				boolean defaultBool, int[] itemNames, int[] itemValues, int defaultValue) {

			this(context, key, context.getString(name_id), 
					secondText_id != 0 ? context.getString(secondText_id) : null, 
							defaultBool, itemNames, itemValues, defaultValue);
		}

		SettingsListItem(Context context, String key, int name_id, int secondText_id, 
				boolean defaultBool) {

			this(context, key, name_id, secondText_id, defaultBool, null, null, 0);
		}

		SettingsListItem(Context context, String key, String name, 
				String secondText, boolean defaultBool) {
			this(context, key, name, secondText, defaultBool, null, null, 0);
		}

		SettingsListItem(Context context, String key, int name_id, int secondText_id, 
				int[] itemNames, int[] itemValues, int defaultValue) {

			this(context, key, name_id, secondText_id, false, itemNames, itemValues, defaultValue);
		}

		SettingsListItem(Context context, String key, int name_id, int secondText_id, 
				int[] itemNames, int defaultValue) {

			this(context, key, name_id, secondText_id, false, itemNames, null, defaultValue);
		}
	}

	private class ChoiceItemListener implements DialogInterface.OnClickListener {

		private final SettingsListItem mItem;

		public ChoiceItemListener(SettingsListItem item) {
			mItem = item;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the picked row's position; the mapped value, not the position, is saved,
			// then the hook runs and the dialog closes.
			if (which >= 0 && which < mItem.mItemValues.length) {
				mActivity.mSettings.putInt(mItem.mKey, mItem.mItemValues[which]);
				changedIntKey(mItem.mKey, mItem.mItemValues[which]);
				dialog.dismiss();
			}
		}	
	}
}
