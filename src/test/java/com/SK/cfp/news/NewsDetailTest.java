/*
 * Opens news items from the lists of GlobalMsgActivity and checks the page shown by
 * NewsWebFragment, reading Robolectric's WebView shadow for the HTML or URL it loaded. An item is
 * reached either by tapping the first list row or through a push intent handed to MainActivity.
 * Either way the page is found as the alternate fragment in the tab's TabInfo. The tests cover the
 * restyled realtime page, push routing, link handling in the page's WebViewClient, the share
 * intents, and the related-futures bar that follows StubServer's prices after a login.
 * NewsListTest supplies the app reset, the activity and the list lookup.
 */
package com.SK.cfp.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.SK.cfp.MainActivity;
import com.SK.cfp.R;
import com.SK.cfp.home.GlobalMsgActivity;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.model.KeyValueRecord;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.velrilio.solacelib.MarketType;
import com.velrilio.solacelib.QuoteWarehouse;
import com.velrilio.solacelib.market.ForeignProduct;

import java.time.Duration;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import stubs.AppHost;
import stubs.StubServer;

/** A news item's page (NewsWebFragment) opened over its list in GlobalMsgActivity. */
@RunWith(RobolectricTestRunner.class)
public class NewsDetailTest {

    @Before
    public void setUp() {
        // The reset is shared with NewsListTest, so both classes start from the same app state.
        NewsListTest.freshApp();
    }

