/*
 * Builds a two-level expandable list of every Theme value, grouped by mKey, and lets the user open
 * an editor popup for any entry. The constructor places each Theme into the first group whose
 * leading entry has the same key. Groups keep the order in which each key first appears. Each
 * entry is wrapped in a ThemeElement, which for types 0 and 3 owns a preview bitmap the size of
 * the sample image. getChildView repaints that bitmap every time a row is bound, and
 * updateBitmap(Theme) repaints one entry on request. A child click picks the popup from the
 * entry's type.
 */
package com.telsafen.android.ui.options;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.popup.ColorPopup;
import com.telsafen.android.ui.popup.SizePopup;
import com.telsafen.android.ui.popup.TextSizePopup;
import com.jaldalia.spidersolitaires.R;

import java.util.Vector;

public class ThemeTreeAdapter implements ExpandableListAdapter, ExpandableListView.OnChildClickListener {

	/**
	 * Pairs a Theme with its preview bitmap; types other than 0 and 3 keep a null bitmap, which
	 * getChildView uses to hide the row's image.
	 */
	private class ThemeElement {
		final Theme mTheme;
		final Bitmap mBitmap;
	
		ThemeElement(Theme element, int width, int height) {
			mTheme = element;
			switch (mTheme.mAttr.TYPE) {
			case 0:
			case 3:
				mBitmap = Utils.createBitmap(width, height);
				break;
					
			default:
				mBitmap = null;
			break;
			}	
		}
		
		/**
		 * Repaints into the bitmap created by the constructor, using the sample image's size,
		 * which is the size that bitmap was created with; the outer paint and rect are shared
		 * scratch objects.
		 */
		void updateBitmap() {
			if (mBitmap != null) {
				Canvas canvas = new Canvas(mBitmap);
		    	int width = mImageSample.getWidth();
		    	int height = mImageSample.getHeight();
			
		    	paint.reset();
		    	switch (mTheme.mAttr.TYPE) {
		    	case 0: 
		    		int color = mTheme.getColor();
		    		// Translucent colors are drawn over the sample image
		    		if 	((color & 0xFF000000) != 0xFF000000) {
			    		canvas.drawBitmap(mImageSample, 0, 0, paint);
			    	}    		
	        		paint.setColor(color);
	            	paint.setStyle(Paint.Style.FILL);
	        		
	        		rect.set(0, 0, width, height);
	        		canvas.drawRect(rect, paint);
		    		break;
		    	
		    	case 3:
		    		canvas.drawColor(0);
		    		
		    		mTheme.getPath();
		    		break;
		    	}
		    	
		    	// Both types finish with a 1-pixel grey outline; the rect is inset by one so the
		    	// stroke lands on the last pixel row and column, e.g. 0..39 for a 40-pixel bitmap.
		    	paint.setColor(0xFF808080);
		    	paint.setStyle(Paint.Style.STROKE);
		    	paint.setStrokeWidth(1.0f);
		    	
		    	rect.set(0, 0, width - 1, height - 1);
	    		canvas.drawRect(rect, paint);		    	
			}
		
		}
			    
	}
	
	/**
	 * Scratch objects reused by every ThemeElement's updateBitmap instead of being allocated per
	 * draw.
	 */
	private final Paint paint = new Paint();
    private final Rect rect = new Rect();

	private final ThemePage mPage;
	private final Bitmap mImageSample;
	private final ThemeElement[][] mElements;
	
	private DataSetObserver mObserver = null; 
	
	public ThemeTreeAdapter(ThemePage page) {
		mPage = page;
		
		mImageSample = Utils.loadBitmap(mPage.mActivity.getResources(), R.drawable.image_sample);
		
		Vector<Vector<Theme>> elements = new Vector<Vector<Theme>>();
		Vector<Theme> group;
		
		// Keys are compared by identity; e.g. values A(k1), B(k2), C(k1) give groups [A, C] and
		// [B], in that order.
		for (Theme theme : Theme.values()) {
			group = null;
			for (Vector<Theme> vector : elements) {
				if (vector.get(0).mKey == theme.mKey) {
					group = vector;
					break;
				}
			}
			if (group == null) {
				group = new Vector<Theme>();
				elements.add(group);
			}
			group.add(theme);
		}

		int groupCount = elements.size();
		int width = mImageSample.getWidth();
    	int height = mImageSample.getHeight();

		mElements = new ThemeElement[groupCount][];
		for (int g = 0; g < groupCount; g++) {
			group = elements.get(g);
			int groupSize = group.size();
			mElements[g] = new ThemeElement[groupSize];
			for (int i = 0; i < groupSize; i++) {
				mElements[g][i] = new ThemeElement(group.get(i), width, height);
			}
		}
	}
	
