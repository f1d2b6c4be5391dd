/*
 * Keeps download records in download_info, mapping a DownloadModel's title, date, url and file
 * location to d_title, d_date, d_url and d_file. Writes and reads go through DatabaseHelper's
 * shared SQLiteDatabase. Queries are rebuilt into models by parseCursor, which also closes the
 * cursor. The autoincrement d_id is the key that updates and single deletes match against the
 * model's id.
 */
package com.vellatra.browser.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellatra.browser.model.DownloadModel;

import java.util.ArrayList;

public class DownloadInfo {

    private Context context;

    /**
     * Has to match the download table name created in DatabaseHelper.onCreate.
     */
    private static final String TABLE_DOWNLOAD = "download_info";

    public DownloadInfo(Context context) {
        this.context = context;
    }


    public void saveData(DownloadModel model) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("d_title", model.getTitle());
        values.put("d_date", model.getDate());
        values.put("d_url", model.getUrl());
        // The file location is stored separately from the source url, in d_file.
        values.put("d_file", model.getFileUrl());
        // d_id is not written, so SQLite assigns it. The new row id returned here is discarded.
        db.insert(TABLE_DOWNLOAD, null, values);
    }

    public void updateData(DownloadModel model) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("d_title", model.getTitle());
        values.put("d_date", model.getDate());
        values.put("d_url", model.getUrl());
        values.put("d_file", model.getFileUrl());
        // getId() + "" turns the int id into the string form selection arguments need: id 12
        // becomes "12". If no row has that d_id, nothing is updated.
        db.update(TABLE_DOWNLOAD, values, "d_id = ?", new String[]{model.getId() + ""});
    }

    public ArrayList<DownloadModel> getDownload() {
        // Returns rows unsorted, in SQLite's scan order.
        Cursor cursor = DatabaseHelper.getRead(context).rawQuery("select * from download_info", null);
        return parseCursor(cursor);
    }

    private ArrayList<DownloadModel> parseCursor(Cursor cursor) {
        ArrayList<DownloadModel> models = new ArrayList<>();
        // moveToNext begins before the first row, so an empty table produces an empty list.
        while (cursor.moveToNext()) {
            DownloadModel model = new DownloadModel();
            model.setId(cursor.getInt(cursor.getColumnIndex("d_id")));
            model.setTitle(cursor.getString(cursor.getColumnIndex("d_title")));
            model.setDate(cursor.getString(cursor.getColumnIndex("d_date")));
            model.setUrl(cursor.getString(cursor.getColumnIndex("d_url")));
            model.setFileUrl(cursor.getString(cursor.getColumnIndex("d_file")));
            models.add(model);
        }
        // Closed once every row has been copied into a model, so callers never see the cursor.
        cursor.close();
        return models;
    }


    public void deleteTable() {
        // Passing null as the where clause deletes every download row.
        DatabaseHelper.getInstance(context).delete(TABLE_DOWNLOAD, null, null);
    }

    public void deleteTable(DownloadModel model) {
        DatabaseHelper.getInstance(context).delete(TABLE_DOWNLOAD, "d_id = ?", new String[]{model.getId() + ""});
    }


    /**
     * 检测表中是否有数据
     *
     * @return 有数据返回true
     */
    public boolean hasData() {
        Cursor cursor = DatabaseHelper.getRead(context).rawQuery("select count(*) from " + TABLE_DOWNLOAD, null);
        boolean hasData = false;
        // count(*) always returns one row. An empty table gives 0 and the method returns false.
        if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
            hasData = true;
        }
        cursor.close();
        return hasData;
    }
}
