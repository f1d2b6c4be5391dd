/*
 * Stores collected pages in the collect_info table, mapping each CollectModel's title, date, url
 * and image to the matching c_ columns. Reads turn rows back into models through parseCursor.
 * Every method asks DatabaseHelper for its one shared SQLiteDatabase handle, so no connection is
 * opened or closed here. Rows are keyed by the autoincrement c_id, which updates and single
 * deletes match against the model's id.
 */
package com.vellatra.browser.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellatra.browser.model.CollectModel;

import java.util.ArrayList;

public class CollectInfo {

    private Context context;

    /**
     * Must equal the table name created in DatabaseHelper.onCreate, because every query here uses
     * it as written.
     */
    private static final String TABLE_COLLECT = "collect_info";

    public CollectInfo(Context context) {
        this.context = context;
    }


    /**
     * c_id is left out so SQLite assigns the next autoincrement key. The row id returned by insert
     * is not kept, so the model only gets its id when it is read back.
     */
    public void saveData(CollectModel model) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("c_title", model.getTitle());
        values.put("c_date", model.getDate());
        values.put("c_url", model.getUrl());
        values.put("c_image", model.getImage());
        db.insert(TABLE_COLLECT, null, values);
    }

    public void updateData(CollectModel model) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("c_title", model.getTitle());
        values.put("c_date", model.getDate());
        values.put("c_url", model.getUrl());
        values.put("c_image", model.getImage());
        // The int id becomes a string bind argument: id 7 gives "7" and matches the row whose c_id
        // is 7. If no row matches, nothing changes.
        db.update(TABLE_COLLECT, values, "c_id = ?", new String[]{model.getId() + ""});
    }

    public ArrayList<CollectModel> getCollect() {
        // There is no ORDER BY, so rows come back in whatever order SQLite scans them.
        Cursor cursor = DatabaseHelper.getRead(context).rawQuery("select * from collect_info", null);
        return parseCursor(cursor);
    }

    private ArrayList<CollectModel> parseCursor(Cursor cursor) {
        ArrayList<CollectModel> models = new ArrayList<>();
        // The cursor starts before the first row, so an empty table gives an empty list, not null.
        while (cursor.moveToNext()) {
            CollectModel model = new CollectModel();
            model.setId(cursor.getInt(cursor.getColumnIndex("c_id")));
            model.setTitle(cursor.getString(cursor.getColumnIndex("c_title")));
            model.setDate(cursor.getString(cursor.getColumnIndex("c_date")));
            model.setUrl(cursor.getString(cursor.getColumnIndex("c_url")));
            model.setImage(cursor.getString(cursor.getColumnIndex("c_image")));
            models.add(model);
        }
        cursor.close();
        return models;
    }


    public void deleteTable() {
        // A null where clause removes every row but keeps the table itself.
        DatabaseHelper.getInstance(context).delete(TABLE_COLLECT, null, null);
    }

    public void deleteTable(CollectModel model) {
        DatabaseHelper.getInstance(context).delete(TABLE_COLLECT, "c_id = ?", new String[]{model.getId() + ""});
    }


    /**
     * 检测表中是否有数据
     *
     * @return 有数据返回true
     */
    public boolean hasData() {
        Cursor cursor = DatabaseHelper.getRead(context).rawQuery("select count(*) from " + TABLE_COLLECT, null);
        boolean hasData = false;
        // count(*) always returns exactly one row, so moveToFirst succeeds. An empty table yields
        // 0, and the method returns false.
        if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
            hasData = true;
        }
        cursor.close();
        return hasData;
    }
}
