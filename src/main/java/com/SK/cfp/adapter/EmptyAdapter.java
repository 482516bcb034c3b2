/*
 * Fills a pinned-header list with one row that shows a message, and keeps the pinned header
 * hidden.
 */
package com.SK.cfp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.SK.cfp.R;
import com.SK.cfp.view.pinnedHeaderListView.PinnedHeaderListView;

public class EmptyAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter{
	private LayoutInflater inflater;
	private Context context;
	private String message;
	
	public EmptyAdapter(Context context, String msg) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		message = msg;
	}
	
	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// No item backs the single row.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({"ViewHolderChild", "InflateParams"}) 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new row on every call and does not reuse convertView, so the row always shows
		// the current message.
		synchronized (context) {
			convertView = inflater.inflate(R.layout.listview_empty_item, null);
			TextView empty = convertView.findViewById(R.id.emptyadapter_txt_emptyresult);
			empty.setText(message);
			return convertView;
		}
	}

	@Override
	public int getHeaderState(int position) {
		// The same state that the calendar adapters return for an empty list.
		return PINNED_HEADER_GONE;
	}

	/**
	 * Left empty because getHeaderState never makes the header visible.
	 */
	@Override
	public void configureHeader(View header, int position, int alpha) {
		
	}
}
