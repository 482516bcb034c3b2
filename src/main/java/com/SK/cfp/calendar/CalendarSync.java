/*
 * Signs the user in to Google Calendar with AppAuth and then posts calendar events to the user's
 * primary calendar. One shared instance holds the authorization service, the endpoint
 * configuration, the built request and the current AuthState. initialize must run
 * buildServiceConfig, buildAuthRequest and startAuthorization in that order, and setAuthState must
 * supply a state before insertEvents does anything. Inserting gets fresh tokens first, then
 * uploads every event on a background task. The task reports the outcome to the caller's Handler
 * as message 3001.
 */
package com.SK.cfp.calendar;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.SK.cfp.JsonFormat.GoogleCalendarInsertData;

import com.google.gson.Gson;

import java.util.ArrayList;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarSync {
    /**
     * Shared instance; authService is created alongside it and released with it in destroy.
     */
    private static CalendarSync instance = null;
    static AuthorizationService authService = null;
    AuthorizationRequest authRequest;
    AuthorizationServiceConfiguration serviceConfig; //需包含google auth endpoint and token endpoint
    AuthState authState;  //許可狀態

    CalendarSync(){    }

    /**
     * Only the first call creates the instance and binds authService to that activity; later calls
     * return the same object and ignore their argument until destroy runs.
     */
    public static CalendarSync getInstance(Activity mainActivity) {
        if (instance == null) {
            instance = new CalendarSync();
            authService = new AuthorizationService(mainActivity);
        }
        return instance;
    }

    /**
     * Clearing the instance lets the next getInstance build a fresh AuthorizationService after
     * this one is disposed.
     */
    public static void destroy() {
        if (instance != null) {
            instance = null;
            authService.dispose();
        }
    }

    /**
     * Reads serviceConfig, so buildServiceConfig must already have run.
     */
    public void buildAuthRequest() {
        Uri redirectUri = Uri.parse("com.sk.cfp:/oauth2callback"); //REDIRECT URI
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                serviceConfig,
                "YOUR_CLIENT_ID.apps.googleusercontent.com",
                "code",
                redirectUri);
        builder.setScopes(new String[]{"https://www.googleapis.com/auth/calendar"});
        authRequest = builder.build();
    }

    public void startAuthorization(Context context) {
        AuthorizationService service = new AuthorizationService(context);
        Intent intent = new Intent("com.SK.cfp.HANDLE_AUTHORIZATION_RESPONSE");
        // The request's hash serves as the PendingIntent request code, and the intent's action
        // names where AppAuth delivers the authorization response.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, authRequest.hashCode(), intent, 0);
        service.performAuthorizationRequest(authRequest, pendingIntent);
    }

    /**
     * Without an AuthState this returns silently, sends no handler message and shows no dialog.
     */
    public void insertEvents(ArrayList<GoogleCalendarInsertData> events,Handler handler, Activity mainActivity){
        if (authState != null) {
            authState.performActionWithFreshTokens(authService, new InsertCallback(this, mainActivity, events,handler));
        }
    }

    /**
     * Carries the events, handler and activity from insertEvents until AppAuth hands over a usable
     * access token.
     */
    class InsertCallback implements AuthState.AuthStateAction {
        final ArrayList events;
        final Handler handler;
        final Activity activity;

        InsertCallback(CalendarSync sync, Activity activity, ArrayList events, Handler handler){
            this.activity = activity;
            this.events = events;
            this.handler = handler;
        }

        @Override
        public void execute(String accessToken, String idToken, AuthorizationException e) {
            // Hands the access token to the task, which uses it as the Bearer token on every
            // request.
            new InsertEventTask(this).execute(accessToken);
        }

        /**
         * Runs the HTTP posts off the UI thread; the progress dialog is shown and dismissed on the
         * UI thread before and after.
         */
        class InsertEventTask extends AsyncTask<String, Void, Boolean> {
            final InsertCallback callback;
            ProgressDialog progressDialog;

            InsertEventTask(InsertCallback callback){
                this.callback = callback;
            }

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(callback.activity);
                progressDialog.setMessage("新增到Google行事曆...");
                // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                // The dialog is not shown over an activity that is already finishing.
                if(!callback.activity.isFinishing())
                    progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(String... strings) {
                int count = callback.events.size();
                boolean success = true;
                for(int i = 0 ; i < count ; i++) {
                    OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    Gson gson = new Gson();
                    Object data = callback.events.get(i);
                    String json = gson.toJson(data);
                    okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON, json);
                    Request request = new Request
                            .Builder()
                            .url("https://www.googleapis.com/calendar/v3/calendars/primary/events")
                            .addHeader("Authorization", String.format("Bearer %s", strings[0]))
                            .post(body)
                            .build();
                    try {
                        Response response = client.newCall(request).execute();
                        String jsonData = response.body().string();
                        try {
                            JSONObject json_obj = new JSONObject(jsonData);
                            // getString throws JSONException when the key is absent, so reaching
                            // the next line means the response reported an error. A body without
                            // "error", or one that is not JSON, leaves success unchanged.
                            json_obj.getString("error");
                            // the response carries an "error" field
                            success = false;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        // Network or I/O failures also mark the whole batch as failed.
                        success = false;
                        e.printStackTrace();
                    }
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The dialog may never have been shown if the activity was finishing, so it is
                // dismissed only when it is showing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // arg1 is 0 when every event succeeded and 1 otherwise; message 3001 identifies
                // this result to the handler.
                Message result = success ?
                        callback.handler.obtainMessage(3001, 0, 0) :
                        callback.handler.obtainMessage(3001, 1, 0);

                callback.handler.sendMessage(result);
            }
        }
    }

    public void setAuthState(AuthState state){
        authState = state;
    }

    public void buildServiceConfig() {
        serviceConfig = new AuthorizationServiceConfiguration(
                Uri.parse("https://accounts.google.com/o/oauth2/v2/auth"), //AUTHORIZATION ENDPOINT
                Uri.parse("https://www.googleapis.com/oauth2/v4/token") //TOKEN ENDPOINT
                ,null);
    }

    /**
     * Builds the configuration before the request because the request builder needs it, then
     * launches the sign-in flow.
     */
    public void initialize(Context context){
        buildServiceConfig();
        buildAuthRequest();
        startAuthorization(context);
    }

    public AuthState getAuthState(){
        return authState;
    }
}
