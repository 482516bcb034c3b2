/*
 * Shows a sectioned list of price alerts: rows whose isEnabled() is true are section headers
 * showing a code, and the other rows each show one alert with its live quote. Quotes come from a
 * shared map keyed by each alert's getQty() value; a missing entry blanks the market columns. The
 * adapter is also the scroll listener and pinned-header adapter of a PinnedHeaderListView, so each
 * scroll passes the first visible position to the list, which then calls getHeaderState and
 * configureHeader. Delete taps go to the handler given to setHandler as message 1076 carrying the
 * alert's date.
 */
package com.SK.cfp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.SK.cfp.R;
import com.SK.cfp.model.OrderInfo;
import me.grantland.widget.AutofitHelper;
import me.grantland.widget.AutofitTextView;
import com.SK.cfp.view.pinnedHeaderListView.PinnedHeaderListView;
import com.velrilio.solacelib.QuoteColumn;
import com.velrilio.solacelib.market.PriceCell;
import com.velrilio.solacelib.market.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HitPriceMyListAdapter extends BaseAdapter implements
		AbsListView.OnScrollListener,
		com.SK.cfp.view.pinnedHeaderListView.PinnedHeaderListView.PinnedHeaderAdapter {

	private LayoutInflater inflater;
	private List<OrderInfo> items = new ArrayList<OrderInfo>();
	/**
	 * Both fields are replaced in the constructor by the caller's own list and map, which are then
	 * read directly on each bind.
	 */
	private HashMap<String, Product> quotes = new HashMap<String, Product>();
	private boolean editMode = false;
	/**
	 * Pixel size for the name, set-price, market, up/down and hit-type columns; it starts at the
	 * time view's default size and follows later autofit shrinks.
	 */
	private float textSize = 0f;
	MyListViewHolder currentHolder = null;
	private Handler handler;
	/**
	 * Hit-type labels chosen by index 0 or 1 from the memo value in bindItem, so the array needs
	 * at least two entries.
	 */
	String[] hitTypes;

	public HitPriceMyListAdapter(Context context, List<OrderInfo> items,
			HashMap<String, Product> quotes) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.quotes = quotes;
		// Inflated only to read the default time text size in pixels.
		View tempView = inflater.inflate(R.layout.listview_hitpricewarning_notify_item, null);
		AutofitTextView tempTextView = tempView.findViewById(R.id.hitprice_notify_listview_item_time);
		textSize = tempTextView.getTextSize();
		hitTypes = context.getResources().getStringArray(R.array.market_msg_setting_hitType);
	}
	
	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).updatePinnedHeader(firstVisibleItem);
		}
	}

	@Override
	public int getHeaderState(int position) {
		if (getCount() == 0 || position < 0) {
			return PINNED_HEADER_GONE;
		}

		// 次の項目と異なるセクションの場合
		if(isHeaderAt(position)) {
			return PINNED_HEADER_PUSHED_UP;
		};

		// 次の項目と同じセクションの場合
		return PINNED_HEADER_VISIBLE;
	}

	@Override
	public void configureHeader(View headerView, int position,
			int alpha) {
		OrderInfo item = (OrderInfo) getItem(position);
		String code = item.getCode();
		// A null or empty code leaves whatever text the header had from the previous call.
		if (!TextUtils.isEmpty(code)) {
			TextView headerTextView = headerView.findViewById(R.id.hitprice_notify_listview_header);
			headerTextView.setText(code);
		}
	}
	
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}
	
	public boolean getEditMode() {
		return editMode;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		// Positions past the end give null instead of throwing; isHeaderAt relies on this for the
		// last row.
		if (items != null && items.size() > position) {
			return items.get(position);
		}
		return null;
	}

	public long getItemId(int position) {
		return position;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Header rows and alert rows use different layouts; the holder type in the tag decides
		// whether a recycled view can be reused for this kind of row.
		if (items.get(position).isEnabled()) {
			HeaderViewHolder titleViewHolder;
			if (convertView == null || !(convertView.getTag() instanceof HeaderViewHolder)) {
				convertView = inflater.inflate(
						R.layout.listview_hitpricewarning_header, null);
				titleViewHolder = new HeaderViewHolder();
				titleViewHolder.titleView = convertView.findViewById(R.id.hitprice_notify_listview_header);
				convertView.setTag(titleViewHolder);
			} else {
				titleViewHolder = (HeaderViewHolder) convertView.getTag();

			}
			titleViewHolder.titleView.setText(items.get(position).getCode());
		} else {
			if (convertView == null || !(convertView.getTag() instanceof MyListViewHolder)) {
				convertView = inflater.inflate(
						R.layout.listview_hitpricewarning_list_item, null);

				currentHolder = new MyListViewHolder();
				currentHolder.timeView = convertView.findViewById(R.id.hitprice_mylist_listview_item_time);
				currentHolder.nameView = convertView.findViewById(R.id.hitprice_mylist_listview_item_name);
				currentHolder.setPriceView = convertView.findViewById(R.id.hitprice_mylist_listview_item_setprice);
				currentHolder.marketView = convertView.findViewById(R.id.hitprice_mylist_listview_item_market);
				currentHolder.updownView = convertView.findViewById(R.id.hitprice_mylist_listview_item_updown);
				currentHolder.deleteButton = convertView.findViewById(R.id.hitprice_mylist_listview_item_delete);
				currentHolder.hitTypeView = convertView.findViewById(R.id.hitprice_mylist_hitType);
				
				// Applied once on inflation; a recycled row keeps the size it last had.
				currentHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				currentHolder.setPriceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				currentHolder.marketView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				currentHolder.updownView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				currentHolder.hitTypeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				convertView.setTag(currentHolder);
				bindItem(currentHolder, position);
			} else {
				currentHolder = (MyListViewHolder) convertView.getTag();
				bindItem(currentHolder, position);
			}
			// When autofit shrinks the time text, the new size is stored and copied to the other
			// columns of the same row, so rows inflated later start at it.
			final MyListViewHolder rowHolder = currentHolder;
			currentHolder.timeView.getAutofitHelper().addOnTextSizeChangeListener(
					new AutofitHelper.OnTextSizeChangeListener() {
								
								@Override
								public void onTextSizeChange(float textSize, float oriTextSize) {
									// Acts only when autofit really changed the size and it
									// differs from the stored one, e.g. a stored 42 shrinking to
									// 36 updates the field and this row's columns once.
									if(textSize != oriTextSize && textSize != getTextSize()) {
										setTextSize(textSize);
										rowHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
										rowHolder.setPriceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
										rowHolder.marketView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
										rowHolder.updownView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
										rowHolder.hitTypeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
									}
								}
					});
			
			// A new listener on each bind, so a recycled button sends the date of the alert it now
			// shows.
			currentHolder.deleteButton.setOnClickListener(
					new DeleteClickListener(items.get(position).getDate()));
			// INVISIBLE keeps the button's space, so the row layout does not shift when edit mode
			// toggles.
			if(getEditMode()) {
				currentHolder.deleteButton.setVisibility(View.VISIBLE);
			} else {
				currentHolder.deleteButton.setVisibility(View.INVISIBLE);
			}
			
			// bindItem already wrote getQty() into the name column; bindQuote overwrites it with
			// the product's display name when a quote exists.
			if (quotes.get(items.get(position).getQty()) != null) {
				bindQuote(currentHolder, position);
			} else {
				currentHolder.marketView.setText("");
				currentHolder.marketView.setTextColor(Color.WHITE);
				currentHolder.updownView.setText("");
				currentHolder.updownView.setTextColor(Color.WHITE);
			}

		}
		return convertView;
	}
	
	class DeleteClickListener implements View.OnClickListener {

		private String itemId;
		
		DeleteClickListener(String itemId) {
			this.itemId = itemId;
		}
		
		@Override
		public void onClick(View v) {
			// setHandler must have been called before a tap; the alert's date string is sent as
			// the message object.
			handler.sendMessage(handler.obtainMessage(
					1076, itemId));
		}
		
	}

	private void bindItem(MyListViewHolder hitPrice, int position) {
		hitPrice.timeView.setText(items.get(position).getName());
		hitPrice.nameView.setText(items.get(position).getQty());
		// E.g. price "1234" with side "1" becomes "(1234↑)"; any other side value gives the down
		// arrow.
		String hitPriceString = "(" + items.get(position).getPrice();

		if (items.get(position).getSide().equals("1")) {
			hitPriceString += "↑)";
		} else {
			hitPriceString += "↓)";
		}

		// Arrow index is the price length plus one for the opening parenthesis, e.g. 5 in
		// "(1234↑)"; only that character is enlarged, bolded and colored.
		int symbolIndex = items.get(position).getPrice().length() + 1;
		SpannableString ss = new SpannableString(hitPriceString);
		ss.setSpan(new RelativeSizeSpan(1.3f), symbolIndex,
				symbolIndex + 1, 0); // set size
		ss.setSpan(new StyleSpan(Typeface.BOLD), symbolIndex,
				symbolIndex + 1, 0); // set bold
		if (items.get(position).getSide().equals("1")) {
			ss.setSpan(new ForegroundColorSpan(Color.RED), symbolIndex,
					symbolIndex + 1, 0);
		} else {
			ss.setSpan(new ForegroundColorSpan(Color.GREEN),
					symbolIndex, symbolIndex + 1, 0);
		}
		hitPrice.setPriceView.setText(ss);

		// Memo "0" picks the first label and any other value the second; a null memo would throw.
		boolean memoFlag = items.get(position).getMemo()
				.equals("0");
		hitPrice.hitTypeView.setText(memoFlag ? hitTypes[0] : hitTypes[1]);
	}

	class MyListViewHolder {
		AutofitTextView timeView;
		TextView nameView;
		TextView setPriceView;
		TextView marketView;
		TextView updownView;
		Button deleteButton;
		TextView hitTypeView;
	}

	class HeaderViewHolder {
		TextView titleView;
	}

	private void bindQuote(MyListViewHolder holder, int position) {
		// Uses the same map key as getView and returns early if the entry is gone.
		Product product = quotes.get(items.get(position).getQty());
		if (product == null) {
			return;
		}

		// Replaces the getQty() text that bindItem put in the name column.
		holder.nameView.setText(product.getDisplayName());
		if (product.buildQuoteItem(QuoteColumn.qcDealPrice) != null) {
			PriceCell dealPrice = product.buildQuoteItem(QuoteColumn.qcDealPrice);
			holder.marketView.setText(dealPrice.getText());
			holder.marketView.setTextColor(dealPrice.getColor());
		} else {
			holder.marketView.setText("--");
		}

		// Testing the shown text also catches a cell whose own text is "--", so both cases end in
		// white.
		if (holder.marketView.getText().equals("--")) {
			holder.marketView.setTextColor(Color.WHITE);
		}

		if (product.buildQuoteItem(QuoteColumn.qcFluctuation) != null) {
			PriceCell fluctuationCell = product.buildQuoteItem(QuoteColumn.qcFluctuation);
			
			holder.updownView.setText(fluctuationCell.getText());
			holder.updownView.setTextColor(fluctuationCell.getColor());
		} else {
			holder.updownView.setText("--");
		}

		if (holder.updownView.getText().equals("--")) {
			holder.updownView.setTextColor(Color.WHITE);
		}
	}

	/**
	 * 前後の項目のコードを比べ、セクション切替かを判定する
	 * @param position 項目の位置
	 * @return 次の項目とコードが異なる場合 true
	 */
	private boolean isHeaderAt(int position) {

		// The next item is null past the end, which makes the last row report false.
		OrderInfo preObj = (OrderInfo) getItem(position);
		OrderInfo nextObj = (OrderInfo) getItem(position+1);

		if (preObj == null || nextObj == null) {
			return false;
		}

		String pre = preObj.getCode();
		String next = nextObj.getCode();

		// A null code on either side never counts as a section change.
		if (pre != null && next != null && !pre.equals(next)) {
			return true;
		}

		return false;

	}

}
