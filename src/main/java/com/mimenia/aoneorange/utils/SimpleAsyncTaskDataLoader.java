package com.mimenia.aoneorange.utils;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches one URL (params[0]) in the background after replacing every key of keyreplace in it
 * with its value, and hands the answer (body, "error" or "timeout") to processResult on the UI
 * thread.
 */
public abstract class SimpleAsyncTaskDataLoader extends AsyncTask<String, Void, String> {

    private final int mTask;
    private final HashMap<String, String> mKeyReplace;

    public SimpleAsyncTaskDataLoader(int task, HashMap<String, String> keyreplace) {
        mTask = task;
        mKeyReplace = keyreplace;
    }

    @Override
    protected String doInBackground(String... params) {
        if (params == null || params.length == 0 || params[0] == null)
            return "error";

        String url = params[0];
        if (mKeyReplace != null) {
            for (Map.Entry<String, String> entry : mKeyReplace.entrySet()) {
                if (entry.getKey() == null || entry.getKey().length() == 0)
                    continue;
                String value = entry.getValue() == null ? "" : entry.getValue();
                url = url.replace(entry.getKey(), value);
            }
        }
        return new HTTPOrHTTPSConnectAndStream().getJSONFeed(url);
    }

    @Override
    protected void onPostExecute(String result) {
        processResult(mTask, result);
    }

    public abstract void processResult(int task, String result);
}
