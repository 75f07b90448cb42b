/*
 * Page that fills a rules layout from a game list entry and colours it with the current theme.
 * setContent writes the name, author, comment, purpose and rules text, then calls applyTheme so
 * the freshly filled views get the theme colours. applyTheme on its own recolours the background
 * and every text view listed in TEXT_IDS.
 */
package com.telsafen.android.ui;

import android.view.View;
import android.widget.TextView;

import com.telsafen.android.select.GameListElement;
import com.telsafen.android.theme.Theme;
import com.jaldalia.spidersolitaires.R;

public class RulesPage extends BaseActivityPage {
	
	/**
	 * Every view that applyTheme recolours; each id is looked up, cast to TextView and used
	 * without a null check, so it has to exist in the layout.
	 */
	private static final int[] TEXT_IDS = {
		R.id.RulesPage_GameName,
		R.id.RulesPage_Author,
		R.id.RulesPage_Comment,
		R.id.RulesPage_PurposeLabel,
		R.id.RulesPage_PurposeText,
		R.id.RulesPage_TextLabel,
		R.id.RulesPage_Text,
	};
	
	public RulesPage(MainActivity activity)
	{
		super(activity, R.layout.rules_page);
	}
	
	public void setContent(GameListElement game)
	{
		View page_view = getPageView();

		TextView text_view = (TextView) page_view.findViewById(R.id.RulesPage_GameName);
		text_view.setText(game.getName());
		
		text_view = (TextView) page_view.findViewById(R.id.RulesPage_Author);
		String author = game.getAuthor(mActivity);
		// A null or empty author hides the view instead of leaving a blank line, and a later game
		// that has an author makes it visible again.
		if (author == null || author.length() == 0)
			text_view.setVisibility(View.GONE);
		else {
			text_view.setText(author);
			text_view.setVisibility(View.VISIBLE);			
		}

		text_view = (TextView) page_view.findViewById(R.id.RulesPage_Comment);
		String comment = game.getComment(mActivity);
		if (comment == null || comment.length() == 0)
			text_view.setVisibility(View.GONE);
		else {
			text_view.setText(comment);
			text_view.setVisibility(View.VISIBLE);
		}
		
		String purpose = game.getPurpose(mActivity);
		text_view = (TextView) page_view.findViewById(R.id.RulesPage_PurposeText);
		text_view.setText(purpose == null ? "" : purpose);
		
		CharSequence rules_text = game.getRulesText(mActivity);
		text_view = (TextView) page_view.findViewById(R.id.RulesPage_Text);
		text_view.setText(rules_text == null ? "" : rules_text);
		
		applyTheme();
	}
	
	@Override
	public void applyTheme()
	{
		View page_view = getPageView();
		int text_color = Theme.NORMAL_TEXT_COLOR.getColor();

		page_view.setBackgroundColor(Theme.NORMAL_COLOR.getColor());

		for (int text_id : TEXT_IDS) {
			TextView text_view = (TextView) page_view.findViewById(text_id);
			text_view.setTextColor(text_color);
		}
	}
}
