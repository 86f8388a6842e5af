/*
 * Builds a form-encoded query from postData in doInBackground and sends it either as a GET query
 * string or as a POST body. It returns the whole response body decoded as UTF-8. Any exception
 * gives "" instead, including an HTTP error status, for which getInputStream throws. onPostExecute
 * then hands the body, the secondcase label and the marker "0" to listener on the UI thread, so
 * listeners must treat an empty body as failure.
 */
package meldatia.yemoney.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

// sends postData to the URL of request (buildRequest's array: url, method) and hands the body to the listener
public class ServerTask extends AsyncTask<String, Void, String> {
    public ResponseListener listener;
    private HashMap<String, String> postData;
    private String secondcase;

    public ServerTask(Context context, HashMap<String, String> postData, Object unused1, Object unused2, String secondcase) {
        this.postData = postData;
        this.secondcase = secondcase;
    }

    @Override
    protected String doInBackground(String... request) {
        try {
            StringBuilder query = new StringBuilder();
            // HashMap iteration order is unspecified, so parameters may come in any order:
            // {username=a b, password=x&y} encodes to username=a+b and password=x%26y joined by
            // "&". A null value makes encode throw, which ends in the empty result.
            for (Map.Entry<String, String> entry : postData.entrySet()) {
                if (query.length() > 0) {
                    query.append("&");
                }
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            String url = request[0];
            String method = request[1];
            // Methods other than GET and POST send no parameters at all.
            if (method.equals("GET")) {
                url += "?" + query;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (method.equals("POST")) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(query.toString().getBytes("UTF-8"));
                out.close();
            }
            // The body is read in 4096-byte chunks until read returns -1, so an answer of any
            // length is kept whole before decoding.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            connection.disconnect();
            return body.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected void onPostExecute(String body) {
        // The listener must have been set before execute; this call runs on the UI thread with
        // whatever body doInBackground returned.
        listener.onDataResponse(body, secondcase, "0");
    }
}
