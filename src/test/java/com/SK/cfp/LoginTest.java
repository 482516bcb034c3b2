/*
 * Robolectric tests that drive MainActivity's login page against StubServer. They check the result
 * through ClientSession, stored preferences, alert dialogs and recorded local broadcasts. setUp
 * clears the AppConfig and ClientSession singletons and registers a receiver for three
 * quote-connection actions. Each test calls logIn, which launches the activity on the login page,
 * types the credentials and clicks login, then polls with AppHost.waitFor. tearDown destroys the
 * activity, disconnects the shared quote connection and waits until it is down, so the next test
 * starts without one.
 */
package com.SK.cfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.SK.cfp.main.AppConfig;
import com.SK.cfp.main.ClientSession;
import com.velrilio.solacelib.ConnectionState;
import com.velrilio.solacelib.SolaceClient;
import com.velrilio.solacelib.request_center;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.AppHost;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * These are the intents the recorder received, in arrival order; a test clears the list when
     * later checks must see only new broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        AppHost.setUp();
        AppConfig.clearInstance();
        ClientSession.clearInstance();
        IntentFilter filter = new IntentFilter("MsgSolaceQuoteAllDone");
        filter.addAction("MsgSolaceDisconnect");
        filter.addAction("MsgSolaceConnect");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(recorder);
        // controller is assigned only by logIn, so every test here must call logIn or tearDown
        // fails.
        controller.pause().stop().destroy();
        // request_center is a process-wide instance; a connection left open would carry into the
        // next test.
        request_center.getInstance(null).disconnect(ConnectionState.scsUserDisconnect);
        AppHost.waitFor(() -> !quoteConnected(), 10000);
        AppConfig.clearInstance();
        ClientSession.clearInstance();
    }

    private boolean received(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                return true;
            }
        }
        return false;
    }

    private static boolean quoteConnected() {
        try {
            // The connection client is a private field of request_center reached by reflection; if
            // the field is missing, the test fails with an AssertionError rather than a checked
            // exception.
            Field dao = request_center.class.getDeclaredField("solaceDao");
            dao.setAccessible(true);
            return ((SolaceClient) dao.get(request_center.getInstance(null))).isConnected();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private MainActivity logIn(String account, String password) {
        Context app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("com.SK.cfp.NavItem", 1)).setup();
        MainActivity activity = controller.get();
        // The login button may appear only after setup's posted work runs, so the view is polled
        // for before typing.
        AppHost.waitFor(() -> activity.findViewById(R.id.login_btnLogin) != null, 5000);
        ((EditText) activity.findViewById(R.id.login_edtAccount)).setText(account);
        ((EditText) activity.findViewById(R.id.login_edtPassword)).setText(password);
        activity.findViewById(R.id.login_btnLogin).performClick();
        return activity;
    }

    @Test
    public void goodAccountGoesHomeConnectsQuotesKeepsCredentialsAndFollowsTheScreen() {
        MainActivity activity = logIn(StubServer.DEMO_ID, StubServer.DEMO_PW);
        assertTrue(AppHost.waitFor(() -> ClientSession.getInstance().isEnabled(), 20000));
        assertEquals(0, activity.getCurrentPosition());
        assertTrue(AppHost.waitFor(() -> received("MsgSolaceQuoteAllDone"), 60000));

        String storedId = AppConfig.getInstance().getPrefs().getString("LoginID", null);
        // The stored LoginID must differ from the plain id, yet a fresh ClientSession reads back
        // the plain id and password. So the credentials are kept in a transformed form and
        // restored on load.
        assertNotEquals(StubServer.DEMO_ID, storedId);
        ClientSession stored = new ClientSession();
        assertEquals(StubServer.DEMO_ID, stored.getLoginId());
        assertEquals(StubServer.DEMO_PW, stored.getLoginPw());

        assertTrue(quoteConnected());
        broadcasts.clear();
        // Screen off must drop the quote connection quietly: the client reports it closed, and no
        // MsgSolaceDisconnect broadcast is sent.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(AppHost.waitFor(() -> !quoteConnected(), 10000));
        assertFalse(received("MsgSolaceDisconnect"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Screen on reconnects and announces it with MsgSolaceConnect.
        assertTrue(AppHost.waitFor(() -> received("MsgSolaceConnect") && quoteConnected(), 30000));
    }

    @Test
    public void wrongPasswordShowsTheServersErrorText() {
        MainActivity activity = logIn(StubServer.DEMO_ID, "wrong-password");
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog shows the server's error text unchanged, code included.
        assertEquals("M101 密碼錯誤", message);
        dialog.dismiss();
        assertFalse(ClientSession.getInstance().isEnabled());
        // A failed login leaves the session disabled and the activity on the login page.
        assertEquals(1, activity.getCurrentPosition());
    }
}
