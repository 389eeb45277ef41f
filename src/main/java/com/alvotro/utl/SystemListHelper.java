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

    public SystemListHelper(ListView listView) {
        mListView = listView;
        mPrefs = listView.getContext().getSharedPreferences(Utl.PREFS, Context.MODE_PRIVATE);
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
        mPrefs.edit().putInt("defaultSystemId", (int) mListView.getItemIdAtPosition(position)).commit();
        mListView.invalidateViews();
    }

    /**
     * Redraws the list's marks.
     */
    public void update() {
        mListView.invalidateViews();
    }

    public int getDefaultSystemId() {
        return mPrefs.getInt("defaultSystemId", -1);
    }
}
