/*
 * Caches bitmaps in the SQLite database "imgcache.db", with one table per name a caller gives and
 * rows keyed by path. The database is opened lazily on the first query or insert and kept in the
 * instance. Each call creates its table if needed, so the helper's onCreate needs no schema, and
 * inserting a path that already exists replaces its row.
 */
package com.belritro.dyh.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * 图片缓存（SQLite），表名由调用者给出，每张表存 path 和 PNG 图片
 */
public class ImplementDao {
	private Context context;
	private SQLiteDatabase db;

	public ImplementDao(Context context) {
		// 在 Activity 的字段初始化时创建，此时还不能打开数据库，所以第一次用时再打开
		this.context = context;
	}

	/**
	 * synchronized so that two threads making their first call cannot open two helpers; the CREATE
	 * runs on every call, so any table name works without setup.
	 */
	private synchronized SQLiteDatabase open(String table) {
		if (db == null) {
			// Uses the application context, so the helper keeps no reference to the activity that
			// created this object.
			db = new SQLiteOpenHelper(context.getApplicationContext(), "imgcache.db", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			}.getWritableDatabase();
		}
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (path TEXT PRIMARY KEY, img BLOB)");
		return db;
	}

	public Bitmap imgQuery(String table, String path) {
		// path is bound as an argument, but table is spliced into the SQL, so it must be a valid
		// SQLite identifier.
		Cursor cursor = open(table).rawQuery("SELECT img FROM " + table + " WHERE path = ?", new String[] { path });
		try {
			if (cursor.moveToFirst()) {
				byte[] img = cursor.getBlob(0);
				// Returns null when the stored bytes do not decode.
				return BitmapFactory.decodeByteArray(img, 0, img.length);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	public void imgInsert(String table, String path, Bitmap bmp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		ContentValues values = new ContentValues();
		values.put("path", path);
		values.put("img", out.toByteArray());
		// replace is INSERT OR REPLACE on the path primary key, so caching the same path again
		// overwrites the old image.
		open(table).replace(table, null, values);
	}
}
