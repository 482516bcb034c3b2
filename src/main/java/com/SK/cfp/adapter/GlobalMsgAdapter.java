/*
 * Lists key-value records as rows with a title and a value, keeping a view holder in each row's
 * tag. Rows whose subtitle is "3" are drawn in yellow; all others get a white title and the value
 * colors captured from the first inflated row.
 */
package com.SK.cfp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.SK.cfp.R;
import com.SK.cfp.model.KeyValueRecord;

import java.util.ArrayList;

public class GlobalMsgAdapter extends ArrayAdapter<KeyValueRecord> {

	private ArrayList<KeyValueRecord> items;
	private ColorStateList defaultTextColors = null;
	private Context context;

	public GlobalMsgAdapter(Context context, ArrayList<KeyValueRecord> items) {
		super(context, R.layout.listview_globalmsg_item, items);
		this.context = context;
		this.items = items;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		GlobalMsgViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_globalmsg_item, null);

			holder = new GlobalMsgViewHolder();
			holder.titleView = convertView.findViewById(R.id.hotinfo_listview_item_title);
			holder.dateView = convertView.findViewById(R.id.hotinfo_listview_item_date);

			// Captured once from a freshly inflated view before any color is set, so it holds the
			// layout's own colors.
			if (defaultTextColors == null) {
				defaultTextColors = holder.dateView.getTextColors();
			}

			convertView.setTag(holder);
		} else {
			holder = (GlobalMsgViewHolder) convertView.getTag();
		}

		holder.titleView.setText(items.get(position).getTitle());
		holder.dateView.setText(items.get(position).getValue());

		// The subtitle must not be null, since equals is called on it.
		String subtitle = items.get(position).getSubtitle();
		if (subtitle.equals("3")) {
			holder.titleView.setTextColor(Color.YELLOW);
			holder.dateView.setTextColor(Color.YELLOW);
		} else {
			holder.titleView.setTextColor(Color.WHITE);
			holder.dateView.setTextColor(defaultTextColors);
		}

		return convertView;
	}

	private class GlobalMsgViewHolder {
		TextView titleView;
		TextView dateView;
	}
}
