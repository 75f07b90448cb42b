/*
 * Loads a game's rule, demo and help data from the bundled raw resource into bit stacks, using the
 * offset and sizes given in the game info.
 */
package com.telsafen.android.solitaires;

import android.content.Context;

import com.telsafen.android.select.BuildinGameInfo;
import com.jaldalia.spidersolitaires.R;

import java.io.DataInputStream;
import java.io.IOException;

public final class DataSource {
	public BitStack mDemo, mRule, mHelp; 
	public final int mOffset, mRuleSize, mDemoSize, mHelpSize; 

	public DataSource(Context context, BuildinGameInfo info) throws IOException {
		mOffset = info.Position;
		mRuleSize = info.RuleSize;
		mDemoSize = info.DemoSize;
		mHelpSize = info.HelpSize;
			
		// A negative offset skips loading and leaves all three stacks null.
		if (mOffset >= 0) {
			DataInputStream source = new DataInputStream(context.getResources().openRawResource(R.raw.games_data));
			source.skipBytes(mOffset);
			
			// The three blocks lie back to back in rule, demo, help order, so the reads must stay
			// in that order.
			byte[] buff = new byte[mRuleSize];
			source.readFully(buff);
			mRule = new BitStack(buff);
			
			buff = new byte[mDemoSize];
			source.readFully(buff);
			mDemo = new BitStack(buff);

			buff = new byte[mHelpSize];
			source.readFully(buff);
			mHelp = new BitStack(buff);
			
			// Resets the rule stack's read position before any decoding starts.
			mRule.ResetPos();
			
			source.close();
		}

	}

}
