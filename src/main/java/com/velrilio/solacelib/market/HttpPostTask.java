/*
 * Sends a form-encoded HTTP POST on whatever thread runs it and reports the outcome through one
 * callback. The constructor only stores the URL, parameter map and callback. run() encodes the map
 * with buildQuery, writes it as a UTF-8 body and, on a 200 reply, reads the whole body and passes
 * it trimmed to the callback. A non-200 reply or an exception becomes a string starting with
 * "M999:" instead, and the connection is disconnected before the callback fires.
 */
package com.velrilio.solacelib.market;

import android.net.Uri;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import timber.log.Timber;

public class HttpPostTask implements Runnable {

    ResponseCallback callback;
    private String url;

    HashMap<String, String> params;


    public HttpPostTask(String url, HashMap<String, String> params, ResponseCallback callback) {
        this.url = url;
        this.params = params;
        this.callback = callback;
    }

    /**
     * Receives either the trimmed response body or an "M999:" status string, called once per
     * run().
     */
    public interface ResponseCallback {
        public void onResponse(String response);
    }

    /**
     * Keys and values are URL encoded and joined in HashMap iteration order: {a=1, b=2}
     * gives "a=1&b=2" or "b=2&a=1". A null map gives "".
     */
    private String buildQuery(HashMap<String, String> params) {
        if (params == null) return "";
        boolean isFirst = true;
        StringBuilder builder = new StringBuilder();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (isFirst)
                isFirst = false;
            else
                builder.append("&");

            builder.append(Uri.encode(entry.getKey()));
            builder.append("=");
            builder.append(Uri.encode(entry.getValue()));
        }

        return builder.toString();
    }

    public void run() {
        HttpURLConnection conn = null;
        String statusMsg = null;
        try {
            URL url = new URL(this.url);
            conn = (HttpURLConnection) url.openConnection();
            // This logging reads params before buildQuery does, so a null map throws here and ends
            // as the exception status, not as an empty body.
            Timber.tag("solace").d("查S_27 (" + params.get("M") + ") url:" + this.url);
            Timber.tag("solace").d("查S_27 (" + params.get("M") + ")params:" + params.toString());

            String query = buildQuery(params);

            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Uri.encode output is plain ASCII, so this byte count matches the bytes the UTF-8
            // writer sends below.
            conn.setRequestProperty("Content-Length",
                    "" + query.getBytes().length);
            // A chunk length of 0 lets HttpURLConnection pick its default chunk size.
            conn.setChunkedStreamingMode(0);
            conn.connect();
            OutputStream outStream = conn.getOutputStream();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                    outStream, StandardCharsets.UTF_8));
            // With the map unchanged, this rebuilds the same string as query above.
            writer.write(buildQuery(this.params));
            writer.flush();
            writer.close();
            outStream.close();
            // Only status 200 reads the body; any other code, including other 2xx codes, becomes
            // "M999: No Answer".
            if (conn.getResponseCode() == 200) {    //正常回應
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int len = 0;
                // The whole body is collected before decoding, so a multi-byte UTF-8 character
                // split across two 1024-byte reads still decodes intact.
                while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                outputStream.flush();
                byte[] responsebytes = outputStream.toByteArray();
                String serverResponse = new String(responsebytes, StandardCharsets.UTF_8);
                statusMsg = serverResponse.trim();
            } else {
                statusMsg = "M999: No Answer";
            }
        } catch (Exception e) {
            // Only the exception class name is kept, e.g. "M999: HttpPost
            // Exception:java.net.UnknownHostException".
            statusMsg = "M999: HttpPost Exception:" + e.getClass().getName();

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // statusMsg is set on every path that reaches this point, and the callback runs after
        // disconnect on the same thread as run().
        if (callback != null)
            callback.onResponse(statusMsg);
    }
}
