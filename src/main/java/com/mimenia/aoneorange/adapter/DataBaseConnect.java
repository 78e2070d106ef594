package com.mimenia.aoneorange.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the chat database of ChatDBAdapter and creates its messages and chats tables.
 */
public class DataBaseConnect extends SQLiteOpenHelper {

    public DataBaseConnect(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ChatDBAdapter.DATABASE_MSGS);
        db.execSQL(ChatDBAdapter.DATABASE_CHAT_CONTACTS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Older tables are dropped and made again, losing their rows.
        db.execSQL("DROP TABLE IF EXISTS " + ChatDBAdapter.MESSAGE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + ChatDBAdapter.CHAT_TABLE);
        onCreate(db);
    }
}
