/*
 * Feeds a spinner whose elements may be Exchange or Product objects, showing an exchange's name or
 * a product's display name in the same one-text row for both the closed spinner and its dropdown.
 */
package com.SK.cfp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.SK.cfp.R;
import com.velrilio.solacelib.market.Exchange;
import com.velrilio.solacelib.market.Product;

import java.util.ArrayList;

public class HitPriceSpinnerAdapter extends ArrayAdapter {
	private Context context;
	/**
	 * This list, not the one given to the superclass, decides the count and the rows that are
	 * drawn.
	 */
	private ArrayList<?> items;

	public HitPriceSpinnerAdapter(Context context) {
		super(context, R.layout.listview_message_item);
		this.context = context;
		// Starts empty, so the spinner has no rows until setItems supplies a list.
		items = new ArrayList<Exchange>();
	}
	
	public HitPriceSpinnerAdapter(Context context, ArrayList<?> items) {
		super(context, R.layout.listview_message_item, items);
		this.context = context;
		this.items = items;
	}
	
	/**
	 * Replaces the list without notifying; the spinner shows the new items only after
	 * notifyDataSetChanged is called.
	 */
	public void setItems(ArrayList<?> items) {
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getSpinnerView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getSpinnerView(position, convertView, parent);
	}

	public View getSpinnerView(int position, View convertView, ViewGroup parent) {
		
		SpinnerViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.spinner_hitpricewarning_setting_item, parent, false);

			holder = new SpinnerViewHolder();
			holder.textView = convertView.findViewById(R.id.hitpricesetting_spinner_item);
			convertView.setTag(holder);
		} else {
			holder = (SpinnerViewHolder) convertView.getTag();
		}

		Object object = items.get(position);
		// Elements of any other type set no text on the row.
		if (object instanceof Exchange) {
			Exchange exchange = (Exchange) object;
			holder.textView.setText(exchange.getName());
		} else if (object instanceof Product) {
			Product product = (Product) object;
			holder.textView.setText(product.getDisplayName());
		}

		return convertView;
	}

	static class SpinnerViewHolder {
		TextView textView;
	}
}
