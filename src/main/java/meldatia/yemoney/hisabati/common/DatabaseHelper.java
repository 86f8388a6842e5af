/*
 * Opens the SQLite file at version 1 and creates the clients, currencies and operations tables the
 * first time. The rest of the accounts book uses four generic calls: select turns a raw query into
 * a list of column-name maps, and insert, update and delete report their outcome as a boolean.
 */
package meldatia.yemoney.hisabati.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The accounts book's database, the file "databasehisabati" that ExportImportActivity copies.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "databasehisabati", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table clients (id integer primary key autoincrement, client_name text, client_tel text, client_address text, client_trade_name text, date_created text)");
        db.execSQL("create table currencies (id integer primary key autoincrement, curr_name text)");
        db.execSQL("create table operations (id integer primary key autoincrement, op_client_id integer, op_currency_id integer, op_toyou text, op_mustyou text, op_payan text, op_date_created text, op_date_selected text, op_date_updated text, op_link text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Every row of the query, each column as text; empty when there is no row. */
    public ArrayList<HashMap<String, String>> select(String sql) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        // The SQL is run with no bound arguments, so any value in it must already be written into
        // the string.
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        while (cursor.moveToNext()) {
            HashMap<String, String> row = new HashMap<String, String>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // An integer column comes back as its text (id 7 becomes "7"), and an SQL NULL
                // maps to null rather than "".
                row.put(cursor.getColumnName(i), cursor.getString(i));
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    public boolean insert(ContentValues values, String table) {
        // SQLiteDatabase.insert returns -1 on failure, so true means a row was written.
        return getWritableDatabase().insert(table, null, values) != -1;
    }

    public boolean update(String table, ContentValues values, String where, String[] args) {
        // Update and delete return true only when at least one row matched; a where clause that
        // matches nothing gives false even though nothing failed.
        return getWritableDatabase().update(table, values, where, args) > 0;
    }

    public boolean delete(String table, String where, String[] args) {
        return getWritableDatabase().delete(table, where, args) > 0;
    }
}
