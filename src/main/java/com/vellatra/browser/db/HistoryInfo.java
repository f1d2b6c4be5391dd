/*
 * Records visited pages in history_info and reuses CollectModel to carry each entry's title, date,
 * url and image in the h_ columns. Each method takes the shared database handle from
 * DatabaseHelper. getHistory hands rows to parseCursor, which builds the model list and closes the
 * cursor. The autoincrement h_id links a model to its row for updates and single deletes.
 */
package com.vellatra.browser.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellatra.browser.model.CollectModel;

import java.util.ArrayList;

public class HistoryInfo {

    private Context context;

    /**
     * Must match the history table name created in DatabaseHelper.onCreate.
     */
    private static final String TABLE_HISTORY = "history_info";

    public HistoryInfo(Context context) {
        this.context = context;
    }


    /**
     * h_id is left for SQLite to assign. The returned row id is not stored back on the model.
     */
    public void saveData(CollectModel model) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("h_title", model.getTitle());
        values.put("h_date", model.getDate());
        values.put("h_url", model.getUrl());
        values.put("h_image", model.getImage());
        db.insert(TABLE_HISTORY, null, values);
    }

    public void updateData(CollectModel model) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("h_title", model.getTitle());
        values.put("h_date", model.getDate());
        values.put("h_url", model.getUrl());
        values.put("h_image", model.getImage());
        // The id is passed as a string argument: id 5 becomes "5" and matches only h_id 5. An
        // unmatched id changes no row.
        db.update(TABLE_HISTORY, values, "h_id = ?", new String[]{model.getId() + ""});
    }

    public ArrayList<CollectModel> getHistory() {
        // Sorts ascending by the stored h_date value, so the list order depends on how callers
        // format the date they save.
        Cursor cursor = DatabaseHelper.getRead(context).rawQuery("select * from history_info ORDER BY h_date", null);
        return parseCursor(cursor);
    }

    private ArrayList<CollectModel> parseCursor(Cursor cursor) {
        ArrayList<CollectModel> models = new ArrayList<>();
        // The loop stops when moveToNext runs past the last row. With no rows, the returned list
        // is empty.
        while (cursor.moveToNext()) {
            CollectModel model = new CollectModel();
            model.setId(cursor.getInt(cursor.getColumnIndex("h_id")));
            model.setTitle(cursor.getString(cursor.getColumnIndex("h_title")));
            model.setDate(cursor.getString(cursor.getColumnIndex("h_date")));
            model.setUrl(cursor.getString(cursor.getColumnIndex("h_url")));
            model.setImage(cursor.getString(cursor.getColumnIndex("h_image")));
            models.add(model);
        }
        cursor.close();
        return models;
    }


    public void deleteTable() {
        // A null where clause clears the whole history table.
        DatabaseHelper.getInstance(context).delete(TABLE_HISTORY, null, null);
    }

    public void deleteTable(CollectModel model) {
        DatabaseHelper.getInstance(context).delete(TABLE_HISTORY, "h_id = ?", new String[]{model.getId() + ""});
    }


    /**
     * 检测表中是否有数据
     *
     * @return 有数据返回true
     */
    public boolean hasData() {
        Cursor cursor = DatabaseHelper.getRead(context).rawQuery("select count(*) from " + TABLE_HISTORY, null);
        boolean hasData = false;
        // The count query always returns a single row, so the result is true only when that count
        // is at least 1.
        if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
            hasData = true;
        }
        cursor.close();
        return hasData;
    }
}
