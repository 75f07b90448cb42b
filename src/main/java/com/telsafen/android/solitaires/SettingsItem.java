/*
 * Describes an on-off setting, giving its preference key and its default value, with optional
 * display texts looked up from string resources. A resource id of 0 means the text is absent, and
 * the text getters then return null.
 */
package com.telsafen.android.solitaires;

import android.content.Context;

import com.jaldalia.spidersolitaires.R;

public enum SettingsItem {
	MIRROR_LAYOUT(Settings.MIRROR_LAYOUT_KEY, R.string.pref_text_mirror, 0, false);

	public final String mKey;
	public final boolean mDefaultBoolean;
	private final int mNameId, mCommentId;

	SettingsItem(String itemKey, int name_id, int comment_id, boolean default_value) {
		mKey = itemKey;
		mDefaultBoolean = default_value;

		mNameId = name_id;
		mCommentId = comment_id;
	}

	public String getName(Context context) {
		return (mNameId != 0)? context.getString(mNameId) : null;
	}

	public String getComment(Context context) {
		return (mCommentId != 0)? context.getString(mCommentId) : null;
	}
}
