/*
 * Options page for card faces, with a style spinner fed by CardsStyleAdapter, a value font
 * spinner, a value size spinner tied to the normal or small tab, and an AJQK checkbox. Each
 * handler stores its choice in mActivity.mSettings or the activity, then redraws mCardsPreview
 * with the shared mCardSize and mValueFont; most also call updateCards. Tab clicks go through
 * setCardSize, which moves the size spinner to that tab's stored size and records the tab in
 * mCardSize. ValueFontSizeListener then reads mCardSize to choose its settings key.
 */
package com.telsafen.android.ui.options;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.telsafen.android.cards.BuildinCards;
import com.telsafen.android.cards.CardData;
import com.telsafen.android.cards.TextCardValueData;
import com.telsafen.android.solitaires.CardSize;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.CardsPreview;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.MainActivity;
import com.telsafen.android.ui.popup.MenuPopupItem;
import com.jaldalia.spidersolitaires.R;

import java.io.File;
import java.util.Vector;

public class CardsPage extends BaseActivityPage implements CheckBox.OnCheckedChangeListener {

	/**
	 * Text views recolored in applyTheme; any id missing from the layout is skipped.
	 */
	private static final int[] LABEL_IDS = new int[] {R.id.OptionsCards_StyleLabel,
													R.id.OptionsCards_ValueFontLabel,
													R.id.OptionsCards_NormalTabLabel,
													R.id.OptionsCards_SmallTabLabel,
													R.id.OptionsCards_ValueSizeLabel};
	/**
	 * Tab markers painted with the highlight color in applyTheme.
	 */
	private static final int[] MARKER_IDS = new int[] {R.id.OptionsCards_NormalTabMarker,
														R.id.OptionsCards_SmallTabMarker,
														R.id.OptionsCards_TabUnderline};
	
	private CardsStyleAdapter mStyleAdapter;
	
	private CardsPreview mCardsPreview;
	private Typeface mValueFont;
	
	/**
	 * The tab now shown; it starts at NORMAL and changes only in setCardSize.
	 */
	private CardSize mCardSize = CardSize.NORMAL;
	
	/**
	 * Built-in styles come first, followed by entries for mCustomStyles, which show empty text.
	 * Selecting a built-in position loads that style into the activity, and any selection redraws
	 * the preview.
	 */
	private class CardsStyleAdapter implements SpinnerAdapter,AdapterView.OnItemSelectedListener {
		
		Vector<File> mCustomStyles = new Vector<File>();
		
		private final int mBuildinCount = BuildinCards.values().length;
		/**
		 * Holds only the last registered observer; unregistering any other observer does nothing.
		 */
		private DataSetObserver mObserver = null;
		
		public CardsStyleAdapter(Context context) {
		}
		
		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}

		@Override
		public int getCount() {
			// For example, with 4 built-in styles and no custom files the spinner has 4 entries.
			return mBuildinCount + mCustomStyles.size();
		}

		@Override
		public Object getItem(int pos) {
			return (pos < mBuildinCount) ? BuildinCards.values()[pos] : mCustomStyles.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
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
				view = (TextView)LayoutInflater.from(getPageView().getContext()).inflate(R.layout.spinner_text, null);
			if (pos < mBuildinCount)
				view.setText(BuildinCards.values()[pos].mNameId);
			else
				view.setText("");
			return view;
		}

		@Override
		public View getDropDownView(int pos, View convertView, ViewGroup parent) {
	        TextView view = (TextView)convertView;
	        if (view == null)
	        	view = (TextView)LayoutInflater.from(getPageView().getContext()).inflate(R.layout.dropdown_text, null);
	        if (pos < mBuildinCount) 
	        	view.setText(BuildinCards.values()[pos].mNameId);
	        else
	        	view.setText("");
			return view;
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
		public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
			if (pos < mBuildinCount) {
				mActivity.setBuildinCardResources(pos);	
			}
			mCardsPreview.setCards(mActivity,mCardSize,mValueFont);
		}
		
