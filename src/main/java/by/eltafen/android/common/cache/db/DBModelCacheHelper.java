/*
 * Opens an SQLite database whose tables all come from one template, in which %1$s is replaced by
 * the table name, with ID, JSON and DATE columns. onCreate builds nothing, so a table exists only
 * once the template is formatted and executed. onUpgrade drops every application table.
 */
package by.eltafen.android.common.cache.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBModelCacheHelper extends SQLiteOpenHelper {

    public static final String DB_HELPER = "+++ DB Helper +++";
    /**
     * Имя файла базы данных
     */
    public static final String DATABASE_NAME = "cache.db";

    /**
     * Версия базы данных. При изменении схемы увеличить на единицу
     */
    public static final int DATABASE_VERSION = 1;

    public static final String ID_COL_NAME = "ID";
    public static final String JSON_COL_NAME = "JSON";
    public static final String DATE_COL_NAME = "DATE";

    /**
     * These indexes must follow the order of TABLE_COLUMNS and of the created columns, so cursors
     * queried with TABLE_COLUMNS can be read by index.
     */
    public static final int ID_COL_INDEX = 0;
    public static final int JSON_COL_INDEX = 1;
    public static final int DATE_COL_INDEX = 2;

    /**
     * Both SQL strings are String.format templates that need the table name as their only
     * argument.
     */
    public static final String[] TABLE_COLUMNS = {ID_COL_NAME, JSON_COL_NAME, DATE_COL_NAME};

    /**
     * Создание таблицы с файлами
     */
    public static final String CREATE_FILES_TABLE_SQL = "CREATE TABLE IF NOT EXISTS  " +
            "%1$s  (" +
            TABLE_COLUMNS[ID_COL_INDEX] + " LONG PRIMARY KEY, " +
            TABLE_COLUMNS[JSON_COL_INDEX] + " VARCHAR NOT NULL, " +
            TABLE_COLUMNS[DATE_COL_INDEX] + " LONG NOT NULL)";

    /**
     * Удаление таблицы с файлами
     */
    public static final String DROP_FILES_TABLE_SQL = "DROP TABLE IF EXISTS %1$s";

    /**
     * The name and version are passed straight to SQLiteOpenHelper; DATABASE_NAME and
     * DATABASE_VERSION are the provided values.
     */
    public DBModelCacheHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, dbName, factory, version);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // All drops run in one transaction; if any statement throws, endTransaction in finally
            // rolls them all back. The query skips sqlite_ internal tables and android_metadata.
            db.beginTransaction();
            // Every cache table made from the template is dropped; the tables are made again on use.
            Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                    + " AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null);
            try {
                while (cursor.moveToNext()) {
                    db.execSQL(String.format(DROP_FILES_TABLE_SQL, cursor.getString(0)));
                }
            } finally {
                // The cursor is closed even if a drop fails, before the transaction ends.
                cursor.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // onCreate is empty, so after an upgrade the database holds no cache tables.
        onCreate(db);
    }
}
