package com.evlebex.bite4bite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: step chunks waiting for upload, and GPS workouts (hikes) with their
 * location points. Timestamps are milliseconds since the epoch, kept as text.
 */
public class DbHelper extends SQLiteOpenHelper
{
	public DbHelper(Context context)
	{
		// onCreate runs only when the file does not exist yet, so a changed schema needs a higher
		// version here and its change made in onUpgrade.
		super(context, "bite4bite.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE stepchunk (_id INTEGER PRIMARY KEY AUTOINCREMENT, numsteps INTEGER, timestamp TEXT, processed INTEGER, sticky INTEGER)");
		db.execSQL("CREATE TABLE hike (_id INTEGER PRIMARY KEY AUTOINCREMENT, start TEXT, end TEXT, finished INTEGER)");
		// hikeid holds hike._id with no foreign key; the accuracy and altitude columns are NULL
		// for fixes that lack them.
		db.execSQL("CREATE TABLE hikelocation (_id INTEGER PRIMARY KEY AUTOINCREMENT, hikeid INTEGER, longitude REAL, latitude REAL, timestamp TEXT, horizontalaccuracy REAL, verticalaccuracy REAL, altitude REAL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
