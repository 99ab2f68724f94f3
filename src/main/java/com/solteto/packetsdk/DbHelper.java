/*
 * Thin SQLiteOpenHelper wrapper for inserting, deleting and updating rows matched on one key
 * column. Its onCreate and onUpgrade do nothing, so it creates no tables of its own and uses
 * whatever the database file already holds.
 */
package com.solteto.packetsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
 * 类型，帮助类
 */

public class DbHelper extends SQLiteOpenHelper {
    /**
     * Taken from Core once, when this class is first loaded.
     */
    private static final String DATABASE_NAME = Core.getDbName();
    private static final int DATABASE_VERSION = 1;


    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /*
     * 设置名称：insert
     * 设置用途：插入一条数据
     * 参数介绍：String tableName, ContentValues cv
     */

    public long insert(String tableName, ContentValues cv) {
        // The new row id, or -1 when SQLite reports an error.
        long row = getWritableDatabase().insert(tableName, null, cv);
        return row;
    }

    /*
     * 设置名称：delete
     * 设置用途：删除一条数据
     * 参数介绍：String tableName, String key, String val
     */

    public void delete(String tableName, String key, String val) {
        SQLiteDatabase db = getWritableDatabase();
        // Only the value is bound as a ? argument; the column name is placed into the SQL text as
        // given.
        String where = key + "=?";
        String[] whereValue = {val};
        db.delete(tableName, where, whereValue);
    }

    /*
     * 设置名称：update
     * 设置用途：更新数据
     * 参数介绍：String tableName, ContentValues cv, String key, String val
     */

    public int update(String tableName, ContentValues cv, String key, String val) {
        SQLiteDatabase db = getWritableDatabase();
        String where = key + "=?";
        String[] whereValue = {val};
        // Number of rows changed, 0 when no row matches.
        int res = db.update(tableName, cv, where, whereValue);
        return res;
    }
}
