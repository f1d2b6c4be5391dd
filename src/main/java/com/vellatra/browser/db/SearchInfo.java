/*
 * Reads and writes search history rows in the search_history_info table through DatabaseHelper,
 * using getInstance for writes and getRead for reads. Each row holds an id, a title and a date.
 * getHistory returns only the titles, ordered by date, and hasData reports whether any row exists.
 */
package com.vellatra.browser.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class SearchInfo {
    private Context context;
    private static final String TABLE_SEARCH_HISTORY = "search_history_info";

    public SearchInfo(Context c) {
        context = c;
    }

    /*  (s_id, s_title, s_date)  */
    public void saveData(String s_title, String s_date) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("s_title", s_title);
        values.put("s_date", s_date);
        // Only title and date are written, so s_id is left to the table; the row id or -1 returned
        // by insert is discarded.
        db.insert(TABLE_SEARCH_HISTORY, null, values);
    }

    public void updateData(String s_id, String s_title, String s_date) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("s_title", s_title);
        values.put("s_date", s_date);
        // The id is passed as a bound argument; if no row has that s_id, nothing changes.
        db.update(TABLE_SEARCH_HISTORY, values, "s_id = ?", new String[]{s_id});
    }

    public ArrayList<String> getHistory() {
        SQLiteDatabase db = DatabaseHelper.getRead(context);
        // ORDER BY without a direction is ascending, so the smallest s_date value comes first.
        String sql = "select * from " + TABLE_SEARCH_HISTORY + " ORDER BY s_date";
        Cursor cursor = db.rawQuery(sql, null);
        return parseCursor(cursor);
    }

    private ArrayList<String> parseCursor(Cursor cursor) {
        ArrayList<String> historyList = new ArrayList<>();
        // Only s_title is read from each row; the cursor is closed here, so it must not be used
        // after parseCursor returns.
        while (cursor.moveToNext()) {
            historyList.add(cursor.getString(cursor.getColumnIndex("s_title")));
        }
        cursor.close();
        return historyList;
    }

    //删除表
    public void deleteTable() {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        // A null where clause deletes every row but keeps the table.
        db.delete(TABLE_SEARCH_HISTORY, null, null);
    }

    //删除
    public void deleteTable(String s_id) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        db.delete(TABLE_SEARCH_HISTORY, "s_id = ?", new String[]{s_id});
    }

    //检查是否有数据
    public boolean hasData() {
        boolean has = false;
        SQLiteDatabase db = DatabaseHelper.getRead(context);
        String sql = "select count(*) from " + TABLE_SEARCH_HISTORY;
        Cursor cursor = db.rawQuery(sql, null);
        // count(*) always returns one row, so the check passes only when that count is above zero.
        if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
            has = true;
        }
        cursor.close();
        return has;
    }
}
