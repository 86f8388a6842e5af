/*
 * Keeps named lists of string maps in one two-column table, each row stored as the map's JSON
 * text, so a saved unit or offer list can be read or counted by its name. The TABLE_* constants
 * are list names stored in the listname column, not SQLite tables.
 */
package meldatia.yemoney.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

// keeps the lists the payments screen saves: one row (as JSON) per entry, under the list's name
public class LocalStore extends SQLiteOpenHelper {
    public static final String TABLE_MOBILE_UNITS = "getmobile";
    public static final String TABLE_ADSL_UNITS = "getadslwliner";
    public static final String TABLE_WHY_UNITS = "getwhy";
    public static final String TABLE_SABA_UNITS = "getsaba";
    public static final String TABLE_MTN_UNITS = "getmtn";
    public static final String TABLE_MOBILE_OFFERS = "getmobileoffers";
    public static final String TABLE_MTN_OFFERS = "getmtnoffers";

    public LocalStore(Context context) {
        super(context, "localstore", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no key or index; lists share it and are told apart only by listname.
        db.execSQL("CREATE TABLE lists (listname TEXT, row TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveList(String table, ArrayList<HashMap<String, String>> rows) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and the inserts are one transaction, so the old list goes away only together
        // with the new rows being written; without setTransactionSuccessful, endTransaction would
        // roll both back, and an empty rows list simply clears the list.
        db.beginTransaction();
        db.delete("lists", "listname=?", new String[]{table});
        for (HashMap<String, String> row : rows) {
            ContentValues values = new ContentValues();
            values.put("listname", table);
            // A map {price=290} is stored as {"price":"290"}, so every value reads back as text.
            values.put("row", new JSONObject(row).toString());
            db.insert("lists", null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
