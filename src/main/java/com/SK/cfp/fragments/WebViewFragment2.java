/*
 * Shows a web page in a fragment and lets that page trigger native actions through markers in the
 * links it navigates to. onCreateView reads the target address from the fragment arguments or the
 * host activity's intent. For the tech event address it first asks the HTTP gateway whether the
 * client has signed an agreement, then loads the page with an ismember flag through handler. Link
 * clicks go through UrlOverrideClient, which opens marked links in an external browser, turns
 * event-add links into a CalendarSync insert, and keeps other pages inside the WebView. The
 * agreement check and the calendar insert both report back through handler messages.
 */
package com.SK.cfp.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.SK.cfp.JsonFormat.GoogleCalendarDateData;
import com.SK.cfp.JsonFormat.GoogleCalendarInsertData;
import com.SK.cfp.R;
import com.SK.cfp.calendar.CalendarSync;
import com.SK.cfp.iaAgreementJsonFormat.AgreementOutputdata;
import com.SK.cfp.iaAgreementJsonFormat.CheckAgreementData;
import com.SK.cfp.iaAgreementJsonFormat.SignedAgreementData;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.main.ClientSession;
import com.SK.cfp.util.AppUtils;
import com.SK.cfp.util.HttpWorker;
import com.google.api.client.util.DateTime;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import timber.log.Timber;

public class WebViewFragment2 extends Fragment {

    private WebView webView;
    /**
     * loadingLayout and webContainer are swapped: loading is shown until a page finishes, then the
     * web container. bottomLayout is collapsed to zero height in onCreateView.
     */
    private RelativeLayout loadingLayout,bottomLayout,webContainer;
    private AppConfig settings;
    private ClientSession session;
    /**
     * Target address from the arguments or intent extras; handler also appends the ismember query
     * to it.
     */
    private String url;
    private View rootView;
    private CalendarSync calendarHelper;

    /**
     * Returns a new instance of this fragment.
     */
    public static Fragment newInstance() {
        WebViewFragment2 fragment = new WebViewFragment2();
        return fragment;
    }

