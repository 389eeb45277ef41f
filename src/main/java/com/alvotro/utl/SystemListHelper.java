package com.alvotro.utl;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

/*
Keeps the current and the default system of the systems list in the "prefs" preferences, by database id, under
currentSystemId and defaultSystemId (-1: none). The list's rows are systems, so a row's item id is its system's id.
 */
public class SystemListHelper {
    private ListView mListView;
    private SharedPreferences mPrefs;
    private int mDefaultSystemId;

    public SystemListHelper(ListView listView) {
        mListView = listView;
        mPrefs = listView.getContext().getSharedPreferences(Utl.PREFS, Context.MODE_PRIVATE);
        mDefaultSystemId = mPrefs.getInt("defaultSystemId", -1);
    }

    /**
     * The system in row position becomes the current one.
     */
    public void updateCurrentSystemPosition(int position) {
        mPrefs.edit().putInt("currentSystemId", (int) mListView.getItemIdAtPosition(position)).commit();
    }

    /**
     * The system in row position becomes the default one, and the list marks it.
     */
    public void updateDefaultSystemPosition(int position) {
        mDefaultSystemId = (int) mListView.getItemIdAtPosition(position);
        mPrefs.edit().putInt("defaultSystemId", mDefaultSystemId).commit();
        mListView.invalidateViews();
    }

    /**
     * Reads the default system again from the preferences and redraws the list's marks.
     */
    public void update() {
        mDefaultSystemId = mPrefs.getInt("defaultSystemId", -1);
        mListView.invalidateViews();
    }

    public int getDefaultSystemId() {
        return mDefaultSystemId;
    }
}
