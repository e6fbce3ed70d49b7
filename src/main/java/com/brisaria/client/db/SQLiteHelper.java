package com.brisaria.client.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database and makes the push messages' table latestUpdate; the app's other
 * tables are made at run time through Database.createNewTables.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

	public SQLiteHelper(Context context) {
		super(context, "arvind.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS latestUpdate (recipient TEXT, userName TEXT, description TEXT,"
				+ " subcategory TEXT, blobKey TEXT, isInsert TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
