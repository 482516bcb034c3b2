/*
 * Runs one HTTP form POST on its own thread. setRequest or setRequestMap supplies the URL and
 * body, setBig5 picks the charset for decoding the reply, and setCallback sets the receiver, all
 * before start(). run() calls post() and hands the result to the callback together with this
 * thread's id. Exceptions yield text starting with "M999", which run() also reports as a local
 * "MsgSolaceError" broadcast. A non-200 status yields null.
 */
package com.velrilio.solacelib.market;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpRequest extends Thread {
    private String url;
    private String body;
    private String charset;
    private Context context;
    /**
     * Affects only how the response is decoded. The body is written with the platform default
     * charset.
     */
    private boolean big5Encoding;
    String tag;
    private HttpRequest.ResponseCallback callback;

    public HttpRequest(Context context, String tag) {
        this.url = "";
        this.charset = "UTF-8";
        this.big5Encoding = false;
        this.callback = null;
        this.context = context;
        this.tag = tag;
        this.body = "";
    }

    /**
     * For status 200, returns the body with each line ended by "\n" and the whole text trimmed.
     * Any other status returns null, and any exception returns "M999: HttpPost Exception:" plus
     * the exception class name. An opened connection is disconnected in finally.
     */
    private String post() {
        HttpURLConnection conn = null;

        String rspString;
        try {
            try {
                URL url = new URL(this.url);
                conn = (HttpURLConnection) url.openConnection();
                this.charset = this.big5Encoding ? "big5" : "UTF-8";
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(30000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", "" + this.body.getBytes().length);
                // A chunk length of 0 asks HttpURLConnection for its default chunk size.
                conn.setChunkedStreamingMode(0);
                conn.connect();
                OutputStream outStream = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outStream));
                writer.write(this.body);
                writer.flush();
                writer.close();
                outStream.close();
                // Other statuses fall through to return null without reading the error stream.
                if (conn.getResponseCode() == 200) {
                    InputStream in = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, this.charset));
                    StringBuffer sb = new StringBuffer();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                        sb.append("\n");
                    }

                    reader.close();
                    // trim() also removes the newline appended after the last line.
                    rspString = sb.toString().trim();
                    return rspString;
                }

                rspString = null;
            } catch (Exception e) {
                // run() checks this "M999" prefix to decide whether to send the error broadcast.
                return "M999: HttpPost Exception:" + e.getClass().getName();
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }

        }

        return rspString;
    }

    /**
     * Joins pairs as key=value with '&' in HashMap iteration order. Keys and values are URL
     * encoded. A null map gives an empty body.
     */
    private String buildQuery(HashMap<String, String> params) {
        if (params == null) {
            return "";
        } else {
            StringBuilder query = new StringBuilder();
            boolean isFirst = true;
            Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();

            while (iter.hasNext()) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    query.append("&");
                }

                Map.Entry<String, String> entry = iter.next();
                query.append(Uri.encode(entry.getKey()));
                query.append("=");
                query.append(Uri.encode(entry.getValue()));
            }

            return query.toString();
        }
    }

    public void setCallback(HttpRequest.ResponseCallback cb) {
        this.callback = cb;
    }

    /**
     * The body is sent unchanged under the form-urlencoded content type, so it must already be
     * encoded.
     */
    public void setRequest(String url, String tbody) {
        this.url = url;
        this.body = tbody;
    }

    /**
     * An exception while encoding leaves an empty body rather than a partial one.
     */
    public void setRequestMap(String url, HashMap<String, String> tbody) {
        this.url = url;

        try {
            this.body = this.buildQuery(tbody);
        } catch (Exception e) {
            this.body = "";
            e.printStackTrace();
        }

    }

    public void setBig5(boolean isBig5) {
        this.big5Encoding = isBig5;
    }

    @Override
    public void run() {
        super.run();
        String response = this.post();
        if (response != null && response.startsWith("M999")) {
            Intent intentMsgSolaceError = new Intent("MsgSolaceError");
            intentMsgSolaceError.putExtra("TAG", ".Send.HttpRequest");
            intentMsgSolaceError.putExtra("ErrorMsg", this.tag + " url:" + this.url);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this.context).sendBroadcast(intentMsgSolaceError);
        }

        // The field is copied to a local first, so the null check and the call see the same
        // callback.
        HttpRequest.ResponseCallback callback = this.callback;
        if (callback != null) {
            callback.onResponse(this.getId(), response);
        }

    }

    public interface ResponseCallback {
        void onResponse(long threadId, String response);
    }
}