    /** Opens the tab, waits for its rows and taps the first one; returns the page's WebView. */
    private static WebView openFirst(GlobalMsgActivity activity, String tag) {
        ListView listView = NewsListTest.list(activity, tag);
        // At least five rows must arrive within 20 s before the first row is tapped.
        assertTrue(AppHost.waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() >= 5, 20000));
        // No row view is passed: the list's item listener receives position 0 and id 0.
        listView.performItemClick(null, 0, 0);
        return page(activity, tag);
    }

    private static WebView page(GlobalMsgActivity activity, String tag) {
        GlobalMsgActivity.TabManager.TabInfo info = activity.getTabManager().getTabInfos().get(tag);
        // The page lives in the tab's alternate fragment, and the wait covers both the fragment
        // and its view being created.
        assertTrue(AppHost.waitFor(() -> info.getAltFragment() != null && info.getAltFragment().getView() != null, 10000));
        return info.getAltFragment().getView().findViewById(R.id.webView);
    }

    private static String shownHtml(WebView webView) {
        // Only content passed through loadDataWithBaseURL shows up here; pages loaded by URL are
        // read with getLastLoadedUrl instead.
        assertTrue(AppHost.waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null, 20000));
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void realtimeItemIsFetchedRestyledAndShownAndBackClosesIt() {
        GlobalMsgActivity activity = NewsListTest.open(0);
        String html = shownHtml(openFirst(activity, "realtimenews"));
        // the item's EVE_CONTENT, on a dark page with the title block and its date
        assertTrue(html.contains("美國勞工部公布上月非農就業人數增加"));
        // bgcolor #000000 gives the dark page, and div.border-style is the title block.
        assertTrue(html.contains("bgcolor=\"#000000\""));
        assertTrue(html.contains("div.border-style"));
        // Jsoup parses the HTML so the title and its date are read from inside that block.
        Element title = Jsoup.parse(html).select("div.border-style").first();
        assertTrue(title.select("strong").text().startsWith("美國非農就業人數優於預期"));
        // A yyyy/MM/dd date must appear somewhere in the block's text.
        assertTrue(title.text().matches(".*\\d{4}/\\d\\d/\\d\\d.*"));

        GlobalMsgActivity.TabManager.TabInfo info = activity.getTabManager().getTabInfos().get("realtimenews");
        // Back closes the page inside the activity: the alternate fragment is cleared, the list
        // fragment shows again and no activity is started.
        activity.onBackPressed();
        assertNull(info.getAltFragment());
        assertTrue(info.getFragment().isVisible());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pushTapsOpenTheirTabAndItem() {
        GlobalMsgActivity lists = NewsListTest.open(0);
        ListView b1 = NewsListTest.list(lists, "realtimenews");
        assertTrue(AppHost.waitFor(() -> b1.getAdapter() != null && b1.getAdapter().getCount() >= 5, 20000));
        // The first row's key is used as the push ID, so the push names an item the list is known
        // to hold.
        String b1Id = ((KeyValueRecord) b1.getAdapter().getItem(0)).getKey();

        // a B1 push: the item opens although the push carries no date
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("com.SK.cfp.TYPE", "B1").putExtra("com.SK.cfp.ID", b1Id)).setup();
        // setup() runs MainActivity's push handling, which records the GlobalMsgActivity intent
        // read below.
        MainActivity main = controller.get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(GlobalMsgActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("TabIndex", -1));
        GlobalMsgActivity b1Push = Robolectric.buildActivity(GlobalMsgActivity.class, started).setup().get();
        assertTrue(shownHtml(page(b1Push, "realtimenews")).contains("美國勞工部公布上月非農就業人數增加"));
        // Once the push's item is shown, no pending link is left in AppConfig.
        assertNull(AppConfig.getInstance().getPendingLink());

        // a B2 push: its push page on the second tab
        controller.newIntent(new Intent().putExtra("com.SK.cfp.TYPE", "B2").putExtra("com.SK.cfp.ID", "B2X"));
        // newIntent delivered a second push to the running MainActivity, and it started another
        // GlobalMsgActivity.
        started = shadowOf(main).getNextStartedActivity();
        assertEquals(1, started.getIntExtra("TabIndex", -1));
        WebView b2 = page(Robolectric.buildActivity(GlobalMsgActivity.class, started).setup().get(), "capitalviews");
        // B2 pages load by URL: the push show address, the ID, then source=android, e.g.
        // ...B2X&source=android.
        assertEquals(AppConfig.getInstance().getPushShowUrl() + "B2X&source=android", shadowOf(b2).getLastLoadedUrl());
    }

    @Test
    public void linksOfAPageOpenTheViewerTheLineAppAndTheFacebookShareDialog() {
        // The SDK gets a no-op executor so its queued background work never runs, plus ids of "0"
        // so sdkInitialize accepts the setup.
        FacebookSdk.setExecutor(command -> { });
        FacebookSdk.setApplicationId("0");
        FacebookSdk.setClientToken("0");
        FacebookSdk.setAutoLogAppEventsEnabled(false);
        FacebookSdk.setAdvertiserIDCollectionEnabled(false);
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        // INTERNET is granted for the Facebook share path below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);

        GlobalMsgActivity activity = NewsListTest.open(1);
        WebView webView = openFirst(activity, "capitalviews");
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(AppConfig.getInstance().getPushShowUrl()) && url.endsWith("&source=android"));
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A PDF link is overridden and loaded again through the Google Docs viewer, with the link
        // embedded as its url parameter.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.broker.example/report.pdf"));
        assertEquals("https://docs.google.com/gview?embedded=true&url=https://www.broker.example/report.pdf", shadowOf(webView).getLastLoadedUrl());

        String line = "https://social-plugins.line.me/lineit/share?url=" + url;
        // A LINE share link goes out unchanged as an ACTION_VIEW intent started for result.
        assertTrue(client.shouldOverrideUrlLoading(webView, line));
        Intent view = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(line, view.getDataString());

        // The Facebook sharer link reaches FacebookActivity only after background work, so the
        // wait allows up to 20 s.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.facebook.com/sharer/sharer.php?u=" + url));
        assertTrue(AppHost.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 20000));
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), share.getComponent().getClassName());

        // the page is left while the share's image check runs: no dialog, no crash
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.facebook.com/sharer/sharer.php?u=" + url));
        activity.onBackPressed();
        boolean[] checked = {false};
        // AsyncTask.execute uses the serial executor, so once this task runs, earlier serial
        // AsyncTask work has run too; the main looper is then idled to deliver any results.
        AsyncTask.execute(() -> checked[0] = true);
        assertTrue(AppHost.waitFor(() -> checked[0], 20000));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void shareSendsAnImageOfRealtimeNewsAndTheTitleAndUrlOfTheOthers() {
        GlobalMsgActivity b1 = NewsListTest.open(0);
        shownHtml(openFirst(b1, "realtimenews"));
        b1.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        // The share option goes through a chooser, and the actual send intent is its EXTRA_INTENT.
        Intent chooser = shadowOf(b1).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The realtime page is shared as an image through a content URI with the app's
        // file-provider authority.
        assertEquals("com.SK.cfp.fileprovider", image.getAuthority());

        GlobalMsgActivity b2 = NewsListTest.open(1);
        ListView listView = NewsListTest.list(b2, "capitalviews");
        WebView webView = openFirst(b2, "capitalviews");
        String title = ((KeyValueRecord) listView.getAdapter().getItem(0)).getTitle();
        b2.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        send = shadowOf(b2).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // Other tabs share text instead: the row's title, a newline, then the page URL.
        assertEquals(title + "\n" + shadowOf(webView).getLastLoadedUrl(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void relatedFuturesBarShowsTheStubsPricesAndFollowsThem() {
        boolean[] quotesReady = {false};
        // Turns true on the first MsgSolaceQuoteAllDone broadcast after the login below.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                quotesReady[0] = true;
            }
        }, new IntentFilter("MsgSolaceQuoteAllDone"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("com.SK.cfp.NavItem", 1)).setup().get();
        // Logging in with the demo account starts the quote loading whose completion the loop
        // below waits for.
        main.login(StubServer.DEMO_ID, StubServer.DEMO_PW);
        // (each test class runs in a JVM of its own, so this is the process's first login)
        long end = System.currentTimeMillis() + 60000;
        // Idles the main looper 100 ms at a time, for up to 60 s, until the quotes-done broadcast
        // has arrived.
        while (!quotesReady[0]) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        ActivityController<GlobalMsgActivity> controller = Robolectric.buildActivity(GlobalMsgActivity.class, new Intent().putExtra("TabIndex", 1)).setup();
        GlobalMsgActivity activity = controller.get();
        ListView listView = NewsListTest.list(activity, "capitalviews");
        WebView webView = openFirst(activity, "capitalviews");
        // the row's STOCK: "EXCH;BASE;20yyMM;NAME" for each related future
        String[] parts = ((KeyValueRecord) listView.getAdapter().getItem(0)).getParts();
        // The first related future, split into exchange, base, month and name.
        String[] stock = parts[0].split(";");
        // The symbol is the base followed by the month without its first two characters, so a
        // month written 20yyMM contributes yyMM.
        ForeignProduct product = QuoteWarehouse.getInstance(null).getCommodityByExchange(MarketType.mtFuture, stock[0],
                stock[1] + stock[2].substring(2));
        // The quote bar sits two parents above the WebView.
        LinearLayout bar = ((View) webView.getParent().getParent()).findViewById(R.id.quoteLayout);
        // The bar holds one entry for each related future in the row.
        assertEquals(parts.length, bar.getChildCount());
        TextView name = bar.getChildAt(0).findViewById(R.id.textView_stockName);
        TextView price = bar.getChildAt(0).findViewById(R.id.textView_stockPrice);
        assertEquals(stock[3], name.getText().toString());
        StubServer stub = StubServer.start();
        // The shown price must equal the stub's current price for the symbol, formatted by the
        // product.
        assertTrue(AppHost.waitFor(() -> product.formatPrice(stub.price(product.getSymbol())).equals(price.getText().toString()), 20000));
        for (int round = 0; round < 2; round++) {
            String before = price.getText().toString();
            boolean moved = false;
            // Each round tries up to five moves, waiting 4 s after each, until the shown price has
            // changed and matches the stub's new price.
            for (int i = 0; i < 5 && !moved; i++) {
                stub.movePrices();
                moved = AppHost.waitFor(() -> !before.equals(price.getText().toString())
                        && product.formatPrice(stub.price(product.getSymbol())).equals(price.getText().toString()), 4000);
            }
            assertTrue(moved);
            // and again after a pause, e.g. a dialog in front
            controller.pause().resume();
        }
    }
}
