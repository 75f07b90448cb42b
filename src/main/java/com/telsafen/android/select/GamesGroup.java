/*
 * Reads one group record from the games list stream: a 2-byte little-endian name id, a count byte,
 * then that many game records. The group's Id is its index shifted into the high byte, and each
 * game's id adds its record index in the low byte; for example, the third game of group 2 gets
 * 0x0202.
 */
package com.telsafen.android.select;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class GamesGroup implements Comparable<GamesGroup> {
	  
	public final int Id;

	public final String Name;

	final BuildinGameInfo[] Game;
	  
	GamesGroup(Resources resources, InputStream input, int group) throws IOException
	{
		Id = group << 8;
	  
	    int name_id = input.read() & 255;
	    name_id += (input.read() & 255) << 8;
	    
	    // name ids are offsets from the first game string resource
	    Name = resources.getString(2131099680 + name_id);
	    
	    int count = input.read();
	    Game = new BuildinGameInfo[count];
	    for (int i = 0; i < count; i++)
	      Game[i] = new BuildinGameInfo(resources, input, Id | i);
	    
	    // Sorting by name happens after the ids are assigned, so array position no longer matches
	    // the low byte of a game's id.
	    Arrays.sort(Game);
	}

	/**
	 * Orders groups by name, ignoring case; the manager uses this to sort its groups.
	 */
	@Override
	public int compareTo(GamesGroup value)
	{
	  return Name.compareToIgnoreCase(value.Name);
	}
}
