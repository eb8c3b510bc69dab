/*
 * Reads url in the background, decodes the bytes as UTF-8, then hands the text with key and
 * pageIndex to MainActivity on the main thread. The fields are read when the task runs, so they
 * must be set before execute; execute's arguments are ignored.
 */
package com.ralvetix.FLM;

import android.os.AsyncTask;

import java.net.URL;

/**
 * Reads the text at the address in url (http, https or file) in the background and hands it to
 * the engine with key and pageIndex; a read that fails hands back an empty string.
 */
public class ILScriptReadTask extends AsyncTask<String, Void, String> {
    public String key;
    public int pageIndex;
    public String url;
    public MainActivity activity;

    public ILScriptReadTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            return new String(Network.readAll(new URL(url).openStream()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected void onPostExecute(String text) {
        // Runs on the main thread after doInBackground, receiving its result.
        MainActivity.readILScriptStringFinished(key, pageIndex, text);
    }
}
