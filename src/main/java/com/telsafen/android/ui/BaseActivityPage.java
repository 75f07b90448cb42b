/*
 * Base for the main activity's screens. A constructor either takes a ready view or inflates a
 * layout, and wraps it in a header with a title and a menu button when a title is known.
 * Subclasses override getMenu, onBackKey, onKeyDown, onVisible and onInvisible. The header button
 * calls showMenu, which pops up the menu items with this page as command listener, so picked items
 * come back through doCommand. applyTheme recolors the title and separator and hides the menu
 * button when getMenu returns null.
 */
package com.telsafen.android.ui;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsafen.android.solitaires.Command;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.popup.ButtonMenuPopup;
import com.telsafen.android.ui.popup.MenuPopupItem;
import com.jaldalia.spidersolitaires.R;

public abstract class BaseActivityPage implements CommandListener, View.OnClickListener {
	/** Параметры страницы */
	private final View mPageView;
	/**
	 * Null means the page has no header; init reads it, so each inflating constructor sets it
	 * before calling init.
	 */
	private String mTitle;
	/**
	 * Set by init from the header or by setMenuButtonId; stays null for untitled pages, which
	 * makes showMenu do nothing.
	 */
	private ImageView mMenuButton = null;

	public final MainActivity mActivity;

	/**
	 * No title, so the inflated layout is used as is, with no header.
	 */
	public BaseActivityPage(MainActivity activity, int layout_id ) {
		mActivity = activity;
		mTitle = null;
		
		mPageView = init(layout_id);		
	}

	public BaseActivityPage(MainActivity activity, int layout_id, int title_id ) {
		mActivity = activity;
		mTitle = activity.getString(title_id);		
		
		mPageView = init(layout_id);
	}
	
	public BaseActivityPage(MainActivity activity, int layout_id, String title ) {
		mActivity = activity;
		mTitle = title;		
		
		mPageView = init(layout_id);
	}

	/**
	 * Uses a ready view: no header is added and no menu button is bound unless setMenuButtonId is
	 * called.
	 */
	public BaseActivityPage(MainActivity activity, View page_view) {
		mActivity = activity;
		mTitle = null;
		mPageView = page_view;		
	}
	
	/**
	 * Inflates the content. With a title, it also inflates the header layout, appends the content
	 * as a LinearLayout child below it, sets the title text and highlight color, and hooks the
	 * menu icon to this page's onClick.
	 */
	private View init(int layout_id) {
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View content_view = inflater.inflate(layout_id, null);
		View page_view;
		if (mTitle != null) {
			page_view = inflater.inflate(R.layout.titled_page, null);
			((LinearLayout)page_view).addView(content_view);
			
			TextView title_view = (TextView)page_view.findViewById(R.id.PageTitle_Text);
			if (title_view != null) {
				title_view.setText(mTitle);
				title_view.setTextColor(Theme.HIGHLIGHT_COLOR.getColor());
			}
			
			// The header layout must contain this image view, since it is used without a null
			// check.
			mMenuButton = (ImageView)page_view.findViewById(R.id.PageTitle_Menu);
			mMenuButton.setImageBitmap(mActivity.getMenuIcon());
			mMenuButton.setOnClickListener(this);
		} else
			page_view = content_view;
		
		return page_view;
	}
	
	/**
	 * Lets untitled pages use a menu button from their own layout; an id that is not found leaves
	 * mMenuButton null.
	 */
	public void setMenuButtonId(int menu_button_id) {
		mMenuButton = mPageView.findViewById(menu_button_id);
		if (mMenuButton != null) {
			mMenuButton.setImageBitmap(mActivity.getMenuIcon());
			mMenuButton.setOnClickListener(this);
		}
	}
	
	public View getPageView() {
		return mPageView;
	}
	
	public final void invalidate() {
		mPageView.invalidate();				
	}

	public final void postInvalidate() {
		mPageView.postInvalidate();				
	}

	public final void post(Runnable runnable) {
		mPageView.post(runnable);
	}
	
	public final void postDelayed(Runnable runnable, long delayMillis) {
		mPageView.postDelayed(runnable, delayMillis);
	}

	/**
	 * Is called when the back key is pressed
	 * @return true if the key was handled
	 */
	public boolean onBackKey() {
		return false;
	}
	
	/** 
	 * Is called when the page is shown
	 */
	public void onVisible() {		
	}
	
	/** 
	 * Is called when the page is hiding
	 */
	public void onInvisible() {		
	}
	
	/**
	 * Only hiding triggers a callback (onInvisible); making the page visible does not call
	 * onVisible here.
	 */
	public final void setVisibility(int visibility) {
		mPageView.setVisibility(visibility);
		switch (visibility) {
		case View.INVISIBLE:
		case View.GONE:
			onInvisible();
			break;
			default:
		}
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	/**
	 * Stores the new title even when null, but changes the header text only for a non-null title
	 * on a page that has a header. A page built without a title gains no header from this.
	 */
	public void setTitle(String title) {
		mTitle = title;
		if (title != null) {
			TextView title_view = mPageView.findViewById(R.id.PageTitle_Text);
			if (title_view != null)
				title_view.setText(title);
		}
	}

	public void setTitle(int title_id) {
		setTitle(mActivity.getString(title_id));
	}
	
	public void applyTheme() {
		if (getTitle() != null) {
			TextView title_view = mPageView.findViewById(R.id.PageTitle_Text);
			if (title_view != null)
				title_view.setTextColor(Theme.HIGHLIGHT_COLOR.getColor());
			View view = mPageView.findViewById(R.id.PageTitle_Separator);
			if (view != null)
				view.setBackgroundColor(Theme.HIGHLIGHT_COLOR.getColor());				
		}

		if (mMenuButton != null) {
			mMenuButton.setImageBitmap(mActivity.getMenuIcon());
			// The button is hidden when the page has no menu, so it cannot open an empty popup.
			mMenuButton.setVisibility(getMenu() == null ? View.GONE : View.VISIBLE);
		}
		
		mPageView.invalidate();		
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	/**
	 * Возвращает меню для страницы 
	 */
	public MenuPopupItem[] getMenu() {
		return null;
	}

	@Override
	public void onClick(View v) {
		showMenu();
	}

	public void showMenu() {
		MenuPopupItem[] menu = getMenu();
		// Both a menu and a button are needed, as the popup is anchored to the button.
		if (menu != null && mMenuButton != null)
			ButtonMenuPopup.show(mActivity, menu, this, mMenuButton);			
	}
	
	public void setTitleButton(int icon_id, View.OnClickListener listener) {
		ImageView button = mPageView.findViewById(R.id.PageTitle_Button);
		if (button != null) {
			button.setImageResource(icon_id);
			button.setOnClickListener(listener);
			button.setVisibility(View.VISIBLE);			
		}
	}

	@Override
	public void doCommand(int command, Object param) {
		// Commands picked from a page menu land here; values not listed are ignored, and
		// subclasses can override this to handle more.
		switch (command) {
		case Command.OPTIONS:
			mActivity.showOptionsPage();
			break;
		case Command.ABOUT:
			mActivity.showAboutPage();
			break;
		case 138:
			mActivity.purchasePremium();
		}
	}
}
