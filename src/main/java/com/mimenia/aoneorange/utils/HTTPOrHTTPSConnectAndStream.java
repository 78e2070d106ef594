/*
 * Both public request methods go through request. It checks and cleans the URL, opens a connection
 * by scheme, sets the timeouts, writes a POST body, rejects non-2xx statuses and reads the reply
 * as UTF-8. checkNwConnection is a separate static check that callers can make before a request.
 */
package com.mimenia.aoneorange.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Blocking HTTP(S) requests for the app's web services. Callers run it off the UI thread.
 * Each request answers the response body, or "error" (bad URL, connection failure, non-2xx
 * status) or "timeout" (connect or read timed out).
 */
public class HTTPOrHTTPSConnectAndStream {

    /**
     * Callers compare results against these exact strings, so changing them would break their
     * failure checks.
     */
    private static final String ERROR = "error";
    private static final String TIMEOUT = "timeout";
    /**
     * The connect step and each blocking read wait up to 15 000 ms before a timeout is reported.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 15000;

    public String getJSONFeed(String url) {
        return request(url, "GET", null, null);
    }

    public String getJSONFeedByPostMethod(String url, String body, String contentType) {
        return request(url, "POST", body, contentType);
    }

    /**
     * True when the device has an active, connected network.
     */
    public static boolean checkNwConnection(Context context) {
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    private String request(String url, String method, String body, String contentType) {
        // A null or blank URL fails at once, without touching the network.
        if (url == null || url.trim().length() == 0)
            return ERROR;

        HttpURLConnection conn = null;
        try {
            // The callers fill placeholders without encoding; spaces (e.g. in dates) become %20.
            URL u = new URL(url.trim().replace(" ", "%20"));
            String scheme = u.getProtocol();
            if ("https".equalsIgnoreCase(scheme)) {
                conn = (HttpsURLConnection) u.openConnection();
            } else if ("http".equalsIgnoreCase(scheme)) {
                conn = (HttpURLConnection) u.openConnection();
            } else {
                // Schemes other than http and https, such as ftp, are refused.
                return ERROR;
            }
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setUseCaches(false);
            conn.setRequestMethod(method);

            if ("POST".equals(method)) {
                // The body length is counted in UTF-8 bytes, not characters; for example "é"
                // counts as 2. A null body is sent as empty.
                byte[] out = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                if (contentType != null && contentType.length() > 0)
                    conn.setRequestProperty("Content-Type", contentType);
                // A fixed-length body is sent with its Content-Length and is not buffered in
                // memory first.
                conn.setFixedLengthStreamingMode(out.length);
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(out);
                    os.flush();
                } finally {
                    os.close();
                }
            }

            // A status outside 200–299, such as 404 or 500, gives "error" and the body is not
            // read.
            int code = conn.getResponseCode();
            if (code < 200 || code > 299)
                return ERROR;

            InputStream in = conn.getInputStream();
            try {
                return readAll(in);
            } finally {
                in.close();
            }
        } catch (SocketTimeoutException e) {
            return TIMEOUT;
        } catch (IOException e) {
            return ERROR;
        } catch (RuntimeException e) {
            // e.g. an illegal character in the URL
            return ERROR;
        } finally {
            // Runs on every path, including the early returns inside the try.
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Decodes the reply as UTF-8 in 4096-character chunks until the end of the stream.
     */
    private static String readAll(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = reader.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }
}
