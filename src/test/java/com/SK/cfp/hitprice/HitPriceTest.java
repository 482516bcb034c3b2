/*
 * Robolectric tests of MainActivity's price-alert section, drawer entry 9, and its quote board,
 * entry 10. They run against StubServer, which accepts logins, keeps each account's price alerts
 * and moves prices when asked. open logs in with the demo account unless an enabled session with
 * loaded products already exists, then clicks the drawer entry. Helpers pick a product on the
 * setting page, submit a price, wait for the success toast and read rows back as pipe-joined text.
 * Screens are compared with the stub's own prices and stored alerts. The session, quote connection
 * and QuoteWarehouse are singletons that survive between tests, so each test works from whatever
 * state earlier tests left.
 */
package com.SK.cfp.hitprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.SK.cfp.MainActivity;
import com.SK.cfp.R;
import com.SK.cfp.adapter.HitPriceMyListAdapter;
import com.SK.cfp.adapter.HitPriceNotifyAdapter;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.main.ClientSession;
import com.SK.cfp.gcm.NotificationTracker;
import com.SK.cfp.model.ContractInfo;
import com.SK.cfp.model.OrderInfo;
import com.SK.cfp.news.AppUtils;
import com.google.android.material.tabs.TabLayout;
import com.velrilio.solacelib.QuoteColumn;
import com.velrilio.solacelib.QuoteWarehouse;
import com.velrilio.solacelib.market.ProductCategory;
import com.velrilio.solacelib.market.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.AppHost;
import stubs.StubServer;

