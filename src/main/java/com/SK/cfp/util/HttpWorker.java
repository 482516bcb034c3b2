/*
 * Runs one HTTP GET or POST on its own thread and hands the response text to a callback. Configure
 * it before start(): setUrl selects GET, setPostData selects POST, and the last one called wins.
 * setJsonBody and setBig5 adjust the request content type and how the response is decoded. run()
 * calls the callback on the worker thread with the thread id. Failures never throw to the caller
 * and instead come back as strings starting with [M999].
 */
package com.SK.cfp.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

public class HttpWorker extends Thread {


    private int mode;  //0=http get 1=http post


    private String url = "";

    /**
     * Sent only in POST mode. A null body sends neither a body nor a Content-Length.
     */
    private String postBody;

    private boolean jsonBody;

    private boolean big5 = false;

    /**
     * Used only to write the POST body. Responses are decoded by a local choice between UTF-8 and
     * big5.
     */
    private String encoding = "UTF-8";

    private ResponseCallback callback = null;

    public void setCallback(ResponseCallback listener) {
        this.callback = listener;
    }

    /**
     * Http get
     */
    public void setUrl(String url) {
        this.url = url;
        mode = 0;
    }

    /**
     * Http post
     */
    public void setPostData(String url, String postData) {
        this.url = url;
        this.postBody = postData;
        mode = 1;
    }


    public void setJsonBody(boolean jsonBody) {
        this.jsonBody = jsonBody;
    }

    public void setBig5(boolean big5) {
        this.big5 = big5;
    }


    /**
     * If no setter was called, mode stays 0 and the empty url makes httpGet fail, so the callback
     * gets the HttpGet exception string.
     */
    @Override
    public void run() {
        super.run();
        String response = "";
        if (mode == 0) {
            response = httpGet();
        } else if (mode == 1) {
            response = httpPost();
        }
        if (callback != null) {
            // getId() is this thread's id, which lets one callback tell several workers apart.
            callback.onResponse(this.getId(), response);
        }
    }


    /**
     * Returns the body with every line, including the last, ended by a newline. Any status other
     * than 200, such as 204 or 404, gives "[M999] Web Response Error Code:" plus the code. Any
     * exception, including a timeout after 15 seconds, gives the HttpGet exception string.
     */
    private String httpGet() {
        URL url = null;
        InputStream is = null;
        BufferedReader bufferReader = null;
        HttpURLConnection connection = null;
        String result = null;
        try {
            url = new URL(this.url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            StringBuffer buffer = new StringBuffer();
            String encoding = "UTF-8";
            if (big5) {
                encoding = "big5";
            }
            int code = connection.getResponseCode();
            if (code == 200) {
                is = connection.getInputStream();
                bufferReader = new BufferedReader(new InputStreamReader(is, encoding));
                String line = "";
                while ((line = bufferReader.readLine()) != null) {
                    buffer.append(line).append("\n");
                }
                bufferReader.close();
                result = buffer.toString();
            } else {
                result = "[M999] Web Response Error Code:" + code;
                Timber.d("Web Response Error:%s", code);
            }
        } catch (Exception exp) {
            result = "[M999] HttpGet Exception.";
            Timber.d("HttpGet Exception:%s", exp.toString());
        } finally {
            if (connection != null) {
                // Disconnect runs on every path, so the connection is released even after an
                // exception.
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Same result rules as httpGet, but with 30-second timeouts and the HttpPost exception string.
     */
    private String httpPost() {
        URL url = null;
        InputStream is = null;
        BufferedReader bufferReader = null;
        HttpURLConnection connection = null;
        String result = null;
        try {
            url = new URL(this.url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // The content type follows setJsonBody, and the default is form encoding.
            if (jsonBody) {
                connection.setRequestProperty("Content-Type", "application/json");
            } else {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            if (postBody != null) {
                connection.setRequestProperty("Content-Length", Integer.toString(postBody.getBytes().length));
            }
            // A chunk length of 0 lets HttpURLConnection pick its default chunk size.
            connection.setChunkedStreamingMode(0);
            connection.connect();
            // The body is written after connect() and before getResponseCode(), which completes
            // the request and reads the status.
            if (postBody != null) {
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, encoding));
                writer.write(postBody);
                writer.flush();
                writer.close();
                os.close();
            }
            StringBuffer buffer = new StringBuffer();
            String encoding = "UTF-8";
            if (big5) {
                encoding = "big5";
            }
            int code = connection.getResponseCode();
            if (code == 200) {
                is = connection.getInputStream();
                bufferReader = new BufferedReader(new InputStreamReader(is, encoding));
                String line = "";
                while ((line = bufferReader.readLine()) != null) {
                    buffer.append(line + "\n");
                }
                bufferReader.close();
                result = buffer.toString();
            } else {
                result = "[M999] Web Response Error Code:" + code;
                Timber.d("Web Response Error:%s", code);
            }
        } catch (Exception exp) {
            result = "[M999] HttpPost Exception.";
            Timber.d("HttpPost Exception:%s", exp.toString());
            exp.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }


    /**
     * Receives the thread id and the response text, once per run and on the worker thread.
     */
    public interface ResponseCallback {
        void onResponse(long id, String response);
    }
}
