/*
 * Robolectric tests of IAAreaActivity's tech event web tab and agreement tabs, and of
 * MainActivity's test URL page, run against the stub host and StubServer. They reuse
 * NewsListTest's reset in setUp and log in through the real LoginTask where a member is needed.
 * The checks cover WebView loads, the WebViewClient's URL hooks, alert texts, toasts, Google
 * Calendar inserts recorded by the stub and saved preferences. DeviceTabHost and its tab spec are
 * installed as Robolectric shadows for every test in the class.
 */
package com.SK.cfp.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.SK.cfp.MainActivity;
import com.SK.cfp.R;
import com.SK.cfp.calendar.CalendarSync;
import com.SK.cfp.home.DeviceTabHost;
import com.SK.cfp.home.IAAreaActivity;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.main.ClientSession;
import com.SK.cfp.main.LoginTask;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;
import stubs.StubServer;

/** The IA area's web and agreement tabs, and the test URL page, against the stubs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceTabHost.class, DeviceTabHost.DeviceTabSpec.class})
public class WebPagesTest {

    @Before
    public void setUp() {
        NewsListTest.freshApp();
        NewsListTest.closeLeftDialog();
    }

    @After
    public void tearDown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) dialog.dismiss();
    }

    /** LoginTask as MainActivity runs it; its 1000 enables the session. */
    private static void logIn(String account, String password) {
        // A one-element array lets the anonymous handler set the flag that the lambda below polls.
        boolean[] done = {false};
        // The handler is bound to the main looper, where the login result is delivered. Any what
        // other than 1000 leaves the session disabled, and the assert after the wait then fails.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ClientSession.getInstance().setEnabled(msg.what == 1000);
                done[0] = true;
            }
        };
        // The login uses the configured app code together with the given account and password, and
        // reports through the handler above.
        new LoginTask(ClientSession.getInstance(), handler).login(AppConfig.getInstance().getAppCode(), account, password);
        assertTrue(AppHost.waitFor(() -> done[0], 20000));
        assertTrue(ClientSession.getInstance().isEnabled());
    }

    /** The IA area on a tab, as MainActivity's drawer entry 8 starts it. */
    private static FragmentActivity iaArea(int tab) {
        // setup() runs the activity through its lifecycle, so the tab named by TabIndex has built
        // its views when this returns.
        return Robolectric.buildActivity(IAAreaActivity.class, new Intent().putExtra("TabIndex", tab)).setup().get();
    }

    /** Waits for an alert with this message (a progress dialog may show first). */
    private static void assertAlert(String message) {
        // Polls until the latest alert has exactly this message. String.valueOf turns a null
        // message into text, so the comparison never throws while a progress dialog is the latest.
        assertTrue(message, AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 20000));
        // The alert is dismissed so it does not stay over the views the test uses next.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    @Test
    public void techEventTabLoadsWithTheMemberFlagAndFollowsItsHooks() throws Exception {
        // Before any login, the tech event page loads with ismember=0 added to its URL.
        WebView guest = iaArea(2).findViewById(R.id.webView);
        String event = AppConfig.getInstance().getTechEventUrl();
        assertTrue(AppHost.waitFor(() -> (event + "?ismember=0").equals(shadowOf(guest).getLastLoadedUrl()), 10000));

        // After a real login, a new activity loads the same page with ismember=1.
        logIn(StubServer.DEMO_ID, StubServer.DEMO_PW);
        FragmentActivity activity = iaArea(2);
        WebView webView = activity.findViewById(R.id.webView);
        assertTrue(AppHost.waitFor(() -> (event + "?ismember=1").equals(shadowOf(webView).getLastLoadedUrl()), 20000));

        // The browserOpen hook returns true, so the WebView does not load it. The text after url=
        // becomes an ACTION_VIEW intent started for a result.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                event + "!!browserOpen!!url=https://www.broker.example/event/"));
        Intent browser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.broker.example/event/", browser.getDataString());

        // not signed in to Google: the code's alert instead of an event
        String add = event + "!!googleEventAdd!!title%3DTech%26subscription%3DTalk%26location%3DTaipei"
                + "%26date%3D2027-01-04%26starttime%3D14%3A00%26endtime%3D16%3A00";
        // The googleEventAdd hook carries a URL-encoded title, subscription, location, date, start
        // time and end time. While CalendarSync holds no auth state, the hook only shows the
        // not-authorized alert.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, add));
        assertAlert(activity.getString(R.string.google_not_auth_content));

        // signed in (a token the stub's Google issued): the event goes to Google Calendar
        CalendarSync.getInstance(activity).setAuthState(googleSignedIn());
        // StubServer.start() is used to reach the stub's list of inserted events. Counting first
        // lets the check hold whatever earlier tests inserted.
        int before = StubServer.start().googleEvents().size();
        // With a token set, the same hook inserts exactly one event and shows the
        // added-to-calendar toast. The stored event holds the title, and the start as the decoded
        // date and time joined by T with seconds appended.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, add));
        assertTrue(AppHost.waitFor(() -> "已增加到行事曆".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals(before + 1, StubServer.start().googleEvents().size());
        String inserted = StubServer.start().googleEvents().get(before);
        assertTrue(inserted, inserted.contains("Tech") && inserted.contains("2027-01-04T14:00:00"));
    }

    private static AuthState googleSignedIn() throws Exception {
        // An authorization_code grant with code news is posted to Google's token URL, which the
        // stub host answers, and access_token is read from the JSON reply.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://www.googleapis.com/oauth2/v4/token").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write("grant_type=authorization_code&code=news".getBytes(StandardCharsets.UTF_8));
        String token = JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().get("access_token").getAsString();
        // The configuration, request and response reuse the same endpoints, client, code and
        // redirect. state.update with a null exception stores the token as the current access
        // token.
        AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                Uri.parse("https://accounts.google.com/o/oauth2/v2/auth"), Uri.parse("https://www.googleapis.com/oauth2/v4/token"));
        TokenRequest request = new TokenRequest.Builder(config, "cfp").setGrantType("authorization_code")
                .setAuthorizationCode("news").setRedirectUri(Uri.parse("com.sk.cfp:/oauth2callback")).build();
        AuthState state = new AuthState(config);
        state.update(new TokenResponse.Builder(request).setAccessToken(token).setTokenType("Bearer").build(), null);
        return state;
    }

    @Test
    public void agreementTabsMoveOnWhenAgreedPointOutTheUntickedOneAndLockWhenSigned() {
        // This account's agreement query finds no data, so that alert shows first and is dismissed
        // before the tabs are used.
        logIn("demo02", "pass5678");
        FragmentActivity activity = iaArea(4);
        TabLayout tabs = activity.findViewById(R.id.fopen_agreement_tablayout_select);
        WebView webView = activity.findViewById(R.id.agreement_content);
        CheckBox agree = activity.findViewById(R.id.fopen_agreement_chk_agree);
        Button sign = activity.findViewById(R.id.fopen_agreement_btn_next);
        assertEquals(18, tabs.getTabCount());
        assertAlert("查無資料");

        // tab 0 (the video) cannot be left unticked
        tabs.getTabAt(2).select();
        // Selecting tab 2 while tab 0 is still unticked leaves the selection on tab 0.
        assertEquals(0, tabs.getSelectedTabPosition());
        // Ticking agree moves on one tab and loads that tab's agreement URL. The same box serves
        // each tab, so it is ticked again to pass the next one.
        agree.setChecked(true);
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(AppConfig.getInstance().getAgreementUrl(1), shadowOf(webView).getLastLoadedUrl());
        agree.setChecked(true);
        assertEquals(2, tabs.getSelectedTabPosition());
        assertEquals(AppConfig.getInstance().getAgreementUrl(2), shadowOf(webView).getLastLoadedUrl());

        // Jumping straight to the last tab loads its URL, but signing then fails: the alert shows,
        // the selection goes back to tab 2 (the first tab not agreed) and the box is cleared.
        tabs.getTabAt(17).select();
        assertEquals(AppConfig.getInstance().getAgreementUrl(17), shadowOf(webView).getLastLoadedUrl());
        sign.performClick();
        assertAlert("請詳閱各風險預告書，並勾選『我同意』，再進行同意書簽署");
        assertEquals(2, tabs.getSelectedTabPosition());
        assertFalse(agree.isChecked());

        // The session is cleared so the demo account logs in afresh. Its agreements are already
        // signed, so the box ends disabled and ticked with the signed text, and the sign button is
        // hidden.
        ClientSession.clearInstance();
        logIn(StubServer.DEMO_ID, StubServer.DEMO_PW);
        FragmentActivity signed = iaArea(4);
        CheckBox signedAgree = signed.findViewById(R.id.fopen_agreement_chk_agree);
        assertTrue(AppHost.waitFor(() -> !signedAgree.isEnabled(), 20000));
        assertTrue(signedAgree.isChecked());
        assertEquals("同意書已簽署完成", signedAgree.getText().toString());
        assertEquals(View.INVISIBLE, signed.findViewById(R.id.fopen_agreement_btn_next).getVisibility());
    }

    @Test
    public void agreementQueryThatFailsIsReported() {
        logIn("demo02", "pass5678");
        // the gateway cannot be reached: HttpWorker answers "[M999]..."
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Plain HTTP now goes through a proxy at the local host on port 9. These properties are
        // JVM-wide, so finally clears them even when the alert never shows.
        System.setProperty("http.proxyPort", "9");
        try {
            // Opening the agreement tab starts the query, and the failure text it gets back is
            // shown as the failed-query alert.
            iaArea(4);
            assertAlert("同意書查詢失敗");
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void testUrlPageSavesBothUrlsAndAsksForAMissingOne() {
        // NavItem 13 opens the test URL page inside MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("com.SK.cfp.NavItem", 13)).setup().get();
        // The page's views can appear after setup, so the test waits for the button before using
        // the fields.
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.button_go_to_Test) != null, 5000));
        EditText gateway = main.findViewById(R.id.editText_set_APGateway_URL);
        EditText goplus = main.findViewById(R.id.editText_set_GOPLUS_URL);
        // The gateway field is checked before GoPlus: an empty gateway alerts first, and GoPlus
        // alerts only once the gateway is filled.
        gateway.setText("");
        main.findViewById(R.id.button_go_to_Test).performClick();
        assertAlert("請輸入APGatway測試區網址");

        gateway.setText("http://test-apgateway.broker.example/");
        goplus.setText("");
        main.findViewById(R.id.button_go_to_Test).performClick();
        assertAlert("請輸入GoPlus測試區網址");

        goplus.setText("http://dev-goplus.broker.example/test/");
        main.findViewById(R.id.button_go_to_Test).performClick();
        // With both fields filled, the page saves them and MainActivity returns to position 0. The
        // wait's result is not asserted; the next line checks it.
        AppHost.waitFor(() -> main.getCurrentPosition() == 0, 5000);
        assertEquals(0, main.getCurrentPosition());
        // Both URLs are saved under the apgateway and goplus keys exactly as typed, trailing slash
        // included.
        assertEquals("http://test-apgateway.broker.example/", AppConfig.getInstance().getPrefs().getString("apgateway", null));
        assertEquals("http://dev-goplus.broker.example/test/", AppConfig.getInstance().getPrefs().getString("goplus", null));
    }
}
