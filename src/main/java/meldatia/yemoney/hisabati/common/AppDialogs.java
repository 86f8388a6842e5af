package meldatia.yemoney.hisabati.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import meldatia.yemoney.util.AppUtils;

/**
 * The accounts book's table names and small helpers; the message dialog and the number check are
 * AppUtils' own.
 */
public class AppDialogs {
    /**
     * These names match the create statements in DatabaseHelper.onCreate.
     */
    public static final String TABLE_CLIENTS = "clients";
    public static final String TABLE_CURRENCIES = "currencies";
    public static final String TABLE_OPERATIONS = "operations";

    public static void showMessage(Context context, String title, String message) {
        AppUtils.showDialog(context, title, message);
    }

    public static boolean isNumeric(String text) {
        return AppUtils.isNumeric(text);
    }

    /** The id at the name's index, "0" when the name is not there. */
    public static String lookupId(String name, String[] names, String[] ids) {
        // names and ids are parallel arrays, so index i of one belongs to index i of the other. A
        // duplicate name gives the first one's id. name must not be null.
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i])) {
                return ids[i];
            }
        }
        return "0";
    }

    /** The file path of a picked file: a file: uri's path, a content: uri through its data column. */
    public static String getPath(Context context, Uri uri) {
        // A content: uri is read through its "_data" column. It gives null when the query returns
        // no cursor or no row.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String path = null;
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                }
                cursor.close();
            }
            return path;
        }
        // Any other scheme returns the uri's own path.
        return uri.getPath();
    }
}
