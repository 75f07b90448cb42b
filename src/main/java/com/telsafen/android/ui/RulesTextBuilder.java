/*
 * Builds rules text as simple HTML and converts it to styled text at the end. Callers open a
 * section with a bold title, add bulleted items, close the section, and then call getText.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

public class RulesTextBuilder
{
	private final StringBuilder mBuilder = new StringBuilder();
	private final Context mContext;

	public RulesTextBuilder(Context context)
	{
		mContext = context;
	}
	
	public void startSection(int title_id, int location_id)
	{
		mBuilder.append("<p><b>");
		mBuilder.append(mContext.getString(title_id));
		// The location string follows the title in parentheses, inside the same bold run.
		mBuilder.append(" (");
		mBuilder.append(mContext.getString(location_id));
		mBuilder.append(")</b></p><p>");
	}

	public void startSection(int title_id)
	{
		mBuilder.append("<p><b>");
		mBuilder.append(mContext.getString(title_id));
		mBuilder.append("</b></p><p>");		
	}
	
	public void endSection()
	{
		mBuilder.append("</p>");		
	}
	
	public void addItem(int item_id)
	{
		mBuilder.append("\u2022 ");
		mBuilder.append(mContext.getString(item_id));
		mBuilder.append("<br />");
	}
	
	public Spanned getText()
	{
		return Html.fromHtml(mBuilder.toString());
	}
}
