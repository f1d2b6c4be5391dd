/*
 * Saves, updates, lists and deletes MainUrl entries in desktop_info. The model's text goes to
 * t_title, and its date, url and image go to the matching t_ columns. All calls go through
 * DatabaseHelper's shared database handle, and parseCursor rebuilds models from query rows. The
 * autoincrement t_id ties a model back to its row for updates and single deletes.
 */
package com.vellatra.browser.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellatra.browser.model.MainUrl;

import java.util.ArrayList;

/**
 * 桌面数据库
 */
public class DesktopInfo {

    private Context context;

    /**
     * Must equal the name given to this table in DatabaseHelper.onCreate.
     */
    private static final String TABLE_DESKTOP = "desktop_info";

    public DesktopInfo(Context context) {
        this.context = context;
    }


    /**
     * t_id is omitted so SQLite assigns a fresh key. Any id already set on the model is ignored
     * here.
     */
    public void saveData(MainUrl model) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("t_title", model.getText());
        values.put("t_date", model.getDate());
        values.put("t_url", model.getUrl());
        values.put("t_image", model.getImage());
        db.insert(TABLE_DESKTOP, null, values);
    }

    public void updateData(MainUrl model) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("t_title", model.getText());
        values.put("t_date", model.getDate());
        values.put("t_url", model.getUrl());
        values.put("t_image", model.getImage());
        // The id is turned into a string bind argument: id 3 becomes "3" and updates only the row
        // with t_id 3. An unknown id updates nothing.
        db.update(TABLE_DESKTOP, values, "t_id = ?", new String[]{model.getId() + ""});
    }

    public ArrayList<MainUrl> getMainUrl() {
        // Rows are returned without sorting, so list order follows SQLite's scan order.
        Cursor cursor = DatabaseHelper.getRead(context).rawQuery("select * from desktop_info", null);
        return parseCursor(cursor);
    }

    private ArrayList<MainUrl> parseCursor(Cursor cursor) {
        ArrayList<MainUrl> models = new ArrayList<>();
        // Each loop pass reads one row. A result with no rows ends the loop at once and returns an
        // empty list.
        while (cursor.moveToNext()) {
            MainUrl model = new MainUrl();
            model.setId(cursor.getInt(cursor.getColumnIndex("t_id")));
            // t_title is read back into the model's text, mirroring what saveData and updateData
            // write.
            model.setText(cursor.getString(cursor.getColumnIndex("t_title")));
            model.setDate(cursor.getString(cursor.getColumnIndex("t_date")));
            model.setUrl(cursor.getString(cursor.getColumnIndex("t_url")));
            model.setImage(cursor.getString(cursor.getColumnIndex("t_image")));
            models.add(model);
        }
        cursor.close();
        return models;
    }


    public void deleteTable() {
        // A null where clause deletes all desktop rows in one call.
        DatabaseHelper.getInstance(context).delete(TABLE_DESKTOP, null, null);
    }

    public void deleteTable(MainUrl model) {
        DatabaseHelper.getInstance(context).delete(TABLE_DESKTOP, "t_id = ?", new String[]{model.getId() + ""});
    }


    /**
     * 检测表中是否有数据
     *
     * @return 有数据返回true
     */
    public boolean hasData() {
        Cursor cursor = DatabaseHelper.getRead(context).rawQuery("select count(*) from " + TABLE_DESKTOP, null);
        boolean hasData = false;
        // The count query always yields one row, so the check depends only on whether that count
        // is above 0.
        if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
            hasData = true;
        }
        cursor.close();
        return hasData;
    }
}
