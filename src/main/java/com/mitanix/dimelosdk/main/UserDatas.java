package com.mitanix.dimelosdk.main;

import android.content.SharedPreferences;

/**
 * What the SDK keeps of the user: the draft of the message field and the number of agent messages
 * not read yet.
 */
public class UserDatas {
    private static final String DRAFT = "draft";

    private final SharedPreferences mPreferences;
    int numberMessageUnread;

    UserDatas(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    public String loadLocalDraft() {
        return mPreferences.getString(DRAFT, null);
    }

    public void saveLocalDraft(String draft) {
        mPreferences.edit().putString(DRAFT, draft).apply();
    }

    public void removeLocalDraft() {
        mPreferences.edit().remove(DRAFT).apply();
    }

    public int getNumberMessageUnread() {
        return numberMessageUnread;
    }
}
