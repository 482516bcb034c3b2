package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.SK.cfp.MainActivity;
import com.SK.cfp.R;
import com.SK.cfp.home.DeviceTabHost;
import com.SK.cfp.main.ClientSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README "Start the app"): starts the stub server, launches MainActivity under
 * Robolectric, logs in with the demo account, waits for the quote connection and prints what each
 * drawer page shows. Not a test: surefire's default includes leave it out; run it with
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceTabHost.class, DeviceTabHost.DeviceTabSpec.class})
public class StartApp {

    @Test
    public void run() {
        AppHost.setUp();
        final boolean[] quotesDone = {false};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                quotesDone[0] = true;
            }
        }, new android.content.IntentFilter("MsgSolaceQuoteAllDone"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("com.SK.cfp.NavItem", 1)).setup().get();
        AppHost.waitFor(() -> activity.findViewById(R.id.login_btnLogin) != null, 5000);
        ((EditText) activity.findViewById(R.id.login_edtAccount)).setText(StubServer.DEMO_ID);
        ((EditText) activity.findViewById(R.id.login_edtPassword)).setText(StubServer.DEMO_PW);
        activity.findViewById(R.id.login_btnLogin).performClick();
        System.out.println("login " + StubServer.DEMO_ID + ": "
                + (AppHost.waitFor(() -> ClientSession.getInstance().isEnabled(), 30000) ? "ok" : "failed"));
        System.out.println("quote connection: "
                + (AppHost.waitFor(() -> quotesDone[0], 90000) ? "all products downloaded" : "not ready"));

        String[] titles = activity.getResources().getStringArray(R.array.nav_drawer_titles);
        AdapterView<?> drawer = activity.findViewById(R.id.list_slidermenu);
        for (int position = 0; position < titles.length; position++) {
            System.out.println("== " + position + " " + titles[position]);
            try {
                drawer.performItemClick(null, position, position);
                AppHost.waitFor(() -> false, 1500);
                Intent started = shadowOf(activity).getNextStartedActivity();
                if (started != null) {
                    Activity page = startedActivity(started);
                    show(page.getTitle(), page.getWindow().getDecorView());
                } else if (activity.getCurrentPosition() == position) {
                    show(activity.getTitle(), activity.findViewById(R.id.frame_container));
                } else {
                    System.out.println("   (no page)");
                }
            } catch (Throwable e) {
                System.out.println("   (the page failed: " + e + ")");
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity startedActivity(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity started = Robolectric.buildActivity(type, intent).setup().get();
            AppHost.waitFor(() -> false, 3000);
            return started;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void show(CharSequence title, View content) {
        List<String> texts = new ArrayList<>();
        texts.add("[" + title + "]");
        collect(content, texts);
        for (String text : texts) {
            System.out.println("   " + text);
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                collect(adapter.getView(i, null, (ViewGroup) view), texts);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        } else if (view instanceof TextView) {
            CharSequence text = view instanceof EditText ? ((EditText) view).getHint() : ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
    }
}
