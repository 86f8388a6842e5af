package meldatia.yemoney.util;

// answer of a ServerTask; params[0] "0" marks an answer from the server
public interface ResponseListener {
    /**
     * secondcase is the tag the ServerTask was built with, so one listener can tell its requests
     * apart.
     */
    void onDataResponse(String result, String secondcase, String... params);
}
