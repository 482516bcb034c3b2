/*
 * Shows a sectioned list of triggered price alerts: rows whose isEnabled() is true are section
 * headers with a code, and the rest each show one alert with the current quote from a shared map
 * keyed by getQty(). It drives a PinnedHeaderListView through onScroll, getHeaderState and
 * configureHeader, with headers pushed up where the next row's code differs. The delete button is
 * hidden on every inflated row, and when the deal price shows "--" the qcYDay cell's text is shown
 * instead.
 */
package com.SK.cfp.adapter;

import android.annotation.SuppressLint;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.SK.cfp.R;
import com.SK.cfp.model.ContractInfo;
import me.grantland.widget.AutofitHelper;
import me.grantland.widget.AutofitTextView;
import com.SK.cfp.view.pinnedHeaderListView.PinnedHeaderListView;
import com.velrilio.solacelib.QuoteColumn;
import com.velrilio.solacelib.market.PriceCell;
import com.velrilio.solacelib.market.Product;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("InflateParams")
public class HitPriceNotifyAdapter extends ArrayAdapter<ContractInfo> implements
		AbsListView.OnScrollListener,
		com.SK.cfp.view.pinnedHeaderListView.PinnedHeaderListView.PinnedHeaderAdapter {

	private ArrayList<ContractInfo> items;
	private HashMap<String, Product> quotes = new HashMap<String, Product>();
	/**
	 * Shared pixel size for the comm, hit-price, set-price and hit-type columns; starts at the
	 * time view's default size and follows autofit shrinks.
	 */
	private float textSize = 0f;
	private Context context;
	NotifyViewHolder holder = null;
	String[] hitTypes;

	public HitPriceNotifyAdapter(Context context,
			ArrayList<ContractInfo> items,
			HashMap<String, Product> quotes) {
		super(context, R.layout.listview_hitpricewarning_notify_item, items);
		this.items = items;
		this.quotes = quotes;
		this.context = context;
		LayoutInflater li = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflated only to read the time view's default text size in pixels.
		View tempView = li.inflate(R.layout.listview_hitpricewarning_notify_item, null);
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

		if (isHeaderAt(position)) {
			return PINNED_HEADER_PUSHED_UP;
		}
		return PINNED_HEADER_VISIBLE;
	}

	@Override
	public void configureHeader(View headerView, int position,
			int alpha) {
		ContractInfo item = getItem(position);
		String code = item.getCode();
		// A null or empty code keeps the previous header text.
		if (!TextUtils.isEmpty(code)) {
			TextView headerTextView = headerView.findViewById(R.id.hitprice_notify_listview_header);
			headerTextView.setText(code);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// The holder type in the tag decides whether a recycled view fits, so a header view is
		// never reused for an alert row or the reverse.
		if(items.get(position).isEnabled()) {
			NotifyHeaderViewHolder convertViewHolder;
			if (convertView == null || !(convertView.getTag() instanceof NotifyHeaderViewHolder)) {
				convertView = inflater.inflate(
						R.layout.listview_hitpricewarning_header, null);
				convertViewHolder = new NotifyHeaderViewHolder();
				convertViewHolder.titleView = convertView.findViewById(R.id.hitprice_notify_listview_header);
				convertView.setTag(convertViewHolder);
			} else {
				convertViewHolder =
						(NotifyHeaderViewHolder) convertView.getTag();

			}
			convertViewHolder.titleView.setText(items.get(position).getCode());
		} else {
			if (convertView == null || !(convertView.getTag() instanceof NotifyViewHolder)) {
				convertView = inflater.inflate(
						R.layout.listview_hitpricewarning_notify_item, null);

				holder = new NotifyViewHolder();
				holder.timeView = convertView.findViewById(R.id.hitprice_notify_listview_item_time);
				holder.commView = convertView.findViewById(R.id.hitprice_notify_listview_item_comm);
				holder.hitPriceView = convertView.findViewById(R.id.hitprice_notify_listview_item_hitprice);
				holder.setPriceView = convertView.findViewById(R.id.hitprice_notify_listview_item_setprice);
				holder.deleteButton = convertView.findViewById(R.id.hitprice_notify_listview_item_delete);
				// GONE removes the button's space from the row entirely.
				holder.deleteButton.setVisibility(View.GONE);
				holder.hitTypeView = convertView.findViewById(R.id.hitprice_mylist_hitType);
				
				// Applied once on inflation; recycled rows keep their last size.
				holder.commView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				holder.hitPriceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				holder.setPriceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				holder.hitTypeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

				convertView.setTag(holder);
			} else {
				holder = (NotifyViewHolder) convertView.getTag();
			}
			// When autofit shrinks the time text, the stored size is updated and copied to the
			// other columns of the same row.
			final NotifyViewHolder rowHolder = holder;
			holder.timeView.getAutofitHelper().addOnTextSizeChangeListener(
					new AutofitHelper.OnTextSizeChangeListener() {
								
								@Override
								public void onTextSizeChange(float textSize, float oriTextSize) {
									// Acts only when autofit changed the size and it differs from
									// the stored one; the new size is then copied to this row's
									// other columns.
									if(textSize != oriTextSize && textSize != getTextSize()) {
										setTextSize(textSize);
										rowHolder.commView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
										rowHolder.hitPriceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
										rowHolder.setPriceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
										rowHolder.hitTypeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
									}
								}
					});

			
			// Without a quote the hit-price column is blanked so a recycled row shows no old
			// price.
			if (quotes.containsKey(items.get(position).getQty())) {
				bindQuote(holder, position);
			} else {
				holder.hitPriceView.setText("");
				holder.hitPriceView.setTextColor(Color.WHITE);
			}

			// bindQuote touches only the hit-price column and bindItem never does, so their order
			// does not matter here.
			bindItem(holder, position);

		}
		return convertView;
	}

	private class NotifyHeaderViewHolder {
		TextView titleView;
	}

	private class NotifyViewHolder {
		AutofitTextView timeView;
		TextView commView;
		TextView hitPriceView;
		TextView setPriceView;
		Button deleteButton;
		TextView hitTypeView;
		
	}

	private void bindItem(NotifyViewHolder holder, int position) {

		holder.timeView.setText(items.get(position).getName());
		holder.commView.setText(items.get(position).getQty());
		// Uses full-width parentheses with spaces, e.g. price "1234" with side "1" gives "（ 1234 ↑
		// ）".
		String hitPriceString = "（ " + items.get(position).getPrice();

		if (items.get(position).getSide().equals("1")) {
			hitPriceString += " ↑ ）";
		} else {
			hitPriceString += " ↓ ）";
		}

		// Arrow index is the parenthesis and space (2) plus the price length plus the following
		// space (1), e.g. 4 + 3 = 7 in "（ 1234 ↑ ）".
		int symbolIndex = items.get(position).getPrice().length() + 2 + 1;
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

		holder.setPriceView.setText(ss);
		// Memo "0" picks the first hit-type label, any other value the second.
		boolean memoFlag = items.get(position).getMemo()
				.equals("0");
		holder.hitTypeView.setText(memoFlag ? hitTypes[0] : hitTypes[1]);
	}

	private void bindQuote(NotifyViewHolder holder, int position) {
		Product product = quotes.get(items.get(position).getQty());
		if (product == null) {
			return;
		}
		PriceCell dealPrice = product.buildQuoteItem(QuoteColumn.qcDealPrice);
		// A cell without text shows "--", but its color is still applied below whenever the cell
		// exists.
		if (dealPrice != null && dealPrice.getText() != null) {
			holder.hitPriceView.setText(dealPrice.getText());

		} else {
			holder.hitPriceView.setText("--");
		}

		if (dealPrice != null) {
			holder.hitPriceView.setTextColor(dealPrice.getColor());
		}

		// When the deal price shows "--", the qcYDay cell's text replaces it in white; if that
		// cell has no text the "--" stays.
		if (holder.hitPriceView.getText().equals("--")) {
			PriceCell yDay = product.buildQuoteItem(QuoteColumn.qcYDay);
			if (yDay != null && yDay.getText() != null) {
				holder.hitPriceView.setText(yDay.getText());
				holder.hitPriceView.setTextColor(Color.WHITE);
			}
		}
	}

	/**
	 * 前後の項目のコードを比べ、セクション切替かを判定する
	 * @param position 項目の位置
	 * @return 次の項目とコードが異なる場合 true
	 */
	private boolean isHeaderAt(int position) {

		ContractInfo preObj = getItem(position);
		// The bounds check is needed because ArrayAdapter.getItem throws past the end; the last
		// row therefore reports false.
		ContractInfo nextObj = position + 1 < getCount() ? getItem(position+1) : null;

		if (preObj == null || nextObj == null) {
			return false;
		}

		String pre = preObj.getCode();
		String next = nextObj.getCode();

		// Null codes never mark a section change.
		if (pre != null && next != null && !pre.equals(next)) {
			return true;
		}

		return false;
	}
}
