/*
 * Holds one process-wide session: the login id and password, a map of string parameters from which
 * the connection URLs, token and CA login URL are read, and an index of feed items. The
 * credentials default to "Client" unless AppConfig supplies decrypted values, and their setters
 * also write through to AppConfig. sendNotice posts the credentials with a notice to the push API
 * on a worker and, for type A5, stores in AppConfig whether the reply's RCode was "000".
 */
package com.SK.cfp.main;

import com.SK.cfp.util.FeedIndex;
import com.SK.cfp.util.FeedItem;
import com.SK.cfp.util.HttpWorker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ClientSession {
    private String loginId = "Client";

    private String loginPw = "Client";
    /**
     * Created lazily by getInstance; after clearInstance, the next getInstance builds a new
     * session and reads the credentials from AppConfig again.
     */
    private static ClientSession instance;
    private boolean enabled = false;
    private int mode = 1;
    private FeedIndex feedIndex = new FeedIndex();

    private HashMap<String, String> params = new HashMap<String, String>();
    private String caLoginUrl = null;
    private boolean sendActivity;

    /**
     * Each credential is replaced only when AppConfig returns a non-null value; otherwise the
     * "Client" default stays.
     */
    public ClientSession() {
        if (AppConfig.getInstance().getDecryptedLoginId() !=null) {
            loginId = AppConfig.getInstance().getDecryptedLoginId();
        }
        if (AppConfig.getInstance().getDecryptedLoginPw() !=null) {
            loginPw = AppConfig.getInstance().getDecryptedLoginPw();
        }
        sendActivity = false;
    }

    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    public static ClientSession getInstance() {
        if (instance == null) {
            instance = new ClientSession();
        }
        return instance;
    }

    public String getLoginId() {
        return loginId;
    }


    /**
     * An absent key yields an empty string, so getGwUrl, getToken, getIdNo and getPrecheckUrl
     * return "" rather than null when a parameter was never stored.
     */
    public String getParam(String key) {
        if (params.containsKey(key)) {
            return params.get(key);
        } else {
            return "";
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void addItem(FeedItem item) {
        feedIndex.addItem(item);
    }

    public void putParam(String key, String value) {
        if (params.containsKey(key)) {
            params.remove(key);
        }
        params.put(key, value);

    }

    public void sendNotice(final String type, String qFlag, String dUnique) {
        final AppConfig mAppCfg = AppConfig.getInstance();
        String apiUrl = mAppCfg.getApiHost() + mAppCfg.getPushApiPath(5);
        // Each variable value is URL-encoded as UTF-8, while AId is a fixed value.
        String postData ="UId="+encodeParam(loginId)+"&UPwd="+encodeParam(loginPw)+"&AId=FUTMSG&DType="+encodeParam(type)+"&QFlag="+encodeParam(qFlag)+"&DUnique="+encodeParam(dUnique);
        HttpWorker worker = new HttpWorker ();
        worker.setPostData(apiUrl, postData);
        worker.setCallback(
                new HttpWorker.ResponseCallback()
                {
                    @Override
                    public void onResponse(long startTime, String response)
                    {
                        AppConfig mAppCfg = AppConfig.getInstance();

                        boolean result = false;
                        try {
                            JSONObject jo = new JSONObject(response);
                            // The result is true only when RCode is exactly "000". A body that is
                            // not JSON, or one without RCode, throws JSONException, which is
                            // caught and leaves the result false.
                            result = jo.getString("RCode").equals("000");
                        } catch (JSONException ex) {
                            Timber.d("轉換JsonOBJ錯誤 : %s", ex.toString());
                            ex.printStackTrace();
                        }
                        // Only type A5 records the result, and it goes to AppConfig, not to this
                        // object's sendActivity field.
                        if (type.equals("A5")) mAppCfg.setIsSendActivity(result);
                    }
                });
        worker.start();
    }
    private static String encodeParam(String value) {
        try {
            // String.valueOf turns a null value into the text "null" before encoding. UTF-8 is
            // always supported by Java, so the checked exception is only rethrown as unchecked.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void removeItem(FeedItem item) {

    }

    public String getLoginPw() {
        return loginPw;
    }

    public void setLoginId(String id) {
        // AppConfig is updated before the field, so a session created later picks up the same id.
        AppConfig.getInstance().setLoginId(id);
        this.loginId = id;
    }

    public void setSendActivity (boolean isSend) {
        this.sendActivity = isSend;
    }

    public Vector<FeedItem> getItems() {
        return feedIndex.getOfItems();
    }

    public void setLoginPw(String pw) {
        AppConfig.getInstance().setLoginPw(pw);
        this.loginPw = pw;
    }


    /**
     * In test mode a fixed URL is returned; otherwise the "sol_check" parameter is used, or ""
     * when it is absent.
     */
    public String getPrecheckUrl() {
      if (AppConfig.getInstance().isTestMode()) {
        return "http://203.0.113.75/SubManagerPreCheck/";
      } else {
        return getParam("sol_check");
      }
    }

    public String getToken() {
        return getParam("Token");
    }

    public String getIdNo() {
        return getParam("IDNO");
    }

    public String getGwUrl() {
        return getParam("sol_gw");
    }

    /**
     * When no URL is cached, CA_STATUS is split on commas and the second part is returned with
     * braces removed: "A,{B},C" gives "B", while a value with no comma, including a missing
     * parameter, gives "".
     */
    public String getCaLoginUrl() {
        if (caLoginUrl != null) {
            return caLoginUrl;
        } else {
            String msg = getParam("CA_STATUS");
            String[] s = msg.split(",");
            if (s.length >= 2) {
                return s[1].replaceAll("\\{", "").replaceAll("\\}", "");

            } else {
                return "";
            }
        }

    }

    public boolean isSendActivity() {
        return sendActivity;
    }


    public int getMode() {
        return mode;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
