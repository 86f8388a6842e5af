package meldatia.yemoney.hisabati.common;

/**
 * The two steps of a BackgroundLoader: fetchInBackground runs off the UI thread, onLoadFinished
 * runs on it afterwards, both with the key the loader was built with.
 */
public interface LoadCallback {
    /**
     * Runs on a worker thread, so it must not touch views.
     */
    void fetchInBackground(String key);

    void onLoadFinished(String key, String result);
}
