/*
 * Shows a news page or a pushed message detail in a WebView, with an optional strip of live
 * futures quotes underneath. onCreateView reads the arguments that pick the start URL, page type,
 * message id and date, and the quote list. onActivityCreated configures the WebView and posts a
 * launch message that waits for the first pre-draw, then loads either the home URL or, for type
 * B1, a message detail fetched by HTTP POST and restyled with Jsoup. Quote broadcasts are gathered
 * into a locked pending set and passed in batches to the handler, which rebinds the quote views.
 * The quote subscription is renewed on resume and on reconnect broadcasts, and dropped on pause.
 */
package com.SK.cfp.news;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.SK.cfp.R;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.main.ClientSession;
import com.SK.cfp.model.MiniStockViewHolder;
import com.SK.cfp.util.HttpWorker;
import com.velrilio.solacelib.MarketType;
import com.velrilio.solacelib.QuoteWarehouse;
import com.velrilio.solacelib.market.ForeignProduct;
import com.velrilio.solacelib.market.Product;
import com.velrilio.solacelib.request_center;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.widget.ShareDialog;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import timber.log.Timber;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsWebFragment extends Fragment {

    private View rootView;
    private WebView webView;
    /**
     * Spinner shown while a page loads; onPageFinished swaps it for contentLayout.
     */
    private RelativeLayout loadingLayout;
    private RelativeLayout contentLayout;
    private LinearLayout quoteContainer;
    private RelativeLayout bottomLayout;

    private BroadcastReceiver quoteReceiver;
    private QuoteWarehouse productManager;
    /**
     * Futures products whose quotes are subscribed; stays null when no STOCKS argument is given.
     */
    private ArrayList<Product> products;
    private ArrayList<String> productCodes;
    private ClientSession session;
    private AppConfig appSettings;
    /**
     * One holder per resolved product; every quote update is passed to each of them.
     */
    private Vector<MiniStockViewHolder> quoteViews;

    private request_center requestCenter;
    /**
     * Page id from requestCenter.nextPageNo(), taken once in onCreate and used for both subscribe
     * and unsubscribe, so pause and resume act on the same subscription.
     */
    private Integer subscriptionId;
    /**
     * Created lazily by the first quote broadcast.
     */
    private Timer refreshTimer;
    /**
     * Quotes waiting for the next flush; the LinkedHashSet keeps one entry per product per batch,
     * in order of first arrival.
     */
    private Set<Product> pendingProducts;
    /**
     * True while a flush task is scheduled and has not yet taken the pending set.
     */
    private boolean flushScheduled;
    private Lock pendingLock;

    /**
     * Default start page, replaced by the "URL" argument when present.
     */
    private String homeUrl = "https://www.brokerage.example";
    /**
     * "B1" makes the launch load the message detail instead of homeUrl; "D1", "D2", "E1" and "E2"
     * give a white background.
     */
    private String webType = null;
    private String productId = null;
    /**
     * Set by the first pre-draw of rootView; the launch message keeps re-posting itself until this
     * is true.
     */
    private boolean pageReady = false;
    /**
     * For type B1 this must hold at least 10 characters, since loadMessageDetail keeps only its
     * first 10 as the query day.
     */
    private String msgDate = null;

    public static NewsWebFragment newInstance() {
        return new NewsWebFragment();
    }

    /**
     * Reloads whatever URL the WebView currently shows.
     */
    public void reload() {
        webView.loadUrl(this.webView.getUrl().toString());
    }

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            switch (message.what) {
                case 1072:
                    // A detached fragment has no activity or resources, so the result is dropped.
                    if (getActivity() == null) {
                        return;
                    } else if (message.arg1 == 1) {
                        try {
                            HashMap<String, String> webData = (HashMap<String, String>) message.obj;
                            int titleTextSize = getResources().getDimensionPixelSize(R.dimen.web_title_font_size);
                            int dateTextSize = getResources().getDimensionPixelSize(R.dimen.web_date_font_size);
                            int contentTextSize = getResources().getDimensionPixelSize(R.dimen.web_content_font_size);
                            boolean isRichText = true;
                            String content = webData.get("Content");
                            // A missing Content key covers both an empty message list and a
                            // response with no items.
                            if (content == null) {
                                AppUtils.showAlertDialog(0, "Warning", "找不到資料，請稍後再試", getActivity());
                                getActivity().onBackPressed();
                                return;
                            }
                            // Jsoup wraps the fragment in a full document, so head() and body()
                            // both exist below.
                            Document contentDoc = Jsoup.parse(content);

                            Element htmlElement = contentDoc.body();
                            List<Node> childNodes = htmlElement.childNodes();

                            // strip every attribute from the body's child nodes
                            for (int i = 0; i < childNodes.size(); i++) {
                                Attributes attrs = childNodes.get(i).attributes();
                                // Each pass takes a fresh iterator and removes its first attribute
                                // by key, so the loop ends once the node has none left. Removing
                                // through a live iterator would change the collection under it.
                                while (attrs.iterator().hasNext()) {
                                    Attribute attr = attrs.iterator().next();
                                    String key = attr.getKey();
                                    attrs.remove(key);
                                }
                            }
                            // With the children's attributes gone, these body attributes are the
                            // only styles the text inherits.
                            htmlElement.attr("style", "color:#ffffff;font-size:" + String.valueOf(contentTextSize) + "px");
                            htmlElement.attr("bgcolor", "#000000");
                            htmlElement.attr("link", "#00c5ff");
                            // The border-style class draws the rule under the title block built in
                            // one of the two branches below.
                            String css = "<style type=\"text/css\">" +
                                    "div.border-style {" +
                                    "border-bottom:2px solid #4f4e4e" + "}" +
                                    "</style>";
                            contentDoc.head().append(css);
                            // Two title layouts. If the content has a strong element, it becomes
                            // the title: it is wrapped in a titled div, the date is appended, and
                            // isRichText is cleared. Otherwise the first paragraph's text is cut
                            // down to a title in the branch below.
                            Element strong = contentDoc.select("strong").first();
                            if (strong != null) {
                                strong.wrap("<div class=\"border-style\" style=\"font-size:" + String.valueOf(titleTextSize) + "px" + "\"></div>");
                                strong.append("<p style=\"font-size:" + String.valueOf(dateTextSize) + "px" + "\">" + webData.get("Date") + "<p>");
                                strong.before("<br>");
                                // Adds a break after the first div in the document. That is the
                                // new wrapper unless another div comes before the strong element.
                                contentDoc.select("div").first().after("<br>");
                                // Drops every "|" from the first paragraph's inner HTML.
                                String content_Title = contentDoc.select("p").first().html();
                                content_Title = content_Title.replace("|", "");
                                contentDoc.select("p").first().html(content_Title);
                                isRichText = false;
                            }
                            if (isRichText) {
                                Element contentEle = contentDoc.select("p").first();
                                String content_Title = contentEle.text();

                                // Trims the title in order. For "【A】B。C", the cut at the first 。
                                // leaves "【A】B", then the cut after 】 leaves "【A】". For "X|Y。Z",
                                // it becomes "X|Y" and then "X". Text with none of these marks
                                // stays whole.
                                if (content_Title.contains("。"))
                                    content_Title = content_Title.substring(0, content_Title.indexOf("。")).trim();
                                if (content_Title.contains("】"))
                                    content_Title = content_Title.substring(0, content_Title.indexOf("】") + 1).trim();
                                else if (content_Title.contains("|"))
                                    content_Title = content_Title.substring(0, content_Title.indexOf("|")).trim();
                                // The heading div with its date paragraph is inserted before the
                                // first paragraph, which is kept.
                                contentEle.before("<br><div class=\"border-style\" " + "style=\"font-size:" + String.valueOf(titleTextSize) + "px;font-weight:bold\">" + content_Title + "<p style=\"font-size:" + String.valueOf(dateTextSize) + "px\">" + webData.get("Date") + "</p>" + "</div>");
                            }
                            // Loads the rebuilt HTML as data with an empty base URL, so it has no
                            // base for relative links.
                            webView.loadDataWithBaseURL("", contentDoc.toString(), "text/html", "UTF-8", "");
                        } catch (Exception e) {
                            AppUtils.showAlertDialog(0, "Warning", "資料解析失敗，請稍後再試", getActivity());
                            getActivity().onBackPressed();
                            return;
                        }

                    } else {
                        AppUtils.showAlertDialog(0, "Warning", "資料查詢失敗，請稍後再試", getActivity());
                        getActivity().onBackPressed();
                    }
                    break;
                case 1900:
                    // Launch Page
                    if (pageReady) {
                        if (webType != null && webType.equals("B1")) {
                            loadMessageDetail(productId, msgDate);
                        } else
                            webView.loadUrl(homeUrl);
                    } else {
                        messageHandler.sendMessage(messageHandler.obtainMessage(1900));
                    }
                    break;
                case 1901:
                    // Stock Quote
                    ForeignProduct product = (ForeignProduct) message.obj;
                    // The same product goes to every holder. Binding it to the right row is left
                    // to MiniStockViewHolder.
                    for (int i = 0; i < quoteViews.size(); i++) {
                        quoteViews.get(i).bindQuote(product);
                    }
                    break;
                case 1902: //resend quote request
                    // Skipped when no product resolved, so a quote list with no known futures
                    // never subscribes.
                    if (products != null && products.size() > 0) {
                        requestCenter.subscribeRealTimeQuote(products, subscriptionId, true);
                    }
                    break;
            }
        }
    };

    /**
     * Routes every navigation through handleUrl. The String overload serves older platform
     * versions and the request overload newer ones.
     */
    private final class NewsWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            return handleUrl(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void loadMessageDetail(String productId, String msgDate) {
        // Builds a form body for one message. Signed-in sessions send their own login id and
        // password; otherwise the fixed client pair is used. The query covers one day, the first
        // 10 characters of msgDate for both begin and end, and names the message by productId.
        String url = appSettings.getApiHost() + appSettings.getPushApiPath(2);
        String date = msgDate.substring(0, 10);
        String param;
        if (session.isEnabled()) {
            param = "" + "UID=" + session.getLoginId() + "&" + "UPwd=" + session.getLoginPw();
        } else {
            param = "" + "UID=client&UPwd=client";
        }
        param = param + "&AId=FUTMSG&DType=B1&DTimeBegin=" + date + "&DTimeEnd=" + date + "&QFlag=1&QID=" + productId;
        HttpWorker httpMsgWeb = new HttpWorker();
        httpMsgWeb.setPostData(url, param);
        // Whatever happens, one 1072 message is posted to the handler. arg1 is 1 only when RCode
        // is "000" and every item's date parsed.
        httpMsgWeb.setCallback(new HttpWorker.ResponseCallback() {
            @Override
            public void onResponse(long taskId, String response) {
                boolean isSuccess = false;
                HashMap<String, String> webData = new HashMap<>();
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    String code = jsonResponse.getString("RCode");
                    String msg = jsonResponse.getString("Data");
                    if (code.equals("000")) {
                        JSONArray messages = new JSONArray(msg);
                        // Each item writes the same three keys, so only the last item's values
                        // reach the handler.
                        for (int i = 0; i < messages.length(); i++) {
                            String webDATE = messages.getJSONObject(i).getString("MSG_DATE");
                            String webTITLE = messages.getJSONObject(i).getString("EVE_TITLE");
                            String webCONTENT = messages.getJSONObject(i).getString("EVE_CONTENT");
                            // Dates with a "T" separator use the ISO-style pattern; others use a
                            // space between date and time.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            if (webDATE.contains("T"))
                                format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            // The shown date joins yyyy/MM/dd, a weekday label and an AM/PM time
                            // from AppUtils.
                            String shownDate = AppUtils.formatDate("yyyy/MM/dd", format.parse(webDATE)) + AppUtils.getWeekdayLabel(1, format.parse(webDATE)) + " " + AppUtils.formatAmPm(1, format.parse(webDATE));
                            webData.put("Title", webTITLE);
                            webData.put("Date", shownDate);
                            webData.put("Content", webCONTENT);
                        }
                        isSuccess = true;
                    } else {
                        Timber.d("從Server抓取全球快訊清單錯誤 : %s", msg);
                    }
                } catch (JSONException e) {
                    Timber.d("轉換JsonOBJ錯誤 : %s", e.toString());
                    e.printStackTrace();
                } catch (ParseException e) {
                    Timber.d("日期解析錯誤 : %s", e.toString());
                    e.printStackTrace();
                }

                Message msgWEB = messageHandler.obtainMessage(1072);
                msgWEB.arg1 = isSuccess ? 1 : 0;
                msgWEB.obj = webData;
                messageHandler.sendMessage(msgWEB);
            }
        });
        httpMsgWeb.start();
    }


    /**
     * Checks in the background whether a share image exists for the linked item, then opens a
     * share dialog. The image found, or a fixed fallback, becomes og:image.
     */
    private class ShareImageTask extends AsyncTask<Void, Void, Boolean> {
        String imageUrl;
        String shareUrl;
        String shareTitle = appSettings.getShareTitle();
        /**
         * URL-encoded in doInBackground before it is placed in the image path.
         */
        String imageFileName = "投影片1.JPG";

        ShareImageTask(String shareLink) {
            this.shareUrl = shareLink;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Boolean checkImage = false;
                if (shareUrl.contains("ID=")) {
                    // The id is the text after the first "ID=", up to any second "ID=". For
                    // "...?ID=42" it is "42".
                    String[] shareData = shareUrl.split("ID=");
                    if (shareData.length > 1) {
                        imageFileName = URLEncoder.encode(imageFileName, "UTF-8");
                        imageUrl = "http://images.brokerage.example/pushImage/" + shareData[1] + "/" + imageFileName;
                        URL url = new URL(imageUrl);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        // HEAD fetches only the status. Only 200 counts as an existing image; any
                        // other status or exception yields false.
                        connection.setRequestMethod("HEAD");
                        connection.connect();
                        checkImage = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                    }
                }
                return checkImage;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean image) {
            if (getActivity() == null)
                return;
            // The SDK is initialised before the dialog is built.
            FacebookSdk.sdkInitialize(NewsWebFragment.this.getContext());
            ShareDialog shareDialog = new ShareDialog(getActivity());
            if (ShareDialog.canShow(ShareOpenGraphContent.class)) {
                ShareOpenGraphObject object = null;
                // The fallback image is used whenever the check did not confirm the item's own
                // image.
                if (image) {
                    object = new ShareOpenGraphObject.Builder()
                            .putString("og:type", "article")
                            .putString("og:url", shareUrl)
                            .putString("og:title", shareTitle)
                            .putString("og:image", imageUrl)
                            .putString("al:android:package", "com.SK.cfp")
                            .build();
                } else {
                    object = new ShareOpenGraphObject.Builder()
                            .putString("og:type", "article")
                            .putString("og:url", shareUrl)
                            .putString("og:title", shareTitle)
                            .putString("og:image", "https://lh3.googleusercontent.com/g4M7CUhfEVtSrCuKRElXeW49YKM-sxiuvMAD-Io_4pa59SWAnhF1j70Wwe4Rss1yVg=w300")
                            .putString("al:android:package", "com.SK.cfp")
                            .build();
                }

                // The object is attached under "article", the same name given to
                // setPreviewPropertyName below.
                ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
                        .setActionType("news.publishes")
                        .putObject("article", object)
                        .build();

                ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                        .setPreviewPropertyName("article")
                        .setAction(action)
                        .build();

                // Showing a dialog on a finishing activity is skipped.
                if (!getActivity().isFinishing())
                    shareDialog.show(content);

            }
        }
    }

    /**
     * Always returns true, so the WebView never navigates by itself; each branch either loads a
     * URL explicitly or hands it elsewhere. Checks run in order: a "pdf" ending, then the LINE
     * share prefix, then any "facebook.com/sharer" link, then a plain load in this view.
     */
    private boolean handleUrl(WebView view, String url) {
        if (url.endsWith("pdf")) {
            // The PDF address is appended to the online viewer URL, which is loaded instead.
            String pdf = "https://docs.google.com/gview?embedded=true&url=" + url;
            view.loadUrl(pdf);
            return true;
        } else if (url.startsWith("https://social-plugins.line.me/lineit/share?url=")) {
            // Lets another app handle the LINE share link.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        } else if (url.contains("facebook.com/sharer")) {
            // Shares appSettings' configured share URL rather than the clicked link.
            new ShareImageTask(appSettings.getShareUrl()).execute();
            return true;
        } else {
            view.loadUrl(url);
            return true;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so webView, rootView and the layouts are already bound.
        super.onActivityCreated(savedInstanceState);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDisplayZoomControls(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Third-party cookie control exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back goes back in WebView history while there is any. Otherwise false is
                // returned, so the activity handles the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN && ((WebView) v).canGoBack()) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            WebView webView = (WebView) v;
                            webView.goBack();
                            return true;
                    }
                }
                return false;
            }
        });

        webView.setWebViewClient(new NewsWebViewClient());
        // Fires once, just before the first draw. It shows the spinner, marks the page ready and
        // removes itself, which lets the pending 1900 message proceed.
        rootView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        loadingLayout.setVisibility(View.VISIBLE);
                        contentLayout.setVisibility(View.GONE);
                        pageReady = true;
                        rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                });

        // Queued now but acted on only after the pre-draw listener sets pageReady.
        messageHandler.sendMessage(messageHandler.obtainMessage(1900));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Gets the shared singletons and builds the batching state once per fragment instance,
        // before any view exists.
        super.onCreate(savedInstanceState);
        appSettings = AppConfig.getInstance();
        session = ClientSession.getInstance();
        productManager = QuoteWarehouse.getInstance(null);
        requestCenter = request_center.getInstance(null);
        flushScheduled = false;
        pendingProducts = new LinkedHashSet<>();
        subscriptionId = requestCenter.nextPageNo();
        pendingLock = new ReentrantLock();

        // Initial and real-time quotes go into the batch; a reconnect broadcast asks the handler
        // to resubscribe.
        quoteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("MsgInitialQuote") || action.equals("MsgRealtimeQuote")) {
                    Product updatedProduct = intent.getParcelableExtra("Product");
                    if (refreshTimer == null)
                        refreshTimer = new Timer();

                    try {
                        pendingLock.lock();
                        pendingProducts.add(updatedProduct);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        pendingLock.unlock();
                    }

                    // Only the first quote after a flush schedules a task; later ones within 500
                    // ms join the same set. For example, A, B, A arriving close together are
                    // delivered once as A then B.
                    if (!flushScheduled) {
                        flushScheduled = true;
                        refreshTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // The set is copied and cleared under the lock, so posting to the
                                // handler happens outside it.
                                Set<Product> sendProducts = new LinkedHashSet<>();
                                try {
                                    pendingLock.lock();
                                    sendProducts.addAll(pendingProducts);
                                    pendingProducts.clear();
                                    flushScheduled = false;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } finally {
                                    pendingLock.unlock();
                                }

                                for (Product item : sendProducts) {
                                    messageHandler.sendMessage(messageHandler.obtainMessage(1901, item));
                                }
                            }
                        }, 500L);
                    }

                } else if (action.equals("MsgSolaceReconnect")) {
                    messageHandler.sendMessage(messageHandler.obtainMessage(1902));
                }
            }
        };
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflates the layout and reads the arguments. Type, id and stock keys are removed from
        // the bundle after reading, so a later onCreateView on the same fragment does not apply
        // them again; URL, MSG_DATE and TITLE stay.
        rootView = inflater.inflate(R.layout.layout_webview, container, false);
        webView = (WebView) rootView.findViewById(R.id.webView);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.webview_rlLoding);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.webView_relativelayout);
        quoteContainer = (LinearLayout) rootView.findViewById(R.id.quoteLayout);
        bottomLayout = (RelativeLayout) rootView.findViewById(R.id.bottomLayout);
        quoteViews = new Vector<>();

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("URL"))
                homeUrl = args.getString("URL");
            if (args.containsKey("com.SK.cfp.WebTYPE")) {
                webType = args.getString("com.SK.cfp.WebTYPE");
                args.remove("com.SK.cfp.WebTYPE");
            }
            if (args.containsKey("com.SK.cfp.ID")) {
                productId = args.getString("com.SK.cfp.ID");
                args.remove("com.SK.cfp.ID");
            }
            if (args.containsKey("MSG_DATE"))
                msgDate = args.getString("MSG_DATE");

            String title = "";
            if (args.containsKey("TITLE"))
                title = args.getString("TITLE");

            // Publishes the title and homeUrl as share content; onDestroyView clears it.
            appSettings.setShareContent(title, homeUrl);

            String stocks[] = null;
            if (args.containsKey("STOCKS")) {
                stocks = args.getStringArray("STOCKS");
                args.remove("STOCKS");

                if (stocks != null && stocks.length != 0) {
                    products = new ArrayList<>();
                    productCodes = new ArrayList<>();

                    for (int i = 0; i < stocks.length; i++) {
                        String code = stocks[i];
                        // Each entry is "exchange;feed;id;name"; entries with fewer than four
                        // fields are skipped. The name is recorded even when the lookup below
                        // fails.
                        String[] stockinfo = code.split(";");
                        if (stockinfo.length >= 4) {
                            String exchange = stockinfo[0];
                            String feed_name = stockinfo[1];
                            String stockId = stockinfo[2];
                            productCodes.add(stockinfo[3]);
                            if (productManager.findExchange(exchange, MarketType.mtFuture) != null) {
                                // Ids longer than four characters lose their first two: "ABCDEF"
                                // becomes "CDEF", and "feed" + "CDEF" is the lookup key. A quote
                                // row is added only when the exchange is a known futures exchange
                                // and the commodity is found.
                                if (stockId.length() > 4)
                                    stockId = stockId.substring(2);
                                ForeignProduct foreignProduct = productManager.getCommodityByExchange(MarketType.mtFuture, exchange, feed_name + stockId);
                                if (foreignProduct != null) {
                                    products.add(foreignProduct);
                                    MiniStockViewHolder holder = new MiniStockViewHolder(inflater, container, getActivity());
                                    holder.setName(stockinfo[3]);
                                    holder.setQuote(foreignProduct);
                                    quoteViews.addElement(holder);
                                    quoteContainer.addView(holder.getView());
                                }
                            }
                        }
                    }
                }

                // Collapses the quote bar when the list is null or a single empty string.
                // Otherwise a resubscribe is posted, which does nothing if no entry resolved.
                if (stocks == null || (stocks.length == 1 && "".equals(stocks[0]))) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
                    layoutParams.height = 0;
                    bottomLayout.setLayoutParams(layoutParams);
                } else
                    messageHandler.sendMessage(messageHandler.obtainMessage(1902));
            } else {
                // With no STOCKS key the bar is collapsed too. With no arguments at all, it keeps
                // its layout height.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
                layoutParams.height = 0;
                bottomLayout.setLayoutParams(layoutParams);
            }
        }
        // White background for types D1, D2, E1 and E2; black for any other type or none.
        if (webType != null)
            webView.setBackgroundColor(webType.equals("D1") || webType.equals("D2") || webType.equals("E1") || webType.equals("E2") ? Color.WHITE : Color.BLACK);
        else
            webView.setBackgroundColor(Color.BLACK);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        appSettings.setShareContent("", "");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume: while paused, no quote broadcasts arrive and the page subscription
        // is released.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(quoteReceiver);
        requestCenter.unsubscribePage(subscriptionId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same receiver is registered under three filters; the single unregisterReceiver in
        // onPause removes all of them.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(quoteReceiver, new IntentFilter("MsgInitialQuote"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(quoteReceiver, new IntentFilter("MsgRealtimeQuote"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(quoteReceiver, new IntentFilter("MsgSolaceReconnect"));
        // Resubscribes on every resume, since onPause released the subscription. This does nothing
        // when no product resolved.
        messageHandler.sendMessage(messageHandler.obtainMessage(1902));
    }
}
