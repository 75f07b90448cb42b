package com.telsafen.android.select;

import android.text.Spanned;

import com.telsafen.android.solitaires.Demo;
import com.telsafen.android.solitaires.GamePage;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.ui.MainActivity;

/**
 * Common base for list entries. The natural order is by name, with a special case for names
 * containing "10x".
 */
public abstract class GameListElement implements Comparable<GameListElement> {

	public abstract int getId();
	  
	public abstract String getName();

	public abstract boolean isCustomizable();
	
	public abstract int getCustomization();
	
	public abstract void setCustomization(int value);
	
	public abstract boolean isPyramidType();	

	public abstract boolean isCarpetType();	

	public abstract GamePlay createGamePlay(GamePage page);
	  
	public abstract Demo createDemo(GamePage page);	
	
	public abstract String getPurpose(MainActivity parent);
	
	public abstract Spanned getRulesText(MainActivity parent);
	
	public abstract String getAuthor(MainActivity parent);
	
	public abstract String getComment(MainActivity parent);

	@Override
	public int compareTo(GameListElement value) {
	    String Name  = getName();
	    String value_Name = value.getName();

	    // When one name has "10x" after a prefix and the other name starts with that prefix minus
	    // its last character, the other name's character at index i, if any, decides. A digit
	    // '2'–'9' puts the "10x" name after it, e.g. '3' gives a difference of 2.
	    int i = Name.indexOf("10x");
	    if (i > 0) {
	      if (value_Name.length() > i && value_Name.startsWith(Name.substring(0, i - 1))) {
	        char ch = value_Name.charAt(i);
	        if ((ch > '1') && (ch <= '9')) 
	          return ch-'1';
	      }
	    }
	    else {
	      i = value_Name.indexOf("10x");
	      if (i > 0) {
	        if (Name.length() > i && Name.startsWith(value_Name.substring(0, i-1))) {
	          char ch = Name.charAt(i);
	          if ((ch > '1') && (ch <= '9'))
	            return '1'-ch;        
	        }
	      }
	    }

	    // Otherwise the order is alphabetical, ignoring case.
	    return Name.compareToIgnoreCase(value_Name);
	}
}
