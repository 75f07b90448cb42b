/*
 * Loads every built-in game from the games list resource into groups, keeps a flat list of all
 * games, and stores per-game customization values in the activity's settings. The constructor
 * reads the groups and sorts both them and the flat list by name. Only then does it apply stored
 * customization, because that step walks the flat list and resolves ids through the groups.
 * Commands from the game list arrive through doCommand and are forwarded to the activity.
 */
package com.telsafen.android.select;

import android.content.res.Resources;

import com.telsafen.android.solitaires.Command;
import com.telsafen.android.ui.CommandListener;
import com.telsafen.android.ui.MainActivity;
import com.jaldalia.spidersolitaires.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;
import java.util.Vector;

public class BuildinGameManager implements CommandListener {
	
	final MainActivity mActivity;
	
	public final GamesGroup[] mGroups;
	public final Vector<BuildinGameInfo> mAllGames;
	  
	public BuildinGameManager(MainActivity activity) throws IOException {
		mActivity = activity;
	    Resources resources = activity.getResources();
	    // Resource layout: one count byte, then that many group records, each read by GamesGroup.
	    InputStream input = resources.openRawResource(R.raw.games_list);
	    
	    int count = input.read();
	    GamesGroup[] groups = new GamesGroup[count];
	    for (int i = 0; i < count; i++)
	      groups[i] = new GamesGroup(resources, input, i);
	    input.close();
	    
	    Arrays.sort(groups);
	    mGroups = groups;
	    
	    mAllGames = new Vector<BuildinGameInfo>();
	    for (GamesGroup group:mGroups) 
	    	for (BuildinGameInfo info:group.Game)
	    		mAllGames.add(info);
	    Collections.sort(mAllGames);
	    
	    String customization = activity.mSettings.getCustomizationData(); 
	    if (customization != null)
	    	setCustomizationData(customization);	    
	}	
	
	
	/**
	 * The high byte of the id selects the group, so 0x0D02 looks in the group whose Id is 0x0D00.
	 * Games inside a group are sorted by name, so they are searched one by one. Returns null if
	 * either the group or the game is not found.
	 */
	public BuildinGameInfo getGameById(int id) {
		int groupId = id & 0xFF00;
		
		for (GamesGroup group:mGroups) 
			if (group.Id == groupId) {
				for (BuildinGameInfo game:group.Game)
					if (game.getId() == id)
						return game;
				
				return null;
			}
		
		return null;
	}
	
	@Override
	public void doCommand(int command, Object arg) {
		// Other argument types and other commands are ignored.
		if (arg instanceof BuildinGameInfo) {
			BuildinGameInfo game = (BuildinGameInfo)arg;
			
			switch (command) {
			case Command.START:
				mActivity.startGame(game, true);
				break;
			case Command.DEMO:
				mActivity.startDemo(game);
				break;
			case Command.RULES:
				mActivity.showRules(game);
				break;
			}
		}
	}
	
	public boolean isFavorite(int id) {
		for (GameListElement e:mActivity.mFavorites) 
			if (e.getId() == id)
				return true;
		
		return false;
	}
	
	public void setCustomization(int id, int value) {
		BuildinGameInfo game = getGameById(id);		
		setCustomization(game, value);
	}
	
	/**
	 * Only a changed value rewrites the settings, and the whole string is rebuilt from all games
	 * each time.
	 */
	public void setCustomization(BuildinGameInfo game, int value) {
		if (game != null && game.getCustomization() != value) {
			game.setCustomization(value);
			mActivity.mSettings.setCustomizationData(getCustomizationData());
		}
	}
	
	/**
	 * Writes each non-zero value as "id,value;", so game 513 with value 3 gives "513,3;". Returns
	 * null when every game has value 0.
	 */
	private String getCustomizationData() {
		StringBuilder result = new StringBuilder();
		
		for (BuildinGameInfo game:mAllGames) {
			int value = game.getCustomization();
			if (value != 0) {
				result.append(game.getId());
				result.append(',');
				result.append(value);
				result.append(';');
			}
		}
		
		return (result.length() == 0) ? null:result.toString();
	}
	
	/**
	 * Every game is reset to 0 first, so a game absent from the string ends up with no
	 * customization. Entries with no comma after at least one character, unknown ids and
	 * unparsable numbers are skipped.
	 */
	private void setCustomizationData(String data) {		
		for (BuildinGameInfo game:mAllGames)
			game.setCustomization(0);
		
		Scanner scan = new Scanner(data);		
		scan.useDelimiter(";");
		
		while (scan.hasNext()) {
			String line = scan.next();
			int pos = line.indexOf(',');
			if (pos > 0)
				try {
					int id = Integer.parseInt(line.substring(0, pos));
					int value = Integer.parseInt(line.substring(pos + 1));
					BuildinGameInfo game = getGameById(id);
					if (game != null) {
						game.setCustomization(value);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
		}		
	}	
}