	    @Override
	    public void onNothingSelected(AdapterView<?> parent) { }
	}
		
	public CardsPage(MainActivity activity) {
		super(activity,R.layout.options_cards,R.string.cards);
		
		View page_view = getPageView();
		
		// Both are read before the style adapter is attached, since its onItemSelected uses them.
		mCardsPreview = (CardsPreview)page_view.findViewById(R.id.OptionsCards_Preview);
		mValueFont = mActivity.mValueFonts.getCurrent();

		Spinner spinner = (Spinner)page_view.findViewById(R.id.OptionsCards_Style);
		mStyleAdapter = new CardsStyleAdapter(activity);
		spinner.setAdapter(mStyleAdapter);
		spinner.setOnItemSelectedListener(mStyleAdapter);
		// Marks the normal tab and selects its stored value size before the style is restored.
		setCardSize(mCardSize);
		
		// 65536 marks custom card resources, which have no spinner entry
		int style_id = mActivity.getCardResourcesId();
		if (style_id != CardData.CUSTOM_CARDS_ID)
			spinner.setSelection(style_id);
		
		spinner = (Spinner)page_view.findViewById(R.id.OptionsCards_ValueFont);
		spinner.setOnItemSelectedListener(new FontChangeListener());
		spinner.setAdapter(mActivity.mValueFonts);
		spinner.setSelection(mActivity.mValueFonts.getCurrentId());
		
		spinner = (Spinner)page_view.findViewById(R.id.OptionsCards_ValueSize);
		spinner.setOnItemSelectedListener(new ValueFontSizeListener());
		
		CheckBox check = (CheckBox)page_view.findViewById(R.id.OptionsCards_UseAJQK);
		// The listener is attached before setChecked, so restoring a stored true fires
		// onCheckedChanged, which writes the same value back and refreshes the cards.
		check.setOnCheckedChangeListener(this);
		
		// When the localized Joker, A, J, Q and K labels equal those Latin strings, ignoring case,
		// the checkbox is removed from the layout; otherwise it shows the stored USE_AJQK flag,
		// false by default.
		if (activity.getString(R.string.Joker).equalsIgnoreCase("JOKER") &&
			activity.getString(R.string.A).equalsIgnoreCase("A") &&
			activity.getString(R.string.J).equalsIgnoreCase("J") &&
			activity.getString(R.string.Q).equalsIgnoreCase("Q") &&
			activity.getString(R.string.K).equalsIgnoreCase("K"))
			check.setVisibility(View.GONE);
		else
			check.setChecked(mActivity.mSettings.getBoolean("USE_AJQK", false));
		
		page_view.findViewById(R.id.OptionsCards_NormalTab).setOnClickListener(new CardTabClickListener(CardSize.NORMAL));
		page_view.findViewById(R.id.OptionsCards_SmallTab).setOnClickListener(new CardTabClickListener(CardSize.SMALL));			
	} 
	
	@Override
	public void onCheckedChanged(CompoundButton checkbox, boolean checked) {
		// Only the AJQK checkbox is handled; other buttons fall through the switch.
		switch(checkbox.getId()) {
		case R.id.OptionsCards_UseAJQK:
			mActivity.mSettings.putBoolean("USE_AJQK", checked);
			mCardsPreview.setCards(mActivity,mCardSize,mValueFont);
			mActivity.updateCards();
			break;	
		}
	}
	
	public static boolean isEnableCardsPage(MainActivity activity) {
		// The page is offered only when the smaller display side is over 240; a side of exactly
		// 240 turns it off.
		return Utils.getMinDisplaySide(activity) > 240; 
	}
	
	private void setCardSize(CardSize card_size) {
		View page_view = getPageView();
		
		LinearLayout normal_marker = (LinearLayout)page_view.findViewById(R.id.OptionsCards_NormalTabMarker);
		LinearLayout small_marker = (LinearLayout)page_view.findViewById(R.id.OptionsCards_SmallTabMarker);
		
		switch(card_size) {
		case SMALL:
			normal_marker.setVisibility(View.INVISIBLE);
			small_marker.setVisibility(View.VISIBLE);			
			break;
		default:
			normal_marker.setVisibility(View.VISIBLE);
			small_marker.setVisibility(View.INVISIBLE);			
			break;
		}
	
		Spinner spinner = (Spinner)page_view.findViewById(R.id.OptionsCards_ValueSize);
		// Each tab keeps its own size under its own key; the default is the TextCardValueData size
		// for that card size.
		String font_key = card_size == CardSize.SMALL ? "SMALL_VALUE_FONT" : "NORMAL_VALUE_FONT";
		int font_size = mActivity.mSettings.getInt(font_key, TextCardValueData.getDefaultFontSize(mActivity, card_size)); 
		String font_size_str = Integer.toString(font_size);
		// The size is matched as text: a stored 14 selects the entry "14". If no entry matches,
		// the selection stays where it was.
		int count = spinner.getCount();
		for (int i = 0; i < count; i++) {
			String str = (String)spinner.getItemAtPosition(i); 
			if (str.equals(font_size_str)) {
				spinner.setSelection(i);
				break;
			}
		}
		
		mCardSize = card_size;
	}
	
	@Override
	public void applyTheme() {
		super.applyTheme();
		
		int color = Theme.NORMAL_TEXT_COLOR.getColor();
		View page_view = getPageView();
		// Labels and the checkbox take the normal text color and the markers the highlight color;
		// each lookup is null-checked.
		for (int id : LABEL_IDS) {
			TextView text = (TextView)page_view.findViewById(id);
			if (text != null)
				text.setTextColor(color);
		}
		
        CheckBox checkbox = (CheckBox)page_view.findViewById(R.id.OptionsCards_UseAJQK);
        if (checkbox != null)
        	checkbox.setTextColor(color);
        
		color = Theme.HIGHLIGHT_COLOR.getColor();		
		for (int id : MARKER_IDS) {
			View marker = page_view.findViewById(id);
			if (marker != null)
				marker.setBackgroundColor(color);
		}	
	}
	
	@Override
	public MenuPopupItem[] getMenu() {
		return OptionsMainPage.getOptionsPageMenu(mActivity);
	}

	private class FontChangeListener implements AdapterView.OnItemSelectedListener {
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
		
		@Override
		public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
			// mActivity.mValueFonts also backs this spinner, so the position maps straight to a
			// font; the resulting Typeface is kept for later preview redraws.
			mActivity.mValueFonts.setCurrentId(pos);
			mValueFont = mActivity.mValueFonts.getCurrent();
			mCardsPreview.setCards(mActivity,mCardSize,mValueFont);
			mActivity.updateCards();
		}		
	}
	
	private class CardTabClickListener implements View.OnClickListener {
		
		/**
		 * Shadows the page's mCardSize; it holds the size this tab stands for and passes it to
		 * setCardSize on click.
		 */
		private final CardSize mCardSize;
	
		CardTabClickListener(CardSize card_size) {
			mCardSize = card_size;			
		}
		
		@Override
		public void onClick(View v) {
			setCardSize(mCardSize);			
		}	
	}
	
	private class ValueFontSizeListener implements AdapterView.OnItemSelectedListener {		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}

		@Override
		public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
			try {
				// Entries are parsed as integers; a non-numeric entry prints its stack trace and
				// stores nothing.
				int font_size = Integer.parseInt((String)adapter.getSelectedItem());
				// The key follows the current tab, so the one spinner edits either the normal or
				// the small size.
				mActivity.mSettings.putInt(mCardSize == CardSize.SMALL ? "SMALL_VALUE_FONT" : "NORMAL_VALUE_FONT", font_size);

				if (mCardSize == mCardSize)
					mCardsPreview.setCards(mActivity,mCardSize,mValueFont);
				mActivity.updateCards();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
}
