/*
 * Loads a toolbar icon bitmap and splits the button's label text into at most two lines, keeping
 * both alongside the command value the button sends.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.graphics.Bitmap;

import com.telsafen.android.solitaires.Utils;

public class ToolbarButton {
	
	public boolean mEnabled = true;
	
	public final Bitmap mIcon;
	
	final String mLine0;
	final String mLine1;
	public final int mCommand;
	
	int mLine0Width;
	int mLine1Width;
	
	public ToolbarButton(Context context, int iconId, int textId, int command) {
		mIcon = Utils.loadBitmap(context.getResources(), iconId);
		mCommand = command;
		
		String line1, line2;
		
		String text = context.getString(textId);
		if (text == null) {
			line1 = line2 = null;
		} else {
			text = text.trim();
			
			// With no space the whole trimmed label becomes the first line and the second is null.
			int space = text.indexOf(' ');
			if (space < 0) {
				line1 = text;
				line2 = null;
			} else {
				// split at the space closest to the middle of the text
				int to = text.length() / 2;
				int pos = space;
				space = text.indexOf(' ', space+1);
				while (space >= 0) {
					if (Math.abs(to - space) < Math.abs(to - pos))
						pos = space;
					space = text.indexOf(' ', space+1);
				}
				
				line1 = text.substring(0, pos);
				line2 = text.substring(pos+1);
			}
		}
		
		// mLine1 stays null for a one-word label, and both lines are null when the string lookup
		// gives null.
		mLine0 = line1;
		mLine1 = line2;		
	}
	
}
