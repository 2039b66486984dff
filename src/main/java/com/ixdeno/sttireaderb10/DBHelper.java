/*
 * Keeps sticker results in a local SQLite table, one row per result. add writes a
 * StickerRecogInfo's fields into columns, and selectAll turns every row back into a
 * StickerRecogInfo. remove deletes one row by the id that selectAll put in recogIdx, so callers
 * can read rows and later delete each one by that id.
 */
package com.ixdeno.sttireaderb10;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Results registered while offline, kept until they are uploaded.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "sttireader.db";
    /**
     * Raising this makes onUpgrade run on existing installs, which drops the table and every
     * stored row with it.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE = "recog";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses a deleted row's id, so an id read by selectAll cannot come to
        // name a different row later.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, stickerCode TEXT,"
                + " regDate TEXT, phoneNo TEXT, maxTime INTEGER, exposureTime INTEGER, image TEXT, memo TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public boolean add(StickerRecogInfo info) {
        ContentValues values = new ContentValues();
        values.put("stickerCode", info.stickerCode);
        values.put("regDate", info.regDate);
        values.put("phoneNo", info.phoneNo);
        values.put("maxTime", info.stickerMaxTime);
        values.put("exposureTime", info.exposureTime);
        values.put("image", info.imgString);
        values.put("memo", info.memo);
        // insert returns -1 on failure instead of throwing, and that becomes false here.
        return getWritableDatabase().insert(TABLE, null, values) != -1;
    }

    /**
     * Oldest first; recogIdx holds the row id.
     */
    public List<StickerRecogInfo> selectAll() {
        List<StickerRecogInfo> list = new ArrayList<>();
        // Ordering by _id ascending gives insertion order; an empty table yields an empty list.
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            StickerRecogInfo info = new StickerRecogInfo();
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing,
            // rather than reading from a wrong index.
            info.recogIdx = Long.toString(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
            info.stickerCode = cursor.getString(cursor.getColumnIndexOrThrow("stickerCode"));
            info.regDate = cursor.getString(cursor.getColumnIndexOrThrow("regDate"));
            info.phoneNo = cursor.getString(cursor.getColumnIndexOrThrow("phoneNo"));
            info.stickerMaxTime = cursor.getInt(cursor.getColumnIndexOrThrow("maxTime"));
            info.exposureTime = cursor.getInt(cursor.getColumnIndexOrThrow("exposureTime"));
            info.imgString = cursor.getString(cursor.getColumnIndexOrThrow("image"));
            info.memo = cursor.getString(cursor.getColumnIndexOrThrow("memo"));
            list.add(info);
        }
        cursor.close();
        return list;
    }

    public void remove(long rowId) {
        // An id with no row deletes nothing and raises no error.
        getWritableDatabase().delete(TABLE, "_id = ?", new String[] { Long.toString(rowId) });
    }
}