	@Override public boolean isEmpty() { return false; }

	@Override public boolean areAllItemsEnabled() { return true; }

	@Override public boolean hasStableIds() { return true; }

	@Override public int getGroupCount() { return mElements.length; }

	@Override
	public Object getGroup(int groupPosition) { return mElements[groupPosition]; }

	@Override public long getGroupId(int groupPosition) { return groupPosition; }
	
	/**
	 * Group ids go in the upper bits with all 16 low bits set, e.g. group 2 gives 0x2FFFF; child
	 * ids use the same shift with the child position in the low bits, so the two stay distinct
	 * while child positions are below 0xFFFF.
	 */
	@Override 
	public long getCombinedGroupId(long groupId) { return groupId << 16 | 0xFFFF; }

	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup viewGroup) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mPage.mActivity).inflate(R.layout.tree_group, null);
		} 
		
		TextView text = (TextView) convertView;
		if (text != null) {
			// Every entry in a group shares the key, so the first entry supplies the group title.
			text.setText(mElements[groupPosition][0].mTheme.mKey.TITLE_ID);
			text.setTextColor(Theme.NORMAL_TEXT_COLOR.getColor());
		}
		return convertView;
	}
	
	@Override public void onGroupCollapsed(int groupPosition) {}
	
	@Override public void onGroupExpanded(int groupPosition) {}

	@Override public int getChildrenCount(int groupPosition) { return mElements[groupPosition].length; }

	@Override
	public Object getChild(int groupPosition, int childPosition) { 
		return mElements[groupPosition][childPosition]; 
	}

	@Override public long getChildId(int groupPosition, int childPosition) { return childPosition; }

	@Override 
	public long getCombinedChildId(long groupId, long childId) {
		return groupId << 16 | childId;
	}
	
	@Override public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup viewGroup) {
		
		ThemeElement theme = mElements[groupPosition][childPosition];
		if (theme == null)
			return null;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(mPage.mActivity).inflate(R.layout.options_theme_item, null);
			if (convertView == null)
				return null;
		} 

		TextView name = convertView.findViewById(R.id.OptionsThemeItem_Name);
		if (name != null) {
			name.setText(theme.mTheme.mAttr.TITLE_ID);
			name.setTextColor(Theme.NORMAL_TEXT_COLOR.getColor());			
		}

		TextView text = convertView.findViewById(R.id.OptionsThemeItem_TextValue);

		// Sizes (types 1 and 2) are shown as text; for other types the text is INVISIBLE rather
		// than GONE, so it still takes up its space in the row.
		switch (theme.mTheme.mAttr.TYPE) {
		case 1: 
		case 2:
			text.setVisibility(View.VISIBLE);
			text.setText(Float.toString(theme.mTheme.getSize()));
			text.setTextColor(Theme.NORMAL_TEXT_COLOR.getColor());
			break;
			
		default:
			text.setVisibility(View.INVISIBLE);
			break;
		}
		
		ImageView image = convertView.findViewById(R.id.OptionsThemeItem_Image);
		// The preview is redrawn on each bind so it shows the theme's current value.
		if (theme.mBitmap != null) {
			theme.updateBitmap();
			image.setImageBitmap(theme.mBitmap);
			image.setVisibility(View.VISIBLE);
		} else {
			image.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	/**
	 * Only one observer is held, and a second registration replaces the first; nothing in this
	 * class notifies it.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver dataSetObserver) {
		mObserver = dataSetObserver;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
		if (mObserver == dataSetObserver) {
			mObserver = null;
		}		
	}

	@Override
	public boolean onChildClick(ExpandableListView expandableListView, View view,
			int groupPosition, int childPosition, long id) {
		
		ThemeElement theme = mElements[groupPosition][childPosition];
		// Type 3 and any other type open no popup; returning false means the click is not reported
		// as handled.
		switch (theme.mTheme.mAttr.TYPE) {
		case 0:
			mPage.mActivity.mPopupLayer.show(new ColorPopup(mPage.mActivity, theme.mTheme));
			break;
			
		case 1:
			mPage.mActivity.mPopupLayer.show(new SizePopup(mPage.mActivity, theme.mTheme));
			break;

		case 2:
			mPage.mActivity.mPopupLayer.show(new TextSizePopup(mPage.mActivity, theme.mTheme));
			break;

		}
		
		return false;
	}

	/**
	 * Repaints only the first element whose Theme is the same object, and does nothing if none
	 * matches; it does not invalidate any view itself.
	 */
	public void updateBitmap(Theme element) {
		for (ThemeElement[] group : mElements) {
			for (ThemeElement theme : group) {
				if (theme.mTheme == element) {
					theme.updateBitmap();
					return;
				}
			}
		}			
	}
}
