/*
 * Lets the player pick a card back: one of eight built-in backs shown in a grid, or a custom back
 * made from an image, a fill type, an optional frame and a border color. The constructor reads the
 * stored back type, shows the matching panel, and wires spinners, a checkbox and buttons to
 * handlers that all edit the shared mCustomCardBack. Each custom edit goes through
 * updateCustomBackPreview(true), which saves the back, asks the activity to refresh its cards and
 * redraws the preview. Choosing an image opens GalleryPage with this page as its listener, and the
 * pick arrives in onImageSelected.
 */
package com.telsafen.android.ui.options;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.telsafen.android.cards.CardBack;
import com.telsafen.android.cards.CardData;
import com.telsafen.android.solitaires.CardSize;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.MainActivity;
import com.telsafen.android.ui.gallery.GalleryListener;
import com.telsafen.android.ui.gallery.GalleryPage;
import com.telsafen.android.ui.popup.ColorListener;
import com.telsafen.android.ui.popup.ColorPopup;
import com.telsafen.android.ui.popup.MenuPopupItem;
import com.jaldalia.spidersolitaires.R;

import java.util.ArrayList;

public class CardBackPage extends BaseActivityPage implements GalleryListener{

	// 0 - built-in card back, otherwise custom card back
	private int mCardBackType = 0;
	
	/**
	 * The one custom back every listener below edits, so the preview and the saved data follow
	 * each change.
	 */
	private CardBack mCustomCardBack;
	private GridView mCardBackGrid;
	
	public CardBackPage(MainActivity activity) {
		super(activity, R.layout.options_card_back, R.string.card_back);
		
		mCustomCardBack = new CardBack(activity);
		// A missing key gives 0, which opens the page on the built-in grid.
		mCardBackType = activity.mSettings.getInt("CARD_BACK_TYPE", 0);
			
		View page_view = getPageView();
		Spinner spinner = (Spinner)page_view.findViewById(R.id.CardBackType);
		// The listener is attached before the saved type is selected; BackTypeListener ignores a
		// position equal to mCardBackType, so restoring the saved type neither rewrites the
		// setting nor refreshes cards.
		spinner.setOnItemSelectedListener(new BackTypeListener());
		spinner.setSelection(mCardBackType);
		
    	mCardBackGrid = (GridView)page_view.findViewById(R.id.CardBackGrid);
		View custom_page = page_view.findViewById(R.id.CustomBackPage);
		
		if (mCardBackType == 0) {
			mCardBackGrid.setVisibility(View.VISIBLE);
			custom_page.setVisibility(View.INVISIBLE);
		} else {
			mCardBackGrid.setVisibility(View.INVISIBLE);
			custom_page.setVisibility(View.VISIBLE);
		}

		CardBackAdapter adapter = new CardBackAdapter();
		mCardBackGrid.setAdapter(adapter);
		mCardBackGrid.setOnItemClickListener(adapter);
		
		spinner = (Spinner)page_view.findViewById(R.id.CustomBackImageFill);
		spinner.setOnItemSelectedListener(new BackImageTypeListener());
		spinner.setSelection(mCustomCardBack.getType());
		
		CheckBox check = (CheckBox)page_view.findViewById(R.id.CustomBackFrame);
		check.setChecked(mCustomCardBack.isFrame());
		check.setOnCheckedChangeListener(new BackFrameListener());
		
		View button = page_view.findViewById(R.id.CustomBackFrameColor);
		// The frame color button is usable only while the frame is on; BackFrameListener keeps the
		// two in step.
		button.setEnabled(mCustomCardBack.isFrame());
		button.setOnClickListener(new ColorChangeListener(ColorChangeListener.FRAME_COLOR));
		
		page_view.findViewById(R.id.CustomBackImage).setOnClickListener(new BackImageSelectListener());
		page_view.findViewById(R.id.CustomBackBorder).setOnClickListener(new ColorChangeListener(ColorChangeListener.BORDER_COLOR));
		
		// Nothing has changed yet, so the preview is drawn without saving or refreshing cards.
		updateCustomBackPreview(false);
	}

