/*
 * Lets a user pick an exchange and product, watch its live quote, and post either a price alert or
 * a date-based alert to a gateway over HTTP. onCreate restores the starting selection and reserves
 * a quote page number, and onCreateView binds views, then adapters, then listeners, in that order.
 * setUserVisibleHint and onResume subscribe the selected product's real-time quotes on that page.
 * Quote broadcasts are batched on a timer thread and passed to the main-thread handler, which
 * redraws the price and change fields. In price mode the confirm button takes two clicks: the
 * first validates and switches the button to store, and the second starts PostSettingTask, guarded
 * by a three-second resubmit timer and an eight-second cancel timer.
 */
package com.SK.cfp.hitprice;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.SK.cfp.JsonFormat.HitPricedata;
import com.SK.cfp.R;
import com.SK.cfp.adapter.HitPriceSpinnerAdapter;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.main.ClientSession;
import com.SK.cfp.news.AppUtils;
import com.SK.cfp.news.LoadingDialog;
import com.velrilio.solacelib.MarketType;
import com.velrilio.solacelib.QuoteColumn;
import com.velrilio.solacelib.QuoteWarehouse;
import com.velrilio.solacelib.market.Exchange;
import com.velrilio.solacelib.market.ForeignProduct;
import com.velrilio.solacelib.market.PriceCell;
import com.velrilio.solacelib.market.Product;
import com.velrilio.solacelib.market.ValueParser;
import com.velrilio.solacelib.request_center;
import com.google.gson.Gson;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import timber.log.Timber;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class HitPriceSettingFragment extends Fragment {

    // widget
    private View rootView;
    /**
     * Root of the tree that attachClearFocus walks, so a touch anywhere outside the two edit
     * fields hides the keyboard.
     */
    private RelativeLayout rootLayout;
    /**
     * breakthroughSpinner position 0 means the alert price is above the market and position 1
     * means below; validatePrice sets it, and its listener turns it into compareDirection.
     */
    private Spinner exchangeSpinner, commoditySpinner, breakthroughSpinner;
    /**
     * Rewritten by handler messages; "--" marks a field with no value.
     */
    private TextView marketPriceText,upDownText,denominatorText;
    /**
     * numeratorEdit is only shown when the selected product's divisor is 8 or more.
     */
    private EditText priceEdit, numeratorEdit;
    private Button confirmButton;
    /**
     * typeSpinner swaps these two layouts, so exactly one of them is visible at a time.
     */
    LinearLayout nDayLayout,hitPriceLayout;
    Spinner typeSpinner;
    /**
     * Holds placeholder text until a date is picked; the confirm handler compares against that
     * exact text to detect a missing date.
     */
    TextView nDayDateText;

    // data
    private ArrayList<Exchange> exchanges;
    /**
     * Product list of the exchange at exchangeIndex; commodityIndex indexes into it, and
     * PostSettingTask reads the product from here rather than from selectedProduct.
     */
    private ArrayList<Product> commodities;
    private HitPriceSpinnerAdapter exchangeAdapter;
    private HitPriceSpinnerAdapter commodityAdapter;
    /**
     * The selection listeners compare these with the spinner position, so a repeated callback for
     * the current position does nothing.
     */
    private int exchangeIndex, commodityIndex;

    /**
     * Either "1" or "2" (breakthrough position + 1); "1" is posted as GT and any other value as
     * LT.
     */
    private String compareDirection;
    /**
     * Can stay null after loadSelection when a session lookup fails, so the subscribe paths check
     * it first.
     */
    private Product selectedProduct = null;
    /**
     * hasDenominator is set by refreshDenominator; it decides whether validatePrice adds the
     * fraction and whether clearInput clears the numerator.
     */
    private boolean preDrawDone, receiving, hasDenominator = false;
    /**
     * True means the button shows store and the next click posts; any edit of the price or
     * numerator sets it back to false.
     */
    private boolean submitting = false;
    /**
     * Set false when a post starts and back to true only by ResetSubmitTimerTask, 3000 ms later.
     */
    private boolean canSubmit = true;
    /**
     * True for type position 0 (price alert), false for position 1 (date alert).
     */
    boolean alertMode;
    /**
     * Built by formatDate and sent as LimitPrice_StartDate in date mode.
     */
    String selectedDate;

    /**
     * Kept so the timeout task and the non-200 path can cancel the running post.
     */
    private PostSettingTask submitTask = null;
    /**
     * A new timer is only created while its field is null; each is set back to null when its work
     * is done or no longer needed.
     */
    private Timer resetTimer = null, timeoutTimer = null;

    /**
     * These singletons come from getInstance calls in onCreate; requestCenter handles subscribe
     * and unsubscribe for pageNo.
     */
    private request_center requestCenter;
    private QuoteWarehouse quoteService;
    private ClientSession userSession;
    private BroadcastReceiver receiver;
    private AppConfig appConfig;
    /**
     * Reference to this fragment, used by the handler to skip the post-result update once
     * detached.
     */
    private Fragment self;

    /**
     * True while a 500 ms flush is pending, so a burst of quote broadcasts shares one flush.
     */
    private boolean refreshScheduled;
    private Timer refreshTimer;
    /**
     * Written by the receiver on the main thread and drained by the timer thread, always under
     * lock; the LinkedHashSet keeps arrival order and drops repeats by Product equality.
     */
    private Set<Product> pendingProducts;
    private Lock lock;
    /**
     * Fetched once from nextPageNo in onCreate; every subscribe and unsubscribe call in this
     * fragment uses it.
     */
    private Integer pageNo;

    // handler
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        // Runs on the main thread; all cases share one try, so an exception in one update is
        // printed and that message is dropped.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                PriceCell priceCell, otherCell;

                switch (msg.what) {

                    // Selection changed: blank both quote fields, then subscribe only the selected
                    // product on this page so fresh quotes refill them.
                    case 1071:
                        if (selectedProduct != null) {
                            marketPriceText.setText("--");
                            marketPriceText.setTextColor(-1);
                            upDownText.setText("--");
                            upDownText.setTextColor(-1);

                            //重新訂閱選取商品的報價
                            ArrayList<Product> products = new ArrayList<Product>();
                            products.add(selectedProduct);
                            requestCenter.subscribeRealTimeQuote(products, pageNo.intValue(), true);
						}
						break;

					case 1900: {
						// A product from a batched quote broadcast; it is applied only when its
						// symbol matches the current selection, since a batch can still hold
						// quotes for the previous product.
						Product product = (Product) msg.obj;

						if (selectedProduct.getSymbol().equals(product.getSymbol())) {
							priceCell = product.buildQuoteItem(QuoteColumn.qcDealPrice);
							if (priceCell != null && priceCell.getText() != null) {
                                marketPriceText.setText(priceCell.getText());
                                marketPriceText.setTextColor(priceCell.getColor());
								
							} else {
                                marketPriceText.setText("--");
                                marketPriceText.setTextColor(priceCell.getColor());
							}
							
							// With no deal price, the qcYDay value is shown in its place in color
							// -1.
							if (marketPriceText.getText().equals("--")) {
								otherCell = product.buildQuoteItem(QuoteColumn.qcYDay);
								if (otherCell != null && otherCell.getText() != null) {
                                    marketPriceText.setText(otherCell.getText());
                                    marketPriceText.setTextColor(-1);
								}
							}
							
							// The change value is drawn in its trend color, or "--" when missing.
							priceCell = product.buildQuoteItem(QuoteColumn.qcFluctuation);
							if (priceCell != null && priceCell.getText() != null) {
                                upDownText.setText(priceCell.getText());
                                upDownText.setTextColor(priceCell.getTrendColor());
							} else {
                                upDownText.setText("--");
                                upDownText.setTextColor(-1);
							}
							
							if (upDownText.getText().equals("--")) {
                                upDownText.setTextColor(-1);
							}
						}

						break;
					}
					
					case 1072:

						// getActivity is needed for resources and the toast below, so nothing is
						// done once the fragment is gone.
						if(getActivity() == null||self == null|| self.isDetached()){
							break;
						}

						// Returns the button to confirm mode, so a new price has to be validated
						// again before it can be posted.
						setConfirmEnabled(false);
						clearInput();
						String msgText = (String) msg.obj;
						LoadingDialog.dismiss();
						AppUtils.showToast(getActivity(), msgText, Toast.LENGTH_SHORT);

						break;

					// Shows an alert asking the user to try again later because the wait was too
					// long.
					case 1901:
						AppUtils.showAlertDialog(0, "Warnning","等待時間過長，請稍後再試。",getActivity());
						break;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

    /**
     * DatePicker months count from zero, hence month + 1; the year is padded to four characters
     * and month and day to two digits, e.g. month 0 and day 5 become "01" and "05" after the year.
     */
    private String formatDate(int year, int month, int day) {
        return String.format("%4d%02d%02d",year,month+1,day);
    }
    /**
     * A divisor of 8 or more means prices carry a fraction: divisor 32 shows the numerator field
     * and " / 32", while divisor 4 hides both. With no product selected, the views and
     * hasDenominator are left as they are.
     */
    private void refreshDenominator() {

        if (selectedProduct != null){

            if (selectedProduct.getDivisor() >= 8) {
                numeratorEdit.setVisibility(View.VISIBLE);
                denominatorText.setVisibility(View.VISIBLE);
                denominatorText.setText(" / " + selectedProduct.getDivisor());
                hasDenominator = true;
            }
            else {
                numeratorEdit.setVisibility(View.GONE);
                denominatorText.setVisibility(View.GONE);
                hasDenominator = false;
            }
        }
    }

	@SuppressLint("ClickableViewAccessibility")
	private void attachClearFocus(View v) {
		if(!(v instanceof EditText)){
			v.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					AppUtils.hideKeyboard(getActivity());
					priceEdit.clearFocus();
					numeratorEdit.clearFocus();
				
					return false;
				}
			});
		}
			
		if (v instanceof ViewGroup ){
			for (int i = 0;i < ((ViewGroup) v).getChildCount(); i++){
				attachClearFocus(((ViewGroup) v).getChildAt(i));
			}
		}
	}

    /**
     *Set confirm button text and the submitting flag.
     *  setConfirmEnabled(true): text => "store"
     *  setConfirmEnabled(false): text => "confirm"
     */
    private void setConfirmEnabled(boolean enabled) {
        submitting = enabled;
        // Reads activity resources, so it must only run while the fragment is attached.
        confirmButton.setText(enabled ? getActivity().getResources().getString(R.string.hitprice_setting_btnStore) : getActivity().getResources().getString(R.string.hitprice_setting_btnConfirm));
    }

    /**
     * Returns true only when the price is filled in, the deal price is nonzero and the target
     * differs from it, and it sets the breakthrough direction as a side effect. Example: price
     * 100, numerator 16, divisor 32 gives 100.5; against a deal price of 101 that is lower, so
     * position 1 is chosen. An equal price shows an alert, clears the input and returns false; an
     * empty price alerts and refocuses; any exception is printed and returns false.
     */
    private boolean validatePrice() {
        try {
            if (!priceEdit.getText().toString().equals("")) {
                double currentPrice = selectedProduct.buildQuoteItem(QuoteColumn.qcDealPrice).getValue();
                // A deal price of 0 means there is no usable quote to compare with, so no
                // direction can be chosen.
                if (currentPrice == 0.0) {
                    return false;
                }
                double alertPrice = Double.valueOf(priceEdit.getText().toString().trim());
                if (hasDenominator) {
                    String numerator = numeratorEdit.getText().toString().trim();
                    // An empty numerator counts as zero.
                    numerator = numerator.equals("") ? "0" : numerator;
                    // The fractional part is numerator / getDivisor(), as parseTargetPrice gives
                    // the posted price.
                    double denominator = 1.0 / selectedProduct.getDivisor();
                    alertPrice += Double.valueOf(numerator) * denominator;
                }
                if (alertPrice > currentPrice) {
                    breakthroughSpinner.setSelection(0);
                }
                else {
                    if (alertPrice < currentPrice) {
                        breakthroughSpinner.setSelection(1);
                    }
                    else {
                        AppUtils.showAlertDialog(0, "Warning", "價格已經到了喔！", getActivity());
                        clearInput();
                        return false;
                    }
                }
                return  true;
            }
            else {
                AppUtils.showAlertDialog(0, "Warnning", "價格不可為空白", getActivity());
                priceEdit.requestFocus();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return  false;

    }

    /**清空 價格 & 分子 的輸入值*/
    private void clearInput(){
        priceEdit.setText(null);
        if (hasDenominator){
            numeratorEdit.setText(null);
        }
        // Also resets the direction to position 0 along with the text.
        breakthroughSpinner.setSelection(0);
        priceEdit.requestFocus();
    }

	/**
	 * Must run after the layout is inflated and before setupAdapters and bindListeners; the screen
	 * starts in the price-alert layout.
	 */
	private void bindViews() {
		rootLayout = (RelativeLayout) rootView.findViewById(R.id.hit_price_setting_rllayout);
		exchangeSpinner = (Spinner) rootView.findViewById(R.id.hit_price_setting_spiSelectExchange);
		commoditySpinner = (Spinner) rootView.findViewById(R.id.hit_price_setting_spiSelectCommodity);
		breakthroughSpinner = (Spinner) rootView.findViewById(R.id.hit_price_setting_spiBreakthroughPA);
		marketPriceText = (TextView) rootView.findViewById(R.id.hit_price_setting_txtMarketPriceValue);
		upDownText = (TextView) rootView.findViewById(R.id.hit_price_setting_txtUpDownValue);
		priceEdit = (EditText) rootView.findViewById(R.id.hit_price_setting_ediPriceOfAlert);
		numeratorEdit = (EditText) rootView.findViewById(R.id.hit_price_setting_ediNumerator);
        denominatorText = (TextView) rootView.findViewById(R.id.hit_price_setting_txtDenominator);
		confirmButton = (Button) rootView.findViewById(R.id.hit_price_setting_btnConfirm);

        nDayLayout = (LinearLayout) rootView.findViewById(R.id.n_day_layout);
        hitPriceLayout = (LinearLayout) rootView.findViewById(R.id.hit_price_layout);
        nDayLayout.setVisibility(View.GONE);
        hitPriceLayout.setVisibility(View.VISIBLE);

        typeSpinner = (Spinner) rootView.findViewById(R.id.type_spinner);
        nDayDateText = (TextView) rootView.findViewById(R.id.n_day_date);

	}

    /**
     * Returns -1 when no product is selected or the price text does not parse, empty text
     * included. The numerator is added as numerator / divisor only when the divisor is above 1 and
     * the field is not empty: "100" and "16" with divisor 32 give 100.5, and with divisor 1 the
     * numerator is ignored. The confirm handler treats any negative result as invalid, so a typed
     * negative price is rejected too.
     */
    private double parseTargetPrice() {
        if (selectedProduct == null) {
            return -1;
        }

        int divisor = selectedProduct.getDivisor();

        String priceString = priceEdit.getText().toString().trim();
        String denominatorString = numeratorEdit.getText().toString().trim();
        double hitPrice = -1;

        try {
            double parsedPrice = Double.parseDouble(priceString);

            if(divisor > 1 && !denominatorString.isEmpty()) {
                parsedPrice += (Double.parseDouble(denominatorString) / divisor);
            }
            hitPrice = parsedPrice;
        }
        catch (Exception e) {

        }
        return hitPrice;
    }


	/**
	 * Defaults to the first flagged exchange, its first product and direction "1", so the exchange
	 * list must not be empty. With a saved session, the exchange comes from findExchange with
	 * getSessionAccount, and the product position from getSessionPassword through parseIntOrZero.
	 * The session is then cleared, so it is used for only one load.
	 */
	private void loadSelection() {

		compareDirection = "1";
		exchangeIndex = 0;
		commodityIndex = 0;
		exchanges = quoteService.getExchangesByFlag(true);
		commodities = exchanges.get(exchangeIndex).getProducts();

		if (appConfig.hasSession()) {
			Exchange exchange = quoteService.findExchange(appConfig.getSessionAccount(), MarketType.mtFuture);
			if (exchange != null) {
				exchangeIndex = exchanges.indexOf(exchange);
				// The list is only switched when the exchange is among the flagged ones; otherwise
				// exchangeIndex stays -1 and refreshCommodities returns early for it.
				if (exchangeIndex >= 0) commodities = exchange.getProducts();
				selectedProduct = quoteService.getProductByPosition(exchange.getIndex(), ValueParser.parseIntOrZero(appConfig.getSessionPassword()));
				
				if (selectedProduct != null){
					commodityIndex = commodities.indexOf(selectedProduct);
				}
			}
			
			// A product not found in the list resets the index to 0 and leaves nothing selected.
			if (commodityIndex < 0){
				commodityIndex = 0;
				selectedProduct = null;
			}
			
			appConfig.clearSession();
		}
		else {
			selectedProduct =  commodities.get(commodityIndex);
		}
	}

    /**
     * Builds the receiver lazily on the first setReceiving call. Quote broadcasts only queue their
     * product and, if no flush is pending, schedule one 500 ms later, so many updates for the same
     * product within that window become one redraw.
     */
    private void createReceiver() {

        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("MsgInitialQuote") || intent.getAction().equals("MsgRealtimeQuote")) {
                    Product product = intent.getParcelableExtra("Product");
                    // One timer is created lazily and reused for every flush.
                    if (refreshTimer == null) {
                        refreshTimer = new Timer();
                    }
                    try {
                        lock.lock();
                        pendingProducts.add(product);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        lock.unlock();
                    }
                    if(!refreshScheduled) {

                        refreshScheduled = true;
                        refreshTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {

                                // Copies and clears the queue under the lock, then posts outside
                                // it, so the receiver is never blocked while messages are sent.
                                Set<Product> products = new LinkedHashSet<Product>();
                                try {
                                    lock.lock();
                                    products.addAll(pendingProducts);
                                    pendingProducts.clear();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                finally {
                                    lock.unlock();
                                }
                                for (Product product : products) {
                                    // Each product becomes a 1900 message, moving the UI update
                                    // onto the main thread.
                                    handler.sendMessage(handler.obtainMessage(1900, product));
                                }
                                // Cleared only after the drain, so the next broadcast schedules a
                                // new flush.
                                refreshScheduled = false;
                            }
                        }, 500L);
                    }
                }
                else if(intent.getAction().equals("MsgSolaceReconnect")) {

                    // On this broadcast the selected product is subscribed again on the same page.
                    if(selectedProduct != null) {
                        ArrayList<Product> products = new ArrayList<Product>();
                        products.add(selectedProduct);
                        requestCenter.subscribeRealTimeQuote(products, pageNo.intValue(), true);
                    }
                }
            }
        };
    }

    /**
     * Does nothing without exchanges or with a negative exchange index. Otherwise it swaps in the
     * new exchange's products with a fresh adapter, selects the first one without animation, and
     * applies it.
     */
    private void refreshCommodities() {
        if (exchanges == null || exchanges.isEmpty() || exchangeIndex < 0) {
            return;
        }

        commodities = exchanges.get(exchangeIndex).getProducts();
        commodityAdapter = initCommodityAdapter();
        commoditySpinner.setAdapter(commodityAdapter);
        commodityIndex = 0;
        commoditySpinner.setSelection(commodityIndex, false);
        applyCommodity();
    }

    /**
     * Falls back to the empty adapter constructor when either list is missing or empty.
     */
    private HitPriceSpinnerAdapter initCommodityAdapter() {
        HitPriceSpinnerAdapter adapter;
        if (exchanges != null && commodities != null && !exchanges.isEmpty() && !commodities.isEmpty() ) {
            adapter = new HitPriceSpinnerAdapter(getActivity(), commodities);
        } else {
            adapter = new HitPriceSpinnerAdapter(getActivity());
        }
        return adapter;
    }

    /**
     * The product and the fraction UI change first; the queued 1071 message runs after this
     * returns, so the resubscribe uses the new product.
     */
    private void applyCommodity() {

        selectedProduct = commodities.get(commodityIndex);
        refreshDenominator();
        handler.sendMessage(handler.obtainMessage(1071));
    }

    /**
     * Item order matters: breakthrough positions 0 and 1 map to GT and LT, and type positions 0
     * and 1 to price and date mode. Initial selections are set without animation.
     */
    private void setupAdapters() {

        exchangeAdapter = new HitPriceSpinnerAdapter(getActivity(), exchanges);
        exchangeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        exchangeSpinner.setAdapter(exchangeAdapter);

        commodityAdapter = initCommodityAdapter();
        commodityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        commoditySpinner.setAdapter(commodityAdapter);

        ArrayAdapter<String> breakthoughAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getActivity().getResources().getStringArray(R.array.market_msg_setting_BreakthroughPA_items));
        breakthroughSpinner.setAdapter(breakthoughAdapter);

        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_dropdown_item,getActivity().getResources().getStringArray(R.array.market_msg_setting_hitType));
        typeSpinner.setAdapter(typeAdapter);

        exchangeSpinner.setSelection(exchangeIndex, false);
        commoditySpinner.setSelection(commodityIndex, false);
    }

    private void bindListeners() {
        // Runs for the first draw pass only, then removes itself.
        rootView.getViewTreeObserver().addOnPreDrawListener( new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                preDrawDone = true;
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });

        exchangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // refreshCommodities already installed a new adapter; setItems and
                // notifyDataSetChanged refresh it again with the same list.
                if (exchangeIndex != position) {
                    exchangeIndex = position;
                    refreshCommodities();
                    commodityAdapter.setItems(commodities);
                    commodityAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        commoditySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                if (commodityIndex != position) {
                    commodityIndex = position;
                    applyCommodity();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });

        breakthroughSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 becomes "1" (GT) and position 1 becomes "2" (LT).
                compareDirection =  Integer.toString(position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    //價格設定
                    if (alertMode) {
                        if (!submitting) {
                            // Parsing first rejects empty or malformed input before validatePrice
                            // reads quote data.
                            if (parseTargetPrice() < 0) {
                                AppUtils.showAlertDialog(0, "Warnning", "請輸入正確的價格", getActivity());
                                return;
                            }

                            if (validatePrice()) {
                                setConfirmEnabled(true);
                            } else {
                                setConfirmEnabled(false);
                            }
                        } else {
                            // Price mode, second click: posts only when the previous post is at
                            // least 3 seconds old.
                            if (canSubmit) {
                                canSubmit = false;
                                submitTask = (PostSettingTask) new PostSettingTask().execute();
                                if (resetTimer == null) {
                                    resetTimer = new Timer();
                                    resetTimer.schedule(new ResetSubmitTimerTask(), 3000);
                                }

                                if (timeoutTimer == null) {
                                    timeoutTimer = new Timer();
                                    timeoutTimer.schedule(new CancelSubmitTask(), 8000);
                                }
                            } else {
                                // Tells the user to wait 3 seconds before setting again.
                                AppUtils.showAlertDialog(0, "Warnning", "為安全考量，等候3秒才可再次設定。", getActivity());
                            }
                        }
                    } else {
                        //n日設定
                        if (nDayDateText.getText().toString().equals("請選擇日期")) {
                            AppUtils.showAlertDialog(0, "Warnning", "日期不可為空白", getActivity());
                            nDayDateText.requestFocus();
                            return;
                        }
                        canSubmit = false;
                        submitTask = (PostSettingTask) new PostSettingTask().execute();
                        if (resetTimer == null) {
                            resetTimer = new Timer();
                            resetTimer.schedule(new ResetSubmitTimerTask(), 3000);
                        }

                        if (timeoutTimer == null) {
                            timeoutTimer = new Timer();
                            timeoutTimer.schedule(new CancelSubmitTask(), 8000);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
			
        // Any edit returns the button to confirm mode, so a changed price is validated again
        // before it is posted.
        priceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setConfirmEnabled(false);
            }
        });

		numeratorEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				setConfirmEnabled(false);
			}
		});

        // Enter validates the price, but the listener returns false so the key still gets its
        // default handling.
        priceEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    validatePrice();
                }
                return false;
            }
        });

        numeratorEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    validatePrice();
                }
                return false;
            }
        });

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Only positions 0 and 1 change the mode; the layouts then follow alertMode.
                switch (position) {
                    case 0:
                        alertMode = true;
                        break;
                    case 1:
                        alertMode = false;
                        break;
                }
                if (!alertMode) {
                    nDayLayout.setVisibility(View.VISIBLE);
                    hitPriceLayout.setVisibility(View.GONE);
                } else {
                    nDayLayout.setVisibility(View.GONE);
                    hitPriceLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        nDayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today and its maximum date is today, so future dates cannot
                // be chosen; it is only shown while the activity is not finishing.
                final Calendar mcurrentDate=Calendar.getInstance();
                DatePickerDialog mDatePicker=new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        String date = formatDate(selectedyear, selectedmonth, selectedday);
                        nDayDateText.setText(date);
                        selectedDate = date;
                    }
                },mcurrentDate.get(Calendar.YEAR), mcurrentDate.get(Calendar.MONTH), mcurrentDate.get(Calendar.DAY_OF_MONTH));
                mDatePicker.getDatePicker().setMaxDate(mcurrentDate.getTimeInMillis());
                if (!getActivity().isFinishing()) {
                    mDatePicker.show();
                }

            }
        });
        // Attached after the other listeners, over the whole tree under rootLayout.
        attachClearFocus(rootLayout);
    }

    /**
     * Passing true unregisters first so repeated calls do not stack registrations, then registers
     * one receiver for three actions. Passing false unsubscribes this page and unregisters the
     * receiver.
     */
    public void setReceiving(boolean value) {
        receiving = value;
        if (this.receiver == null) {
            createReceiver();
        }

        if (value) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("MsgInitialQuote"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("MsgRealtimeQuote"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("MsgSolaceReconnect"));
        }
        else {
            requestCenter.unsubscribePage(pageNo.intValue());
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
    }

    // event
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The lock and pendingProducts must exist before any broadcast arrives, and loadSelection
        // runs here so that selectedProduct is set before the views are built.
        super.onCreate(savedInstanceState);

        appConfig = AppConfig.getInstance();
        quoteService = QuoteWarehouse.getInstance(null);
        userSession = ClientSession.getInstance();
        requestCenter = request_center.getInstance(null);
        refreshScheduled = false;
        pendingProducts = new LinkedHashSet<>();
        pageNo = requestCenter.nextPageNo();
        lock = new ReentrantLock();
        loadSelection();
        setHasOptionsMenu(true);
        self = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // bindViews, setupAdapters and bindListeners must run in this order, because each uses
        // what the previous one set up.
        rootView = inflater.inflate(R.layout.fragment_hitprice_warning_setting, container, false);
        bindViews();
        setupAdapters();
        bindListeners();

        return rootView;
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Hides the keyboard when the view is torn down.
		AppUtils.hideKeyboard(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Teardown only runs when receiving is still on.
		if (receiving) setReceiving(false);
	}

    @Override
    public void onResume() {
        super.onResume();

        // Subscribes again only while the fragment is visible, receiving and has a product.
        if (isVisible() && receiving && selectedProduct != null) {
            ArrayList<Product> products = new ArrayList<Product>();
            products.add(selectedProduct);
            requestCenter.subscribeRealTimeQuote(products, pageNo.intValue(), true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        handler.sendMessage(handler.obtainMessage(1070));
        // The views exist now, so the fraction field can be shown or hidden for the restored
        // product.
        if (selectedProduct != null) {
            refreshDenominator();
        }
    }

    @Override
    public void setUserVisibleHint(boolean visibleHint) {

        // Becoming visible registers the receiver and subscribes the selected product; becoming
        // hidden tears down only when currently receiving.
        super.setUserVisibleHint(visibleHint);
        if (visibleHint) {
            setReceiving(true);
            if (selectedProduct != null) {
                ArrayList<Product> products = new ArrayList<Product>();
                products.add(selectedProduct);
                requestCenter.subscribeRealTimeQuote(products, pageNo.intValue(), true);
            }
        }
        else if (receiving) {
            setReceiving(false);
        }
    }

    // inner class
    private class PostSettingTask extends AsyncTask<Void, Void, String> {

        /**
         * Kept in a field so the finally block can disconnect it whatever happened.
         */
        HttpURLConnection connetion;
        public PostSettingTask() {
            connetion = null;
        }
        /**
         * Builds HitPricedata with a query-style AppTouchParameter, serializes it to JSON with
         * Gson and POSTs it to the gateway. Returns the response body on HTTP 200, and null when
         * cancelled, on a non-200 code or on any exception.
         */
        @Override
        protected String doInBackground(Void... params) {
            
            try {
            	
            	if(isCancelled()){
            		return null;
            	}

                Product product = commodities.get(commodityIndex);
                // Foreign products send getExtraCode as the exchange ID and their year code as the
                // settle month; other products send getExchangeCode and an empty month.
                String exchangeCode = product instanceof ForeignProduct ? ((ForeignProduct)product).getExtraCode() : product.getExchangeCode();
                String baseCode = product.getBaseCode();
                String settleMonth = "";
                if (product instanceof ForeignProduct) {
                    String yearCode = ((ForeignProduct)product).getYearCode();
                    // A four-character year code gets "20" prepended, giving six characters; any
                    // other length is sent as it is.
                    settleMonth = yearCode.length() == 4 ? ("20" + yearCode) : yearCode;
                }

                HitPricedata hitPricedata = new HitPricedata();
                hitPricedata.AppTouchCategory = "0";
                hitPricedata.ClientIP = appConfig.getLocalIp();
                hitPricedata.AppTouchParameter = "MarketType=OF&UserID="+ userSession.getLoginId() +"&APID=FUTMSG_Android&ExchangeID="+ exchangeCode +"&CommondityID="+ baseCode +"&SettleMonth="+ settleMonth +"&CallPut=N&StrikePrice=0";
                // Price mode sends NotifyKind=GT_LT, the direction, the parsed target price and an
                // empty start date; date mode sends N_GT_LT, GT, an empty price and the selected
                // date.
                if (alertMode) {
                    hitPricedata.AppTouchParameter = hitPricedata.AppTouchParameter + "&NotifyKind=GT_LT";
                    hitPricedata.AppTouchParameter = compareDirection.equals("1") ?  hitPricedata.AppTouchParameter + "&PriceCompareDirection=GT" : hitPricedata.AppTouchParameter + "&PriceCompareDirection=LT";
                    double price = parseTargetPrice();
                    hitPricedata.AppTouchParameter = hitPricedata.AppTouchParameter + "&TriggerPrice=" + price;
                    hitPricedata.AppTouchParameter = hitPricedata.AppTouchParameter + "&LimitPrice_StartDate=";
                }
                else {
                    hitPricedata.AppTouchParameter = hitPricedata.AppTouchParameter + "&NotifyKind=N_GT_LT";
                    hitPricedata.AppTouchParameter = hitPricedata.AppTouchParameter + "&PriceCompareDirection=GT";
                    hitPricedata.AppTouchParameter = hitPricedata.AppTouchParameter + "&TriggerPrice=";
                    hitPricedata.AppTouchParameter = hitPricedata.AppTouchParameter + "&LimitPrice_StartDate=" + selectedDate;
                }
                hitPricedata.Token = userSession.getToken();
                hitPricedata.Acno = userSession.getLoginId();

                Gson gson = new Gson();
                String gsonOut = gson.toJson(hitPricedata);
                try {

                    URL url = new URL(appConfig.getGatewayUrl());

                    connetion =  (HttpURLConnection)url.openConnection();
                    connetion.setRequestMethod( "POST" );
                    connetion.setDoInput(true);
                    connetion.setDoOutput(true);
                    connetion.setUseCaches(false);
                    connetion.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                    // The length is taken from the bytes of the JSON text that is written.
                    connetion.setRequestProperty("Content-Length",""+Integer.toString(gsonOut.getBytes().length));
                    connetion.connect();

                    OutputStream outputStream = connetion.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream,"UTF-8"));
                    writer.write(gsonOut);
                    writer.flush();
                    writer.close();
                    outputStream.close();

                    int responseCode = connetion.getResponseCode();

                    // The body is read line by line, and each line is appended with "\n".
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connetion.getInputStream(),"UTF-8"));
                        StringBuilder stringBuilder = new StringBuilder();
                        String tempLine = null;
                        while ((tempLine = reader.readLine()) != null) {
                            stringBuilder.append(tempLine + "\n");
                        }
                        reader.close();
                        return stringBuilder.toString();
                    }
                    else {
                    	// Builds "[code] message", logs it, cancels this task, shows an error
                    	// alert and throws into the inner catch, so null is returned.
                    	String errorMsg = "[" + String.valueOf(responseCode) + "] " + connetion.getResponseMessage();
                    	Timber.d(errorMsg);
                		submitTask.cancel(true);
                        AppUtils.showAlertDialog(2, "Error", errorMsg, getActivity());
                        throw new Exception(errorMsg);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {

                    // Disconnects on every path once a connection was opened.
                    if(connetion != null) {
                        connetion.disconnect();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Returns early when detached, and otherwise stops the timeout timer first. The JSON
         * "Code" and "Message" are read; "000" and "917" are shown as success, other codes as
         * failure with the message appended, and any parse failure gives a generic retry message.
         * The text reaches the UI through message 1072.
         */
        @Override
        protected void onPostExecute(String postResult) {

            super.onPostExecute(postResult);

            if(getActivity() == null) {
                return;
            }

            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }

            String responseMsg;
            try {
                JSONObject resultJSON = new JSONObject(postResult);
                String AppTouchStatus = resultJSON.getString("Code");
                String ReturnMsg = resultJSON.getString("Message");
				if (AppTouchStatus.equals("000") || AppTouchStatus.equals("917")) {
                    responseMsg = "設定成功";
                }
                else {
                    responseMsg = "設定失敗:" + ReturnMsg;
                }
            }
            catch (Exception e) {
                Timber.d(e.toString());
                responseMsg = "設定失敗，請稍後再試";
            }

            handler.sendMessage(handler.obtainMessage(1072, responseMsg));
        }

        /**
         * Stops the timeout timer and closes the loading dialog; no 1072 message is sent, so the
         * button mode and inputs stay as they were.
         */
        @Override
        protected void onCancelled() {

            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }

            LoadingDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            if (!LoadingDialog.isShowing()) {
                LoadingDialog.show(getActivity(), "設定中...");
            }
        }
    }

    /**
     * Runs on its timer thread 3000 ms after a post starts; it reopens submissions, then cancels
     * and clears its own timer so the next post schedules a fresh one.
     */
    private class ResetSubmitTimerTask extends TimerTask {

        @Override
        public void run() {
            canSubmit = true;
            resetTimer.cancel();
            resetTimer = null;
        }
    }

    /**
     * Runs 8000 ms after a post starts; a task that finished first had this timer cancelled in
     * onPostExecute, and a cancelled task cleans up in onCancelled.
     */
    private class CancelSubmitTask extends TimerTask {

        @Override
        public void run() {
        	submitTask.cancel(true);
        }
    }
}
