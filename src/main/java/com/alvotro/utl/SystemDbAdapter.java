package com.alvotro.utl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
The stored systems: one row per system with its connection settings (name, ipAddress, port, userName, password, vStream)
and the role and set last used on it. open() before use, close() after.
 */
public class SystemDbAdapter {
    private static final String DATABASE_NAME = "systems.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "systems";
    private static final String[] COLUMNS = {"_id", "name", "ipAddress", "port", "userName", "password", "vStream"};

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // savedRole 0 means the role the server names at login; savedSet 0 the first set of that role.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ipAddress TEXT, "
                    + "port INTEGER, userName TEXT, password TEXT, vStream INTEGER, "
                    + "savedRole INTEGER NOT NULL DEFAULT 0, savedSet INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public SystemDbAdapter(Context context) {
        mDbHelper = new DatabaseHelper(context);
    }

    public void open() {
        mDb = mDbHelper.getWritableDatabase();
    }

    public void close() {
        mDbHelper.close();
    }

    /**
     * Returns the new row's id, or -1 when it could not be stored.
     */
    public long addSystem(String name, String ipAddress, int port, String userName, String password, int vStream) {
        return mDb.insert(TABLE, null, systemValues(name, ipAddress, port, userName, password, vStream));
    }

    public boolean updateSystem(int rowId, String name, String ipAddress, int port, String userName, String password, int vStream) {
        return update(rowId, systemValues(name, ipAddress, port, userName, password, vStream));
    }

    public boolean deleteSystem(long rowId) {
        return mDb.delete(TABLE, "_id=?", new String[]{String.valueOf(rowId)}) > 0;
    }

    /**
     * Every system, in the order they were added.
     */
    public Cursor fetchAllSystems() {
        return mDb.query(TABLE, COLUMNS, null, null, null, null, "_id");
    }

    /**
     * The system's row; empty when there is no such system.
     */
    public Cursor fetchSystem(int rowId) {
        return mDb.query(TABLE, COLUMNS, "_id=?", new String[]{String.valueOf(rowId)}, null, null, null);
    }

    public int getSystemSavedRole(int rowId) {
        return getInt(rowId, "savedRole");
    }

    public int getSystemSavedSet(int rowId) {
        return getInt(rowId, "savedSet");
    }

    public boolean getSystemVStream(int rowId) {
        return getInt(rowId, "vStream") != 0;
    }

    public String getSystemUserName(int rowId) {
        return get(rowId, "userName", "");
    }

    public boolean updateSystemRole(int rowId, int role) {
        ContentValues values = new ContentValues();
        values.put("savedRole", role);
        return update(rowId, values);
    }

    public boolean updateSystemSet(int rowId, int set) {
        ContentValues values = new ContentValues();
        values.put("savedSet", set);
        return update(rowId, values);
    }

    private ContentValues systemValues(String name, String ipAddress, int port, String userName, String password, int vStream) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("ipAddress", ipAddress);
        values.put("port", port);
        values.put("userName", userName);
        values.put("password", password);
        values.put("vStream", vStream);
        return values;
    }

    private boolean update(int rowId, ContentValues values) {
        return mDb.update(TABLE, values, "_id=?", new String[]{String.valueOf(rowId)}) > 0;
    }

    /**
     * 0 when there is no such system.
     */
    private int getInt(int rowId, String column) {
        return Integer.parseInt(get(rowId, column, "0"));
    }

    /**
     * The system's value in column, or none when there is no such system.
     */
    private String get(int rowId, String column, String none) {
        Cursor c = mDb.query(TABLE, new String[]{column}, "_id=?", new String[]{String.valueOf(rowId)}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : none;
        } finally {
            c.close();
        }
    }
}
