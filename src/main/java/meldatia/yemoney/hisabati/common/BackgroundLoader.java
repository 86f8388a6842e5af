/*
 * Runs a LoadCallback's work as an AsyncTask; the caller must set callback before execute.
 */
package meldatia.yemoney.hisabati.common;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Runs callback.fetchInBackground(key) off the UI thread, then callback.onLoadFinished(key, result)
 * on it.
 */
public class BackgroundLoader extends AsyncTask<String, Void, String> {
    public LoadCallback callback;
    private String key;

    public BackgroundLoader(Context context, HashMap<String, String> params, String key) {
        this.key = key;
    }

    @Override
    protected String doInBackground(String... args) {
        // The fetch's own outcome is not carried over, so onLoadFinished always receives "" as its
        // result.
        callback.fetchInBackground(key);
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        callback.onLoadFinished(key, result);
    }
}