/** Price alerts and the quote board, opened from MainActivity's drawer, against the stubs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HitPriceTest.RealTabHost.class, HitPriceTest.RealTabSpec.class})
public class HitPriceTest {
    // These are drawer positions of the two sections under test.
    private static final int HIT_PRICE = 9, QUOTE = 10;

    // A new stub is started in setUp for each test; its price and priceAlerts results are the
    // reference values the screens are checked against.
    private StubServer stub;
    // Each test gets a new instance, so both flags start false; the setUp receiver sets them, and
    // tests clear connected themselves before forcing a reconnect.
    private boolean quotesReady, connected;
    private MainActivity activity;

    @Before
    public void setUp() throws ReflectiveOperationException {
        stub = StubServer.start();
        AppHost.setUp();
        // AppUtils shows one dialog at a time; one an earlier test left open would hide ours
        Field shown = AppUtils.class.getDeclaredField("currentDialog");
        shown.setAccessible(true);
        // The field is static, hence get(null); dismissing the leftover dialog lets this test's
        // dialogs show.
        if (shown.get(null) != null) ((AlertDialog) shown.get(null)).dismiss();
        IntentFilter filter = new IntentFilter("MsgSolaceQuoteAllDone");
        filter.addAction("MsgSolaceConnect");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // MsgSolaceConnect marks a (re)connection; the only other registered action,
                // MsgSolaceQuoteAllDone, marks a completed quote load.
                if (intent.getAction().equals("MsgSolaceConnect")) connected = true;
                else quotesReady = true;
            }
        }, filter);
    }

    /** Idles the main looper with its clock moving (posted delays run) until cond holds. */
    private static boolean waitFor(BooleanSupplier cond, long millis) {
        // The deadline is wall-clock time while the looper's clock moves 100 ms per step. So both
        // real-time background threads, helped by the 20 ms sleep, and posted delays make
        // progress. waitFor(() -> false, n) serves as a pause of about n ms that still runs posted
        // work.
        long end = System.currentTimeMillis() + millis;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return true;
    }

    /**
     * Logs in with the demo account and waits for the quote connection (once: the session and the
     * connection are singletons that outlive a test), then opens a drawer entry.
     */
    private void open(int position) {
        Context app = RuntimeEnvironment.getApplication();
        // An existing login is reused only when the session is enabled and every flagged exchange
        // has products; otherwise the activity opens on the login page, NavItem 1.
        boolean session = ClientSession.getInstance().isEnabled() && loaded();
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("com.SK.cfp.NavItem", session ? 0 : 1)).setup().get();
        if (!session) {
            // a connection left by an earlier test is closed the way the app closes it (screen off)
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            waitFor(() -> activity.findViewById(R.id.login_btnLogin) != null, 2000);
            ((EditText) activity.findViewById(R.id.login_edtAccount)).setText(StubServer.DEMO_ID);
            ((EditText) activity.findViewById(R.id.login_edtPassword)).setText(StubServer.DEMO_PW);
            activity.findViewById(R.id.login_btnLogin).performClick();
            // Either broadcast completes the login: quotesReady after a full quote load, or
            // connected when an earlier login already filled the warehouse.
            assertTrue(waitFor(() -> quotesReady || (connected && loaded()), 60000));
        }
        ListView drawer = activity.findViewById(R.id.list_slidermenu);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        // A short pause lets the chosen section's fragments attach before the caller looks for
        // them.
        waitFor(() -> false, 300);
    }

    /** The products of every flagged exchange are in (a later login in this JVM keeps them). */
    private static boolean loaded() {
        try {
            List<com.velrilio.solacelib.market.Exchange> exchanges = QuoteWarehouse.getInstance(null).getExchangesByFlag(true);
            // An exchange with no products is still loading; an empty flag list also counts as not
            // loaded.
            for (com.velrilio.solacelib.market.Exchange e : exchanges) if (e.getProducts().isEmpty()) return false;
            return !exchanges.isEmpty();
        } catch (java.util.ConcurrentModificationException stillFilling) {
            return false;
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Fragment page(Class<?> page) {
        // The pages sit in the child fragment manager of a top-level fragment, so the search goes
        // one level down and fails the test if no page matches.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            for (Fragment child : f.getChildFragmentManager().getFragments())
                if (page.isInstance(child)) return child;
        throw new AssertionError("no page " + page);
    }

    /** The list of a pager page (the my-alerts and triggered pages share the list's id). */
    private ListView pageList(Class<?> page) {
        return page(page).getView().findViewById(R.id.listview_listview);
    }

    // Tab 0 is the setting page, 1 the my-alerts page (HitPriceWarningFragment) and 2 the
    // triggered page (HitPriceNotifyFragment), as the tests below use them.
    private void select(int page) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(page).select();
    }

    private Map<String, String> lastAlert() {
        List<Map<String, String>> alerts = stub.priceAlerts(StubServer.DEMO_ID);
        // Returns the newest alert the stub holds for the demo account, or null when there is
        // none.
        return alerts.isEmpty() ? null : alerts.get(alerts.size() - 1);
    }

    /** Types a price on the setting page and taps confirm; a valid price needs a second tap. */
    private void submitPrice(String price, boolean twice) {
        ((EditText) activity.findViewById(R.id.hit_price_setting_ediPriceOfAlert)).setText(price);
        activity.findViewById(R.id.hit_price_setting_btnConfirm).performClick();
        if (twice) activity.findViewById(R.id.hit_price_setting_btnConfirm).performClick();
    }

    /** The setting page's result toast; a refusal shows an alert instead. */
    private void assertSaved() {
        // The wait's result is ignored so that, on failure, the assertion below reports the latest
        // dialog's message and the confirm button's text.
        waitFor(() -> "設定成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("alert: " + (alert == null ? null : shadowOf(alert).getMessage()) + " button: "
                + text(R.id.hit_price_setting_btnConfirm), "設定成功", ShadowToast.getTextOfLatestToast());
    }

    private Product pickCommodity(int exchange, int position) {
        Spinner exchanges = activity.findViewById(R.id.hit_price_setting_spiSelectExchange);
        // Choosing an exchange refills the commodity spinner, so there is a pause before the
        // product is selected.
        exchanges.setSelection(exchange);
        waitFor(() -> false, 300);
        Spinner commodities = activity.findViewById(R.id.hit_price_setting_spiSelectCommodity);
        commodities.setSelection(position);
        Product product = (Product) commodities.getSelectedItem();
        String symbol = product.getSymbol();
        // The product is ready once the page's market-price field equals the stub's current price
        // formatted by that product.
        assertTrue(waitFor(() -> text(R.id.hit_price_setting_txtMarketPriceValue)
                .equals(product.formatPrice(stub.price(symbol))), 20000));
        return product;
    }

    @Test
    public void createsPriceAlertsAndRefusesThePriceAlreadyReached() {
        open(HIT_PRICE);
        Product product = pickCommodity(1, 1);
        int before = stub.priceAlerts(StubServer.DEMO_ID).size();

        // a price above the market goes out as GT and the stub holds it
        double above = stub.price(product.getSymbol()) * 1.02;
        submitPrice(product.formatPrice(above), true);
        assertSaved();
        Map<String, String> alert = lastAlert();
        assertEquals(before + 1, stub.priceAlerts(StubServer.DEMO_ID).size());
        assertEquals("GT_LT", alert.get("NotifyKind"));
        assertEquals("GTE", alert.get("PriceCompareDirection"));
        // The formatted price, not the raw product of the multiplication, is what must reach the
        // stub.
        assertEquals(Double.parseDouble(product.formatPrice(above)), Double.parseDouble(alert.get("TriggerPrice")), 1e-9);

        // the market price itself is refused with the code's message, and nothing is sent
        submitPrice(product.buildQuoteItem(QuoteColumn.qcDealPrice).getText(), false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("價格已經到了喔！", shadowOf(dialog).getMessage().toString());
        // After the refusal, the confirm button is back to its initial label.
        assertEquals(getString(R.string.hitprice_setting_btnConfirm), text(R.id.hit_price_setting_btnConfirm));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(before + 1, stub.priceAlerts(StubServer.DEMO_ID).size());

        // N-day mode sends the picked date
        ((Spinner) activity.findViewById(R.id.type_spinner)).setSelection(1);
        // Type spinner index 1 selects N-day mode, which makes the date row visible.
        waitFor(() -> activity.findViewById(R.id.n_day_layout).getVisibility() == View.VISIBLE, 5000);
        activity.findViewById(R.id.n_day_layout).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // The date is three days back. Calendar.MONTH is already 0-based, as updateDate expects.
        day.add(Calendar.DAY_OF_MONTH, -3);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The page's date field and the stub's LimitPrice_StartDate both use yyyyMMdd.
        String date = new SimpleDateFormat("yyyyMMdd").format(day.getTime());
        assertTrue(waitFor(() -> date.equals(text(R.id.n_day_date)), 2000));
        // The earlier success toast is cleared so assertSaved waits for a new one.
        ShadowToast.reset();
        activity.findViewById(R.id.hit_price_setting_btnConfirm).performClick();
        assertSaved();
        alert = lastAlert();
        assertEquals("N_GT_LT", alert.get("NotifyKind"));
        assertEquals(date, alert.get("LimitPrice_StartDate"));
    }

    private String getString(int id) {
        return activity.getString(id);
    }

    @Test
    public void afterAReconnectTheSettingPageFollowsThePriceAgain() {
        open(HIT_PRICE);
        Product product = pickCommodity(1, 1);
        // Cleared so the wait below sees only the reconnect's MsgSolaceConnect.
        connected = false;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // This pause lets the screen-off disconnect complete before screen on.
        waitFor(() -> false, 1000);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(waitFor(() -> connected, 30000));
        String before = text(R.id.hit_price_setting_txtMarketPriceValue);
        boolean follows = false;
        // Each round moves the stub's prices and allows 1.5 s for the field to show the new
        // formatted price. Up to 10 rounds cover moves that leave the shown value unchanged.
        for (int i = 0; i < 10 && !follows; i++) {
            stub.movePrices();
            follows = waitFor(() -> !text(R.id.hit_price_setting_txtMarketPriceValue).equals(before)
                    && text(R.id.hit_price_setting_txtMarketPriceValue).equals(product.formatPrice(stub.price(product.getSymbol()))), 1500);
        }
        assertTrue(follows);
    }

    @Test
    public void myAlertsAreGroupedByDateWithLivePricesAndDeleteRemovesOne() {
        open(HIT_PRICE);
        Product product = pickCommodity(0, 0);
        // 0.97 of the market places this alert below the current price.
        String price = product.formatPrice(stub.price(product.getSymbol()) * 0.97);
        submitPrice(price, true);
        assertSaved();
        String seqNo = lastAlert().get("SeqNo");

        select(1);
        ListView list = pageList(HitPriceWarningFragment.class);
        assertTrue(waitFor(() -> list.getAdapter() instanceof HitPriceMyListAdapter && list.getCount() > 1, 20000));
        // Rows are grouped under a yyyy/MM/dd date header, so today's date must appear along with
        // the product name, the alert price after "(" and the live deal price.
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        assertTrue(waitFor(() -> rowTexts(list).contains(today) && rowTexts(list).contains(product.getDisplayName())
                && rowTexts(list).contains("(" + price) && rowTexts(list).contains(product.buildQuoteItem(QuoteColumn.qcDealPrice).getText()), 20000));
        // two reloads in a row (a push tick, a pull) query once: no row shows twice
        ((HitPriceWarningFragment) page(HitPriceWarningFragment.class)).reloadOrdersDelayed();
        ((HitPriceWarningFragment) page(HitPriceWarningFragment.class)).reloadOrdersDelayed();
        // A pause that is long enough for both delayed reloads and their replies to land.
        waitFor(() -> false, 3000);
        String rows = rowTexts(list);
        // indexOf equal to lastIndexOf means the alert's price text occurs exactly once.
        assertTrue(rows.contains("(" + price) && rows.indexOf("(" + price) == rows.lastIndexOf("(" + price));

        // edit mode shows each row's delete button; confirming deletes it at the stub
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        waitFor(() -> false, 300);
        // Remembers the latest dialog so the wait below can spot the delete confirmation by
        // identity.
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        firstVisible(list, R.id.hitprice_mylist_listview_item_delete).performClick();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != loading, 2000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The alert must disappear at the stub first, then from the list.
        assertTrue(waitFor(() -> stub.priceAlerts(StubServer.DEMO_ID).stream().noneMatch(a -> a.get("SeqNo").equals(seqNo)), 20000));
        assertTrue(waitFor(() -> !rowTexts(list).contains("(" + price), 20000));

        // shown a second time, the page loads again
        select(0);
        // 0.96 gives a price distinct from the deleted 0.97 alert, so its row is recognisable.
        String next = product.formatPrice(stub.price(product.getSymbol()) * 0.96);
        submitPrice(next, true);
        assertSaved();
        select(1);
        assertTrue(waitFor(() -> rowTexts(list).contains("(" + next), 20000));
    }

    // Returns the first child row whose view with that id is visible; when none is visible, the
    // test fails.
    private static View firstVisible(ViewGroup list, int id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v != null && v.getVisibility() == View.VISIBLE) return v;
        }
        throw new AssertionError("no visible view");
    }

    // A depth-first join of every TextView text under the group, each followed by '|'. For
    // example, a row with texts A and 12 gives "A|12|". Tests call contains on the result, so a
    // value can match across adjacent cells.
    private static String rowTexts(ViewGroup group) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
            else if (v instanceof ViewGroup) b.append(rowTexts((ViewGroup) v));
        }
        return b.toString();
    }

    @Test
    public void triggeredAlertShowsItsPriceAndTimeAndClearsTheUnreadCount() {
        open(HIT_PRICE);
        Product product = pickCommodity(0, 0);
        // one alert above and one below the market: the stub's moving price crosses one of them
        double market = stub.price(product.getSymbol());
        List<String> seqNos = new ArrayList<>();
        // The factors put one alert just above and one just below the market; at a market of 100,
        // they are 100.05 and 99.95 before formatting.
        for (double factor : new double[]{1.0005, 0.9995}) {
            waitFor(() -> false, 3500); // the page's 3 s resubmit guard
            ShadowToast.reset();
            submitPrice(product.formatPrice(market * factor), true);
            assertSaved();
            seqNos.add(lastAlert().get("SeqNo"));
        }
        Map<String, String> touched = null;
        // Prices are moved up to 3000 times until the stub gives one of the two alerts a non-empty
        // TouchTime.
        for (int i = 0; i < 3000 && touched == null; i++) {
            stub.movePrices();
            for (Map<String, String> a : stub.priceAlerts(StubServer.DEMO_ID))
                if (seqNos.contains(a.get("SeqNo")) && !a.get("TouchTime").isEmpty()) touched = a;
        }
        assertTrue(touched != null);
        Map<String, String> hit = touched;
        // The triggered page must clear this unread market-message count to 0 when it loads.
        AppConfig.getInstance().setPushMarketMsgCount(3);

        select(2);
        ListView list = pageList(HitPriceNotifyFragment.class);
        String time = hit.get("TouchTime");
        // TouchTime is split at the space into date and time, checked separately. The arrow is ↑
        // when the hit alert is the first, above-market one, and ↓ for the second.
        assertTrue(waitFor(() -> list.getAdapter() instanceof HitPriceNotifyAdapter
                && rowTexts(list).contains(time.split(" ")[0]) && rowTexts(list).contains(time.split(" ")[1])
                && rowTexts(list).contains("（ " + product.formatPriceText(hit.get("TriggerPrice"))
                        + (hit.get("SeqNo").equals(seqNos.get(0)) ? " ↑ ）" : " ↓ ）"))
                && rowTexts(list).contains(product.getDisplayName() + "|" + product.buildQuoteItem(QuoteColumn.qcDealPrice).getText()), 20000));
        assertEquals(0, AppConfig.getInstance().getPushMarketMsgCount());

        // shown a second time, the page loads again
        AppConfig.getInstance().setPushMarketMsgCount(2);
        // Switching away and back must reload the page and clear the count again.
        select(1);
        select(2);
        assertTrue(waitFor(() -> AppConfig.getInstance().getPushMarketMsgCount() == 0, 20000));
    }

    /** Taps the unread badge: the message centre opens, and Back returns to the screen and tab. */
    private MainActivity badgeAndBack() {
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        toolbar.getMenu().findItem(R.id.action_counter).getActionView().findViewById(R.id.main_menu_rlUnread).performClick();
        // The badge tap starts a new MainActivity; it is built from that intent and returned as
        // the activity after Back.
        MainActivity centre = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(2, centre.getCurrentPosition());
        centre.onBackPressed();
        // A pause lets Back's posted work restore the section and tab.
        waitFor(() -> false, 500);
        return centre;
    }

    @Test
    public void backCodesAndTheAlertPushReturnToTheAlertPageAndTheQuoteTab() {
        open(HIT_PRICE);
        select(2);
        // The pause lets the pager settle on tab 2 before the badge tap records it.
        waitFor(() -> false, 500);
        activity = badgeAndBack();
        assertEquals(HIT_PRICE, activity.getCurrentPosition());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());

        // a triggered alert's push opens the triggered list
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("com.SK.cfp.TYPE", "D1").putExtra("com.SK.cfp.ID", "7")).setup().get();
        // The ID 7 given here does not have to match any stored alert for the push to open the
        // triggered tab.
        waitFor(() -> false, 300);
        assertEquals(HIT_PRICE, activity.getCurrentPosition());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());

        open(QUOTE);
        // TabHost runs its own code here only because RealTabHost and RealTabSpec replace
        // Robolectric's shadows in @Config.
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(1);
        activity = badgeAndBack();
        assertEquals(QUOTE, activity.getCurrentPosition());
        assertEquals(1, ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTab());
    }

    /** Robolectric's legacy TabHost shadows keep tabs out of the real TabWidget; these let TabHost run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // This empty shadow, registered with RealTabHost, leaves TabSpec's own methods in use.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Test
    public void quoteBoardHasATabPerCategoryAndRowsFollowTheStubsPrices() throws java.io.IOException {
        open(QUOTE);
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        int expected = 0;
        // The board has one tab per category, except the categories with codes 0, 1 and 3.
        for (ProductCategory c : QuoteWarehouse.getInstance(null).getCategories())
            if (!c.getCode().equals("0") && !c.getCode().equals("1") && !c.getCode().equals("3")) expected++;
        assertTrue(expected > 0);
        assertEquals(expected, tabs.getTabWidget().getChildCount());

        RecyclerView rows = activity.findViewById(R.id.quote_quotelist);
        int[] cells = {R.id.quotetop_buyprice, R.id.quotetop_sellprice, R.id.quotetop_dealprice, R.id.quotetop_fluctuation,
                R.id.quotetop_qtydeal, R.id.quotetop_Hightprice, R.id.quotetop_Lowprice};
        // Waits for a first row whose seven price cells are all filled; the regex |-- matches
        // either empty text or "--".
        assertTrue(waitFor(() -> {
            if (rows.getChildCount() == 0) return false;
            for (int id : cells) if (((TextView) rows.getChildAt(0).findViewById(id)).getText().toString().matches("|--")) return false;
            return true;
        }, 20000));
        // each deal stays within the day's high and low as the prices move
        for (int i = 0; i < 3; i++) assertTrue(rowsMove(rows) && dealsWithinHighLow(rows));
        // a row shows its product's name, as stubs/data/markets.json names it
        RecyclerView heads = activity.findViewById(R.id.quote_quoteHead);
        String name = ((TextView) heads.getChildAt(0).findViewById(R.id.mainquotetop_stockname)).getText().toString();
        // The file path is relative, so the test must run from the folder that holds stubs/data.
        String markets = new String(Files.readAllBytes(Paths.get("stubs/data/markets.json")), StandardCharsets.UTF_8);
        assertTrue(name, markets.contains("\"name\": \"" + name + "\""));

        // after screen off / on the board follows the prices again
        connected = false;
        // A screen off and on cycles the quote connection; the board must follow prices after the
        // reconnect.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(() -> false, 1000);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(waitFor(() -> connected, 30000));
        assertTrue(rowsMove(rows));
    }

    /** Rows not quoted yet ("--") are skipped. */
    private static boolean dealsWithinHighLow(RecyclerView rows) {
        for (int r = 0; r < rows.getChildCount(); r++) {
            View row = rows.getChildAt(r);
            try {
                // The deal must lie between low and high inclusive; any cell that fails to parse,
                // such as "--", skips the whole row.
                double deal = price(row, R.id.quotetop_dealprice);
                if (deal > price(row, R.id.quotetop_Hightprice) || deal < price(row, R.id.quotetop_Lowprice)) return false;
            } catch (NumberFormatException notYetQuoted) {
                // next row
            }
        }
        return true;
    }

    private static double price(View row, int id) {
        return Double.parseDouble(((TextView) row.findViewById(id)).getText().toString());
    }

    private boolean rowsMove(RecyclerView rows) {
        String first = rowTexts(rows);
        boolean moved = false;
        // Up to 10 rounds of price moves, each given 1.5 s, until the rows' text differs from
        // before; an empty board counts as not moved.
        for (int i = 0; i < 10 && !moved; i++) {
            stub.movePrices();
            moved = waitFor(() -> !rowTexts(rows).equals(first), 1500);
        }
        return moved && !rowTexts(rows).isEmpty();
    }

    @Test
    public void alertRowsWithoutAQuoteShowNoPriceFromARecycledRowAndTheLastRowHasAHeaderState() {
        open(HIT_PRICE);
        // Only the key Q has a quoted product; the third row of each list uses none, which has no
        // entry.
        HashMap<String, Product> quotes = new HashMap<>();
        quotes.put("Q", quotedProduct());
        ListView parent = new ListView(activity);
        // One date header made with the one-argument constructor, then a row with a quote and a
        // row without one.
        ArrayList<ContractInfo> hits = new ArrayList<>(Arrays.asList(new ContractInfo("2026/12/16"),
                new ContractInfo("2026/12/16", "10:00:00", "1", "CME", "Q", "1", "1", "0"),
                new ContractInfo("2026/12/16", "10:00:01", "2", "CME", "none", "1", "1", "0")));
        HitPriceNotifyAdapter notify = new HitPriceNotifyAdapter(activity, hits, quotes);
        View row = notify.getView(1, null, parent);
        TextView hit = row.findViewById(R.id.hitprice_notify_listview_item_hitprice);
        assertFalse(hit.getText().toString().isEmpty());
        // Reusing the quoted row's view for the unquoted row must clear the hit price and reset
        // its colour to white.
        notify.getView(2, row, parent);
        assertEquals("", hit.getText().toString());
        assertEquals(Color.WHITE, hit.getCurrentTextColor());
        // The last row's header state is 1.
        assertEquals(1, notify.getHeaderState(2));

        List<OrderInfo> alerts = Arrays.asList(new OrderInfo("2026/12/16"),
                new OrderInfo("2026/12/16", "10:00:00", "1", "CME", "Q", "1", "1", "0"),
                new OrderInfo("2026/12/16", "10:00:01", "2", "CME", "none", "1", "1", "0"));
        HitPriceMyListAdapter mine = new HitPriceMyListAdapter(activity, alerts, quotes);
        row = mine.getView(1, null, parent);
        TextView market = row.findViewById(R.id.hitprice_mylist_listview_item_market);
        TextView updown = row.findViewById(R.id.hitprice_mylist_listview_item_updown);
        assertFalse(market.getText().toString().isEmpty());
        mine.getView(2, row, parent);
        // Both the market and change cells end up empty: joined with '|' they give exactly "|".
        assertEquals("|", market.getText() + "|" + updown.getText());
        assertEquals(Color.WHITE, market.getCurrentTextColor());
    }

    @Test
    public void myAlertsLoadedAgainWhileALoadIsInFlightShowEachAlertOnce() {
        open(HIT_PRICE);
        Product product = quotedProduct();
        submitPrice(product.formatPrice(stub.price(product.getSymbol()) * 0.97), true);
        assertSaved();
        select(1);
        ListView list = pageList(HitPriceWarningFragment.class);
        assertTrue(waitFor(() -> list.getAdapter() instanceof HitPriceMyListAdapter, 20000));
        HitPriceWarningFragment page = (HitPriceWarningFragment) page(HitPriceWarningFragment.class);
        // The second reload starts after the first query has gone out, so two loads overlap; the
        // list must still show each alert once.
        page.reloadOrdersDelayed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // its query is sent
        page.reloadOrdersDelayed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitFor(() -> false, 3000);
        HitPriceMyListAdapter rows = (HitPriceMyListAdapter) list.getAdapter();
        HashSet<String> seqNos = new HashSet<>();
        for (int i = 0; i < rows.getCount(); i++) {
            OrderInfo row = (OrderInfo) rows.getItem(i);
            // For rows with isEnabled false, getDate carries the alert's SeqNo. A repeated value
            // makes add return false and fails the test with that value.
            if (!row.isEnabled()) assertTrue(row.getDate(), seqNos.add(row.getDate()));
        }
        assertTrue(seqNos.contains(lastAlert().get("SeqNo")));
    }

    /** The setting page's first product, once its quote is in. */
    private Product quotedProduct() {
        // The first product of the first flagged exchange, polled until its deal-price cell has
        // text.
        Product product = QuoteWarehouse.getInstance(null).getExchangesByFlag(true).get(0).getProducts().get(0);
        assertTrue(waitFor(() -> product.buildQuoteItem(QuoteColumn.qcDealPrice).getText() != null, 20000));
        return product;
    }

    @Test
    public void aRestoredAlertPageReloadsItsShownListOnAPushTick() {
        open(HIT_PRICE);
        select(2);
        waitFor(() -> false, 500);
        androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
        Fragment restored = new HitPriceFragment();
        // The alert section's fragment state is saved and a new HitPriceFragment is restored from
        // it in the same container, on the triggered tab.
        restored.setInitialSavedState(fm.saveFragmentInstanceState(fm.findFragmentById(R.id.frame_container)));
        fm.beginTransaction().replace(R.id.frame_container, restored).commitNow();
        waitFor(() -> false, 500);
        select(1);
        select(2);
        AppConfig.getInstance().setPushMarketMsgCount(3);
        assertTrue(waitFor(() -> AppConfig.getInstance().getPushMarketMsgCount() == 0, 20000));
        AppConfig.getInstance().setPushMarketMsgCount(3);
        // A push tick through NotificationTracker's static callback must also reload the shown
        // triggered list and clear the count.
        NotificationTracker.callback.onTick();
        assertTrue(waitFor(() -> AppConfig.getInstance().getPushMarketMsgCount() == 0, 20000));
    }

    @Test
    public void leavingTheAlertPageReleasesTheShownPagesQuotesAndThePushCallback() throws ReflectiveOperationException {
        Class<?>[] pages = {HitPriceSettingFragment.class, HitPriceWarningFragment.class, HitPriceNotifyFragment.class};
        // Names of each page's broadcast receiver field, in the same order as pages.
        String[] receivers = {"receiver", "quoteReceiver", "quoteReceiver"};
        // LocalBroadcastManager's private receiver map is read to check that the page's receiver
        // is gone after leaving.
        Field registered = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        registered.setAccessible(true);
        for (int i = 0; i < pages.length; i++) {
            open(HIT_PRICE);
            select(i);
            waitFor(() -> false, 500);
            Fragment shown = page(pages[i]);
            Field receiver = pages[i].getDeclaredField(receivers[i]);
            receiver.setAccessible(true);
            ListView drawer = activity.findViewById(R.id.list_slidermenu);
            // Drawer entry 0 leaves the alert section for home.
            drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
            waitFor(() -> false, 300);
            assertFalse(((Map<?, ?>) registered.get(LocalBroadcastManager.getInstance(activity))).containsKey(receiver.get(shown)));
            // Leaving must also clear the static push callback.
            assertEquals(null, NotificationTracker.callback);
        }
    }

    @Test
    public void aSessionPicksItsProductOnTheSettingPageInTheSecondExchange() {
        open(HIT_PRICE);
        com.velrilio.solacelib.market.Exchange second = QuoteWarehouse.getInstance(null).getExchangesByFlag(true).get(1);
        Product want = second.getProducts().get(1);
        // The session is set to the second exchange's number and the wanted product's category;
        // reopening the section must preselect that product.
        AppConfig.getInstance().setSession(second.getNumber(), String.valueOf(want.getCategory()));
        open(HIT_PRICE);
        Spinner commodities = activity.findViewById(R.id.hit_price_setting_spiSelectCommodity);
        assertEquals(want.getSymbol(), ((Product) commodities.getSelectedItem()).getSymbol());
    }
}