    /**
     * Posts the session ID and an agreement type to the gateway and reduces the reply to a 0/1
     * membership status sent as message 3002. Without an ID number it sends 0 at once and makes no
     * request.
     */
    void checkAgreementStatus() {
        if (session.getIdNo() != null) {
            CheckAgreementData checkData = new CheckAgreementData();
            checkData.IDNO = session.getIdNo();
            checkData.AgreeType = "AE63AC12-537E-4E5A-9D3D-200EBC2ED711";
            checkData.ClientIP = settings.getLocalIp();
            checkData.ReportType = "";
            String jsonStr = new Gson().toJson(checkData);

            final String requestUrl = settings.getHttpGatewayUrl();
            HttpWorker httpWorker = new HttpWorker();
            httpWorker.setPostData(requestUrl, jsonStr);
            httpWorker.setCallback(new HttpWorker.ResponseCallback() {

                @Override
                public void onResponse(long id, String output) {
                    // Stays 0 for a null reply, unparsable JSON, a code other than "000" or the
                    // no-data message, so any failure loads the page as a non-member.
                    int status = 0;
                    if (output != null) {
                        Gson gson = new Gson();
                        AgreementOutputdata outputData = null;

                        try {
                            outputData = gson.fromJson(output, AgreementOutputdata.class);
                        } catch (Exception e) {

                        }

                        if (outputData != null) {
                            if (outputData.Code != null && outputData.Code.equals("000")) {
                                if (outputData.Message != null && !outputData.Message.equals("查無資料")) {
                                    String messageStr = outputData.Message;
                                    JsonParser parser = new JsonParser();

                                    // Message holds a JSON array of signed records; each is
                                    // checked in turn, and one matching record with consent "Y" is
                                    // enough for status 1.
                                    JsonArray jsonArray = (JsonArray) parser.parse(messageStr);
                                    for (int i = 0; i < jsonArray.size(); i++) {
                                        SignedAgreementData signedAgreementData = gson.fromJson(jsonArray.get(i), SignedAgreementData.class);
                                        if (signedAgreementData.CustID.equals(session.getIdNo())) {
                                            String consentType = signedAgreementData.ConsentType;
                                            if (consentType != null && consentType.equals("Y")) {
                                                status = 1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Handing the result to handler makes the page load run on the thread the
                    // handler was created on, not inside the HTTP callback.
                    Message message = handler.obtainMessage(3002, status, 0);
                    handler.sendMessage(message);
                }
            });
            httpWorker.start();
        } else {
            Message message = handler.obtainMessage(3002, 0, 0);
            handler.sendMessage(message);
        }
    }

    /**
     * Builds a single Google Calendar event from the page's fields and hands it to CalendarSync
     * together with handler, which receives the result as message 3001.
     */
    public void addGoogleEvent(String summary, String description, String location, String date, String startTime, String endTime) {

        try {
            ArrayList<GoogleCalendarInsertData> events = new ArrayList<GoogleCalendarInsertData>();
            GoogleCalendarInsertData event = new GoogleCalendarInsertData();
            event.summary = summary;
            event.description = description;
            event.location = location;

            // The date and HH:mm time are joined with a fixed +08:00 offset; for example,
            // startTime "14:30" gives dateString + "T14:30:00+08:00". A malformed date or time
            // throws and is logged by the catch below.
            DateTime startDate = new DateTime(date + "T" + startTime + ":00+08:00");
            String start = startDate.toString();
            GoogleCalendarDateData startObj = new GoogleCalendarDateData();
            startObj.dateTime = start;
            // The timeZone field uses the device's zone ID, while the offset in dateTime stays
            // fixed at +08:00.
            TimeZone tz = Calendar.getInstance().getTimeZone();
            startObj.timeZone = tz.getID();
            event.start = startObj;

            DateTime endDate = new DateTime(date + "T" + endTime + ":00+08:00");
            String end = endDate.toString();
            GoogleCalendarDateData endObj = new GoogleCalendarDateData();
            endObj.dateTime = end;
            endObj.timeZone = tz.getID();
            event.end = endObj;

            // Reminders are passed as a preformatted string asking for a popup 10 minutes before
            // instead of the default reminders.
            String reminder = "{'useDefault':False,'overrides':[{'method':'popup','minutes':10},],}";
            event.reminders = reminder;

            events.add(event);
            if (events.size() > 0) {
                calendarHelper.insertEvents(events, this.handler, this.getActivity());
            }
        } catch (Exception e) {
            Timber.d(e.toString());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setDisplayZoomControls(true);

        // The back key walks the WebView history; returning false when there is no history lets
        // the activity handle back itself.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        webView.setWebViewClient(new UrlOverrideClient());

        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        // Runs once before the first draw to show the loading layout and hide the web container,
        // then removes itself so later draws keep whatever onPageFinished sets.
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                loadingLayout.setVisibility(View.VISIBLE);
                webContainer.setVisibility(View.GONE);
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        session = ClientSession.getInstance();
        settings = AppConfig.getInstance();
        calendarHelper = CalendarSync.getInstance(this.getActivity());
        rootView = inflater.inflate(R.layout.layout_webview, container, false);
        webView = (WebView) rootView.findViewById(R.id.webView);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.webview_rlLoding);
        bottomLayout = (RelativeLayout) rootView.findViewById(R.id.bottomLayout);
        webContainer = (RelativeLayout) rootView.findViewById(R.id.webView_relativelayout);
        // Setting the bottom layout's height to 0 keeps it out of view for this screen.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
        params.height = 0;
        bottomLayout.setLayoutParams(params);
        Bundle args = this.getArguments();

        // Fragment arguments take priority; the activity's intent extras are read only when there
        // are no arguments at all.
        if (args != null) {
            if (args.containsKey("URL")) {
                url = args.getString("URL");
            }
        } else {
            args = this.getActivity().getIntent().getExtras();
            if (args != null && args.containsKey("URL")) {
                url = args.getString("URL");
            }
        }

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setDisplayZoomControls(true);

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingLayout.setVisibility(View.GONE);
                webContainer.setVisibility(View.VISIBLE);
            }
        });

        // The tech event page is loaded with the member flag from the agreement check
        if (url.equals(settings.getTechEventUrl())) {
            // Loading is deferred until handler receives message 3002 with the membership status.
            checkAgreementStatus();
        } else {
            webView.loadUrl(url);
        }

        // This client replaces the one set above; both swap the loading and web layouts when a
        // page finishes.
        webView.setWebViewClient(new UrlOverrideClient());

        return rootView;
    }

    /**
     * Routes link navigation by markers in the URL: browserOpen, googleEventAdd, zoomOpen, or none
     * of them.
     */
    private final class UrlOverrideClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Everything after the marker is the external address; for example
            // "page!!browserOpen!!url=X" splits into ["page", "X"] and X opens in an outside app.
            // A marker with nothing after it falls through to the default handling.
            if (url.contains("!!browserOpen!!url=")) {
                String[] urlString = url.split("!!browserOpen!!url=");
                if (urlString.length > 1) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString[1]));
                    startActivity(i);
                    return true;
                }
            } else if (url.contains("!!googleEventAdd!!")) {
                String[] urlString = url.split("!!googleEventAdd!!");

                if (urlString.length > 1) {
                    String title = null, subscription = null, location = null;
                    String date = null, startTime = null, endTime = null;

                    try {
                        // The part after the marker is URL-decoded first, so encoded '&' or '='
                        // inside values become real separators before the split.
                        String uriStr = URLDecoder.decode(urlString[1], "UTF-8");
                        String[] params = uriStr.split("&");

                        // At least five '&'-separated pieces are needed, or nothing is added; keys
                        // that are missing stay null. Each substring offset equals its prefix
                        // length, e.g. "title=" is 6 characters, so "title=Meet" gives "Meet".
                        if (params.length >= 5) {
                            for (String param : params) {
                                if (param.startsWith("title=")) {
                                    title = param.substring(6);
                                } else if (param.startsWith("subscription=")) {
                                    subscription = param.substring(13);
                                } else if (param.startsWith("location=")) {
                                    location = param.substring(9);
                                } else if (param.startsWith("date=")) {
                                    date = param.substring(5);
                                } else if (param.startsWith("starttime=")) {
                                    startTime = param.substring(10);
                                } else if (param.startsWith("endtime=")) {
                                    endTime = param.substring(8);
                                }
                            }

                            // Events are only inserted when CalendarSync holds an authorized
                            // state; otherwise the user sees the not-authorized alert.
                            if (calendarHelper.getAuthState() != null && calendarHelper.getAuthState().isAuthorized()) {
                                addGoogleEvent(title, subscription, location, date, startTime, endTime);
                            } else {
                                AppUtils.showAlert(1, getResources().getString(R.string.google_not_auth_title), getResources().getString(R.string.google_not_auth_content), getActivity());
                            }
                        }
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The link is consumed even when parsing failed, so the WebView never
                    // navigates to an event-add address.
                    return true;
                }
            } else if (!url.contains("!!zoomOpen!!")) {
                view.loadUrl(url);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingLayout.setVisibility(View.GONE);
            webContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives 3001 from the calendar insert and 3002 from checkAgreementStatus.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int type;

            switch (msg.what) {
                // arg1 is the insert result: 0 shows the added-to-calendar toast, 1 the
                // not-authorized alert, and any other value is ignored.
                case 3001:
                    type = msg.arg1;
                    if (type == 0) {
                        AppUtils.showToast(getActivity(), "已增加到行事曆", Toast.LENGTH_SHORT);
                    } else if (type == 1) {
                        AppUtils.showAlert(1, getResources().getString(R.string.google_not_auth_title), getResources().getString(R.string.google_not_auth_content), getActivity());
                    }
                    break;
                case 3002:
                    type = msg.arg1;
                    // arg1 is the 0/1 membership status, so the page loads as url + "?ismember=1"
                    // or "?ismember=0".
                    webView.loadUrl(url + "?ismember=" + type);
                    break;
                default:
                    break;
            }
        }
    };
}
