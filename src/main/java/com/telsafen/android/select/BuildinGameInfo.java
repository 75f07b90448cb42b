/*
 * Describes one built-in game read from a 13-byte record of the games list, and pulls its rules
 * text and purpose from the matching slice of the games data resource. Position, RuleSize,
 * DemoSize and HelpSize locate three consecutive blocks there: rules, then demo, then help. For
 * that reason getPurpose and getRulesText both skip Position + RuleSize + DemoSize to reach the
 * help block. The id carries the group in its high byte, which decides the carpet and pyramid
 * flags, and Type picks which game-play class createGamePlay builds.
 */
package com.telsafen.android.select;

import android.content.res.Resources;
import android.text.Spanned;

import com.telsafen.android.solitaires.BitStack;
import com.telsafen.android.solitaires.Demo;
import com.telsafen.android.solitaires.GamePage;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitaires.GamePlay_Type0;
import com.telsafen.android.solitaires.GamePlay_Type1;
import com.telsafen.android.solitaires.GamePlay_Type2;
import com.telsafen.android.ui.MainActivity;
import com.telsafen.android.ui.RulesTextBuilder;
import com.jaldalia.spidersolitaires.R;

import java.io.IOException;
import java.io.InputStream;

public final class BuildinGameInfo extends GameListElement {
	private int mCustomization = 0;
	private final String mName;
	private final int mId; 
	
	final public int 
	  Type,
	  Probability,
	  Complexity,
	  Position,
	  RuleSize,
	  DemoSize,
	  HelpSize;
	
	/**
	 * Record layout is a 2-byte name id, 1 info byte, a 4-byte Position, then three 2-byte sizes,
	 * 13 bytes in all. The stream must sit at the record start and is left just past it.
	 */
	BuildinGameInfo(Resources resources, InputStream input, int id) throws IOException
	{  	  
	  mId = id;
	  // string ids in the data are offsets from the first game string resource
	  mName = resources.getString(2131099680 + readWord(input));
	  
	  int info = input.read();
	  
	  // Info byte bits: 0–1 are Type, 2–3 Probability, 4–7 Complexity. For example, 0x5E gives
	  // Type 2, Probability 3 and Complexity 5.
	  Type = info & 3;
	  Probability = (info >> 2) & 3;
	  Complexity = (info >> 4) & 15;
	  
	  Position = readDword(input);
	  RuleSize = readWord(input);	    
	  DemoSize = readWord(input);
	  HelpSize = readWord(input);
	}
    
	/**
	 * Little-endian 32-bit read, low byte first.
	 */
	private final int readDword(InputStream input) throws IOException
	{
	  int res = input.read() & 255;
	  res |= (input.read() & 255) << 8;
	  res |= (input.read() & 255) << 16;
	  
	  res |= input.read() << 24;
	  
	  return res;
	}
	
	/**
	 * Little-endian 16-bit read: bytes 0x34 then 0x12 give 0x1234.
	 */
	private final int readWord(InputStream input) throws IOException
	{
	  int res = input.read() & 255;
	  return res | ((input.read() & 255) << 8);
	}
	
	/**
	 * Takes bits 8–11 of the id, which GamesGroup sets from the group index; for example, id
	 * 0x0D02 gives 13.
	 */
	public int getGroupNumber() {
		return (mId >> 8) & 15;
	}
	
	@Override
	public String getName() {
		return mName;
	}	

	@Override
	public int getId() {
		return mId;
	}

	@Override
	public boolean isCarpetType() {
		return getGroupNumber() == 3;
	}

	@Override
	public boolean isPyramidType() {
		return getGroupNumber() == 9;
	}
	
	@Override
	public boolean isCustomizable() {
		return true;
	}
	
	@Override
	public int getCustomization() {
		return mCustomization;
	}

	@Override
	public void setCustomization(int value) {
		mCustomization = value;
	}

	/**
	 * Type is two bits wide, so the value 3 falls through and returns null, as does a failed load.
	 */
	@Override
	public GamePlay createGamePlay(GamePage page) {
		try {
			switch (Type) {
			case 0:
				return new GamePlay_Type0(page, this);
			case 1:
				return new GamePlay_Type1(page, this);
			case 2:
				return new GamePlay_Type2(page, this);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Demo createDemo(GamePage page) {
		Demo demo = null;
		try {
			demo = new Demo(page, this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return demo;
	}

	@Override
	public String getAuthor(MainActivity parent) {
		return null;
	}

	@Override
	public String getComment(MainActivity parent) {
		return null;
	}	 

	/**
	 * Reads the whole help block only to get its first field, the purpose string id.
	 */
	@Override
	public String getPurpose(MainActivity activity) {
		Resources resources = activity.getResources();
	    BitStack bits;
		try {
			InputStream input = resources.openRawResource(R.raw.games_data);
			input.skip(Position + RuleSize + DemoSize);
		
		    byte[] buff = new byte[HelpSize];
		    input.read(buff);
		    input.close();
		    bits = new BitStack(buff);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}	    
	    return activity.getString(2131099680 + bits.getInt(8, 12));
	}	

	/**
	 * After the purpose id, the help block holds a section count. Each section then has a flag
	 * telling whether a second title follows, one or two title ids, an item count and that many
	 * item ids. Each section is opened and closed on the builder before the next is read, so the
	 * reads must follow this exact order.
	 */
	@Override
	public Spanned getRulesText(MainActivity parent) {	    
	    Resources resources = parent.getResources();
	    BitStack bits;
		try {
			InputStream input = resources.openRawResource(R.raw.games_data);
			input.skip(Position + RuleSize + DemoSize);
		
		    byte[] buff = new byte[HelpSize];
		    input.read(buff);
		    input.close();
		    bits = new BitStack(buff);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}	    
	    
	  // skip the purpose string id
	  bits.getInt(8, 12);
	   
	  RulesTextBuilder sb = new RulesTextBuilder(parent);
	  
	  int size = bits.getIntF(3, 8);
	  for (int i = 0; i < size; i++) {
		boolean hasTitle2 = bits.getFlag();
		int title1 = 2131099680 + bits.getInt(8, 12);
		
		if (hasTitle2) {
		  int title2 = 2131099680 + bits.getInt(8, 12);
		  sb.startSection(title1, title2);
		}
		else
		  sb.startSection(title1);
		
	    int count = bits.getIntF(3, 8);
	    for (int k = 0; k < count; k++) {
			int id = 2131099680 + bits.getInt(8, 12);		
			sb.addItem(id); 		
	    }	    
		    
	    sb.endSection();
	  }
	    
	  return sb.getText();
	}	

}
