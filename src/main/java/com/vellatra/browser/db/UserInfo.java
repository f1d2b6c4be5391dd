/*
 * Maps User objects to rows of the user_info table through DatabaseHelper, using getInstance for
 * writes and getRead for reads. saveData inserts a row, updateData rewrites the row whose u_id
 * matches, getData folds all rows into one User, deleteTable clears the table and hasData counts
 * rows. Both saveData and updateData copy the same five fields.
 */
package com.vellatra.browser.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellatra.browser.model.User;

public class UserInfo {

    private Context mContext;

    private static final String TABLE_USER = "user_info";

    public UserInfo(Context context) {
        this.mContext = context;
    }

    /**
     * 保存数据
     */
    public void saveData(User user) {
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        ContentValues values = new ContentValues();
        values.put("u_id", user.getId());
        values.put("u_name", user.getName());
        values.put("u_pic", user.getPic());
        values.put("u_mobile", user.getMobile());
        values.put("u_nickname", user.getNickname());
        // Insert does not check for an existing u_id, so calling this for a user already stored
        // can add a second row if the table allows it.
        db.insert(TABLE_USER, null, values);
    }

    /**
     * 更新
     */
    public void updateData(User user) {
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        ContentValues values = new ContentValues();
        values.put("u_id", user.getId());
        values.put("u_name", user.getName());
        values.put("u_pic", user.getPic());
        values.put("u_mobile", user.getMobile());
        values.put("u_nickname", user.getNickname());
        // The match is on u_id, and u_id is also in values, so it is rewritten with the same
        // value; if no row matches, nothing is written.
        db.update(TABLE_USER, values, "u_id = ?", new String[]{user.getId()});
    }

    /**
     * 用户数据
     */
    public User getData() {
        SQLiteDatabase db = DatabaseHelper.getRead(mContext);
        String sql = "select * from " + TABLE_USER;
        Cursor cursor = db.rawQuery(sql, null);
        return parseCursor(cursor);
    }

    /**
     * Every row overwrites the same User fields, so with two rows the second row's values are
     * returned, and with no rows a User with unset fields comes back instead of null.
     */
    private User parseCursor(Cursor cursor) {
        User user = new User();
        while (cursor.moveToNext()) {
            user.setId(cursor.getString(cursor.getColumnIndex("u_id")));
            user.setName(cursor.getString(cursor.getColumnIndex("u_name")));
            user.setMobile(cursor.getString(cursor.getColumnIndex("u_mobile")));
            user.setPic(cursor.getString(cursor.getColumnIndex("u_pic")));
            user.setNickname(cursor.getString(cursor.getColumnIndex("u_nickname")));
        }
        // The cursor is closed here, so getData's caller never holds it.
        cursor.close();
        return user;
    }

    //删除表
    public void deleteTable() {
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        // A null where clause removes every user row and keeps the table.
        db.delete(TABLE_USER, null, null);
    }

    //检查是否有数据
    public boolean hasData() {
        boolean has = false;
        SQLiteDatabase db = DatabaseHelper.getRead(mContext);
        String sql = "select count(*) from " + TABLE_USER;
        Cursor cursor = db.rawQuery(sql, null);
        // count(*) yields exactly one row; has becomes true only when at least one user row
        // exists.
        if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
            has = true;
        }
        cursor.close();
        return has;
    }
}