	/**
	 * With save set, the back is stored and the cards refreshed before the preview is rebuilt at
	 * normal size with the default typeface; if that throws, the stack trace is printed and the
	 * old preview image stays.
	 */
	private void updateCustomBackPreview(boolean save) {
		if (save) {
			mCustomCardBack.save(mActivity);
			mActivity.updateCards();
		}
		
		try {
			CardData card_data = new CardData(mActivity, CardSize.NORMAL, Typeface.DEFAULT,false);
			ImageView view = getPageView().findViewById(R.id.CustomBackPreview); 
			view.setImageBitmap(mCustomCardBack.createBitmap(mActivity,card_data));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void applyTheme() {
		super.applyTheme();
		
		mCardBackGrid.setCacheColorHint(Theme.NORMAL_COLOR.getColor());
		// Redraws the cells so the highlighted back takes the current HIGHLIGHT_COLOR, which
		// getView reads on every call.
		mCardBackGrid.invalidateViews();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			mCardBackGrid.setSelector(new ColorDrawable(Theme.HIGHLIGHT_COLOR.getColor()));
		
        CheckBox checkbox = getPageView().findViewById(R.id.CustomBackFrame);
        checkbox.setTextColor(Theme.NORMAL_TEXT_COLOR.getColor());
   }
	
	@Override
	public MenuPopupItem[] getMenu() {
		return OptionsMainPage.getOptionsPageMenu(mActivity);
	}
	
	@Override
	public void onImageSelected(String image_file) {
		mCustomCardBack.setImageFile(image_file);
		updateCustomBackPreview(true);
	}
		
	/**
	 * mType decides whether getColor and setColor act on the border or the frame color; the
	 * listener itself is handed to ColorPopup as its ColorListener.
	 */
	private class ColorChangeListener implements View.OnClickListener,ColorListener {
		static final int BORDER_COLOR = 0;	
		static final int FRAME_COLOR  = 1;
		
		private final int mType;
		
		ColorChangeListener(int type) {
			mType = type;
		}
		
		@Override
		public void onClick(View v) {
			mActivity.mPopupLayer.show(new ColorPopup(mActivity, R.string.border_color, this));			
		}

		@Override
		public int getColor() {
			int color;
			switch(mType) {
			case BORDER_COLOR:
				color = mCustomCardBack.getBorderColor();
				break;
			case FRAME_COLOR:
				color = mCustomCardBack.getFrameColor();
				break;
			// Any other type reads as 0, and setColor changes nothing for it but still saves and
			// refreshes.
			default:
				color = 0;
			}
			
			return color;
		}

		@Override
		public void setColor(int color) {
			switch(mType) {
			case BORDER_COLOR:
				mCustomCardBack.setBorderColor(color);
				break;
			case FRAME_COLOR:
				// The frame color can only be set with setFrameBorder, so the current on/off state
				// is passed back unchanged.
				mCustomCardBack.setFrameBorder(mCustomCardBack.isFrame(), color);
				break;
			}			
			updateCustomBackPreview(true);
		} 
		
		@Override
		public void storeColor() {}	
	};
	
	private class BackImageSelectListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			mActivity.showPage(new GalleryPage(mActivity, CardBackPage.this),true);
		}
	}
	
	private class BackFrameListener implements CheckBox.OnCheckedChangeListener {	
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Keeps the frame color and only switches the frame on or off, then enables the color
			// button to match.
			mCustomCardBack.setFrameBorder(isChecked, mCustomCardBack.getFrameColor());
			
			getPageView().findViewById(R.id.CustomBackFrameColor).setEnabled(isChecked);
			updateCustomBackPreview(true);
		}
	}

	private class BackTypeListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}

		@Override
		public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
			
			// Spinners also report the selection made in the constructor; returning on an
			// unchanged position avoids a needless settings write and card refresh.
			if (mCardBackType == position)
				return;

			mCardBackType = position;
			mActivity.mSettings.putInt("CARD_BACK_TYPE", position);
			
			View page_view = getPageView();
			View card_back_grid = page_view.findViewById(R.id.CardBackGrid);
			View custom_page = page_view.findViewById(R.id.CustomBackPage);
		
			if (mCardBackType == 0) {
				card_back_grid.setVisibility(View.VISIBLE);
				custom_page.setVisibility(View.INVISIBLE);
			} else {
				card_back_grid.setVisibility(View.INVISIBLE);
				custom_page.setVisibility(View.VISIBLE);
			}
			
			// The game switches between the built-in and the custom back at once.
			mActivity.updateCards();
		}
	}

	private class BackImageTypeListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}

		@Override
		public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
			// The spinner position is stored as the fill type, and the constructor selects the
			// spinner from getType(), so the spinner's order and the type numbers must match.
			mCustomCardBack.setType(position);
			updateCustomBackPreview(true);
		}
	}
	
	/**
	 * Serves the eight built-in backs as sample bitmaps drawn once, with ids equal to positions; a
	 * click stores the position as the chosen back.
	 */
	private class CardBackAdapter implements ListAdapter, AdapterView.OnItemClickListener {
		private ArrayList<DataSetObserver> mDataSetObservers = new ArrayList<DataSetObserver>();
		private Bitmap[] mSamples = new Bitmap[8];
		private final CardData mCardData;
		
		public CardBackAdapter() {
			CardData data = null;
			try {
				// One normal-size CardData draws every sample. If it cannot be built, mCardData
				// stays null and clicks save nothing; if one sample fails, it and the later ones
				// stay null and show no image.
				data = new CardData(mActivity, CardSize.NORMAL, null, false);
				for (int i = 0; i < mSamples.length; i++)
					mSamples[i] = (new CardBack(i)).createBitmap(mActivity, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mCardData = data;			
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return mSamples.length == 0;
		}

		@Override
		public int getCount() {
			return mSamples.length;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int pos) {
			return true;
		}

		@Override
		public Object getItem(int pos) {
			return null;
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
	        View view = convertView;
            if (view == null)
                view = LayoutInflater.from(mActivity).inflate(R.layout.cardback_view,null);
                        			
            if (mSamples[pos] != null) { 
        		ImageView sample = view.findViewById(R.id.CardBackSample);
        		sample.setImageBitmap(mSamples[pos]);
            }

			// Highlights the back whose number is currently held in mCardData, when there is one.
			if (mCardData != null && pos == mCardData.mBackNumber) 
				view.setBackgroundColor(Theme.HIGHLIGHT_COLOR.getColor());
			else
				view.setBackgroundColor(Color.TRANSPARENT);
							
			return view;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mDataSetObservers.add(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			// indexOf returns -1 for an observer that was never added, so the check turns that
			// case into no action.
			int index = mDataSetObservers.indexOf(observer);
			if ((index >= 0) && (index < mDataSetObservers.size())) 
				mDataSetObservers.remove(index);			
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			if (mCardData != null) {
				// Saves the back and marks it in mCardData; invalidateViews then reruns getView,
				// so after a click on position 3 only cell 3 is highlighted.
				mActivity.mSettings.putInt("CardBack", pos);
				mCardData.mBackNumber = pos;
			}

			mCardBackGrid.invalidateViews();
		}
	}
}
