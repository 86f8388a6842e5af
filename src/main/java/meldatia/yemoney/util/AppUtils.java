/*
 * Shared helpers for the screens. They cover the server address and SMS number settings, alert and
 * confirm dialogs, number checks, contact-name lookup and the private "appcache" preferences. The
 * login answer is kept there as JSON under "login": LoginActivity writes it with saveCache,
 * getUserData and isLoggedIn read it back as a text map, and updateBalance rewrites its balance
 * field in place. jsonToList and toMap turn server JSON into the list-of-string-maps form used
 * elsewhere.
 */
package meldatia.yemoney.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;

public class AppUtils {
    // the payments server's address (the stand-in in stubs/ on this machine by default)
    public static String serverUrl = "http://127.0.0.1:8080/";
    // the key some requests send
    public static String apiKey = "";
    // the service's SMS number (a setting like serverUrl; 5554 by default, an Android emulator's own number)
    public static String smsNumber = "5554";

    /**
     * The cast means the activity must be an AppCompatActivity that has a support action bar.
     */
    public static void setActionBarTitle(Activity activity, String title, String screenKey) {
        ((AppCompatActivity) activity).getSupportActionBar().setTitle(title);
    }

    public static boolean isLoggedIn(Context context) {
        // A missing token key and an empty token both count as logged out.
        String token = getUserData(context).get("token");
        return token != null && !token.isEmpty();
    }

    // the login answer kept by saveCache(context, "login", json), every value as text
    public static HashMap<String, String> getUserData(Context context) {
        try {
            // With nothing stored, the default "{}" parses to an empty map; only stored text that
            // is not a JSON object reaches the catch.
            return toMap(new JSONObject(prefs(context).getString("login", "{}")));
        } catch (JSONException e) {
            // nothing kept
            return new HashMap<>();
        }
    }

    public static String[] buildRequest(String path, String method) {
        // No separator is added, so serverUrl must end with "/"; ServerTask reads index 0 as the
        // URL and index 1 as the method.
        return new String[]{serverUrl + path, method};
    }

    public static boolean isNumeric(String str) {
        // Accepts an optional minus, then digits, then an optional dot followed by at least one
        // digit: "12" and "-3.5" pass, while "1.", ".5", "+2", "" and null fail.
        return str != null && str.matches("-?\\d+(\\.\\d+)?");
    }

    public static boolean isInteger(String str) {
        try {
            // parseInt accepts "+5" but rejects null, "1.5" and values outside int range such as
            // "3000000000", all of which give false.
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static void showDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("موافق", null)
                .show();
    }

    public static void showConfirmDialog(Context context, String serviceType, String title, String details, String amount,
                                         String numberAndName, Callable<Void> onConfirm) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(details + "\n" + "المبلغ: " + amount + "\n" + "الرقم: " + numberAndName + "\n" + "هل توافق؟")
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // This runs on the UI thread and only after the positive button; any
                            // exception it throws is printed and swallowed, and the dialog closes
                            // anyway.
                            onConfirm.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("الغاء", null)
                .show();
    }

    // the name the phone's contacts give the number, "" when there is none or READ_CONTACTS is not granted
    public static String getContactName(String number, Context context) {
        // The contacts provider needs READ_CONTACTS, so the check comes before any query; an empty
        // number also returns "" without a query, and a null number would throw here.
        if (number.isEmpty() || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        String name = "";
        // Uri.encode keeps characters such as "+" and spaces from breaking the lookup path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // When several contacts share the number, only the first row's name is used.
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    public static boolean checkContactsPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // This returns false at once; the user's answer arrives later through the activity's
        // permission callback (request code 1), so the caller has to try again after a grant.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 1);
        return false;
    }

    // the answer's list under "data", every value as text
    public static ArrayList<HashMap<String, String>> jsonToList(JSONObject jsonObject) throws JSONException {
        // getJSONArray throws if "data" is missing or is not an array, and getJSONObject throws
        // for an element that is not an object; either exception reaches the caller.
        JSONArray array = jsonObject.getJSONArray("data");
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toMap(array.getJSONObject(i)));
        }
        return list;
    }

    // the object's values as text
    private static HashMap<String, String> toMap(JSONObject json) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Nested values become their JSON text, the number 10000 becomes "10000", and JSON
            // null becomes "null".
            map.put(key, json.get(key).toString());
        }
        return map;
    }

    public static void saveCache(Context context, String key, String json) {
        // apply writes to disk later, but the in-memory preferences change at once, so a
        // getUserData that follows sees the new value.
        prefs(context).edit().putString(key, json).apply();
    }

    // shows the new balance and keeps it with the user data
    public static void updateBalance(Context context, String balance, TextView view) {
        view.setText(balance);
        try {
            // Only the balance key is replaced (for example "5000" becomes "9500"), and the token
            // and other fields are kept; if the stored text doesn't parse, the view still shows
            // the value but the cache stays as it was.
            JSONObject json = new JSONObject(prefs(context).getString("login", "{}"));
            json.put("balance", balance);
            saveCache(context, "login", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String md5(String str) {
        try {
            // The result is the 16-byte digest as 32 lower-case hex characters; "%02x" pads a byte
            // such as 0x0a to "0a", and any exception gives "".
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static SharedPreferences prefs(Context context) {
        // All callers share one private preferences file, so the "login" entry written by
        // LoginActivity is the same one getUserData reads.
        return context.getSharedPreferences("appcache", Context.MODE_PRIVATE);
    }
}
