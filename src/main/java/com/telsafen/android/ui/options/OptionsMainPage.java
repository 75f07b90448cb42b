/*
 * Top-level options screen that lists a fixed set of settings sub-pages and opens the one tapped.
 * The page is the adapter for its own ListView, so row count, ids and row views all come from the
 * page vector built in the constructor. It also supplies the menu shared by every settings page
 * and reapplies theme colours to the list.
 */
package com.telsafen.android.ui.options;

import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.solitaires.Command;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.MainActivity;
import com.telsafen.android.ui.popup.MenuPopupItem;
import com.jaldalia.spidersolitaires.R;

import java.util.Vector;

public class OptionsMainPage extends BaseActivityPage implements ListAdapter, AdapterView.OnItemClickListener {

	private final Vector<BaseActivityPage> mPages = new Vector<BaseActivityPage>();
	private final Vector<DataSetObserver> mDataSetObservers = new Vector<DataSetObserver>();
    private ListView mList;
	
	public OptionsMainPage(MainActivity activity) {
		super(activity, R.layout.list_page, R.string.options_menu_item);

		mPages.add(new GameStylePage(activity));
		mPages.add(new BackgroundPage(activity));
		// The cards page is added only when allowed, so positions after it depend on that check;
		// onItemClick relies on list positions matching this vector's order.
		if (CardsPage.isEnableCardsPage(activity))
			mPages.add(new CardsPage(activity));
		mPages.add(new CardBackPage(activity));
		mPages.add(new SoundPage(activity));
		mPages.add(new ThemePage(activity));
		mPages.add(new ConfirmationListPage(activity));
		mPages.add(new BackupPage(activity));
		
        mList = getPageView().findViewById(R.id.ListPage_List);
        
        mList.setAdapter(this);
        mList.setOnItemClickListener(this);
	}

	@Override
	public void applyTheme() {
		super.applyTheme();
		// Invalidating sends every row through getView again, which reads the current theme text
		// colour.
		mList.setCacheColorHint(Theme.NORMAL_COLOR.getColor());
		mList.invalidateViews();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mList.setSelector(new ColorDrawable(Theme.HIGHLIGHT_COLOR.getColor()));
	}
	
	public static MenuPopupItem[] getOptionsPageMenu(MainActivity activity) {
		
		boolean premium = activity.isPremium();
		
		// Premium users get only the About entry; others also get a remove-ads entry, so the array
		// is sized 1 or 2 before it is filled.
		int count = premium ? 1 : 2;
		
		MenuPopupItem[] menu = new MenuPopupItem[count];
		menu[0] = new MenuPopupItem(R.string.about, R.drawable.icon_about, Command.ABOUT);
		if (!premium)
			menu[1] = new MenuPopupItem(R.string.remove_ads, R.drawable.icon_remove_ads, 138);
		return menu;
	}
		
	@Override
	public MenuPopupItem[] getMenu() {
		return getOptionsPageMenu(mActivity);
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        mActivity.showPage(mPages.get(index), true);            
    }

	@Override
	public int getCount() {
		return mPages.size();
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public Object getItem(int index) {
		return mPages.get(index);
	}

	/**
	 * Ids equal positions, which stays stable because the page vector is never changed after the
	 * constructor.
	 */
	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int index) {
		return 0;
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
	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservers.remove(observer);
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {

		// Rows are recycled; every field is set again below so a reused row shows the right title
		// and the current theme colours.
		if (convertView == null)
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.options_group_item, null);

		if (convertView != null) {
			TextView text_view = convertView.findViewById(R.id.OptionsItemText);		
			text_view.setText(mPages.get(index).getTitle());

			TextView arrow = convertView.findViewById(R.id.OptionsItemArrow);
			// Colour 0 is fully transparent, so the list's own background shows through.
			convertView.setBackgroundColor(0);
			text_view.setTextColor(Theme.NORMAL_TEXT_COLOR.getColor());
			arrow.setTextColor(Theme.NORMAL_TEXT_COLOR.getColor());

			arrow.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	@Override
	public boolean onBackKey() {
		// Back on this page refreshes the play page layout, picking up layout settings changed in
		// the sub-pages, then returns false.
		mActivity.updatePlayPageLayout();
		return false;
	}
}
