/*
 * Binds OrderRequest rows to a pinned-header list in the same way as FeCalendarAdapter, with
 * different fields filling each role. Rows with isPartial set are header rows, and their getCode
 * is parsed as a yyyy-MM-dd date for the header text. Other rows show a flag chosen from getType,
 * getName in the time label, getExtra as the event text and getUrl as the rating. The checkbox
 * keeps checkedPositions and each row's active flag in step and notifies the selection listener.
 * onScroll passes the first visible position to PinnedHeaderListView for the pinned header.
 */
package com.SK.cfp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.SK.cfp.R;
import com.SK.cfp.fecalendar.FeCalendarFragment.OnSelectionChangedListener;
import com.SK.cfp.model.OrderRequest;
import com.SK.cfp.news.AppUtils;
import com.SK.cfp.view.pinnedHeaderListView.PinnedHeaderListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

@SuppressLint("SimpleDateFormat")
public class FeEventAdapter extends ArrayAdapter<OrderRequest> implements AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {
	private final Context context;
	private final ArrayList<OrderRequest> items;
	private final ArrayList<Integer> checkedPositions;
	
	private OnSelectionChangedListener listener;

	public FeEventAdapter(Context context, ArrayList<OrderRequest> values) {
		super(context, R.layout.listview_fecalendar_event_item, values);
		this.context = context;
		this.items = values;
		this.checkedPositions = new ArrayList<Integer>();
	}
	
	/**
	 * Sections are split by getCode: the result is true when the next row's code differs, and
	 * false for the last row or for a null code.
	 */
	private boolean isNewDateAt(int position) {
		boolean flag = false;
		OrderRequest item = getItem(position);
		OrderRequest nextItem = position + 1 < getCount() ? getItem(position + 1) : null;
		if(item != null && nextItem != null) {
			String code = item.getCode();
			String nextCode = nextItem.getCode();
			if(code != null && nextCode != null) {
				if(!code.equals(nextCode)) {
					flag = true;
				}
			}
		}
		return flag;
	}
	
	@Override
	public int getHeaderState(int position) {
		if(getCount() == 0 || position <0) {
			return PINNED_HEADER_GONE;
		}
		// At the last row of a section the pinned header is pushed up to make room for the next
		// section's header.
		if(isNewDateAt(position)) {
			return PINNED_HEADER_PUSHED_UP;
		} else {
			return PINNED_HEADER_VISIBLE;
		}
	}
	
	public ArrayList<Integer> getCheckedPositions() {
		return checkedPositions;
	}
	
	/**
	 * A call with checked set to false does nothing, and a position already in the list is not
	 * added twice.
	 */
	public void setItemChecked(int position, boolean checked) {
		if(!checkedPositions.contains(position) && checked)
			checkedPositions.add(position);
	}

	@Override
	public void configureHeader(View header, int position, int alpha) {
		// getCode is read as a yyyy-MM-dd date; if it fails to parse, the code text alone is
		// shown.
		String time = getItem(position).getCode();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			time = time + AppUtils.getWeekdayLabel(1, sdf.parse(time));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if(!TextUtils.isEmpty(time)) {
			((TextView) header.findViewById(R.id.fecalendar_listview_header)).setText(time);
		}
	}
	
	public void setSelectionListener(OnSelectionChangedListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Clears every row's active flag and the position list together.
	 */
	public void clearSelection() {
		for(int i=0; i<items.size(); i++) {
			items.get(i).setActive(false);
		}
		checkedPositions.clear();
	}
	
	private class HeaderHolder {
		TextView headerView;
	}
	
	private class ItemHolder {
		ImageView flagView;
		TextView timeView;
		TextView eventView;
		CheckBox checkBox;
		RatingBar ratingBar;
	}
	
	@SuppressLint("InflateParams") 
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (items.get(position).isPartial()) {
			HeaderHolder headerHolder;
			// A recycled view is reused only when its tag holder matches the kind of row, because
			// header rows and event rows use different layouts.
			if (convertView != null && convertView.getTag() instanceof HeaderHolder) {
				headerHolder = (HeaderHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.listview_fecalendar_header, null);
				headerHolder = new HeaderHolder();
				headerHolder.headerView = convertView.findViewById(R.id.fecalendar_listview_header);
				convertView.setTag(headerHolder);
			}
			String time = items.get(position).getCode();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				time = time + AppUtils.getWeekdayLabel(1, sdf.parse(time));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			headerHolder.headerView.setText(time);
		} else {
			ItemHolder itemHolder;
			if (convertView != null && convertView.getTag() instanceof ItemHolder) {
				itemHolder = (ItemHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.listview_fecalendar_event_item, null);
				itemHolder = new ItemHolder();
				itemHolder.flagView = convertView.findViewById(R.id.fecalendar_feevent_listview_item_imgCountry);
				itemHolder.timeView = convertView.findViewById(R.id.fecalendar_feevent_listview_item_time);
				itemHolder.eventView = convertView.findViewById(R.id.fecalendar_feevent_listview_item_event);
				itemHolder.checkBox = convertView.findViewById(R.id.fecalendar_feevent_listview_item_check);
				itemHolder.ratingBar = convertView.findViewById(R.id.fecalendar_feevent_listview_item_ratingBar);
				convertView.setTag(itemHolder);
			}
			itemHolder.flagView.setImageResource(AppUtils.getCountryFlagResId(items.get(position).getType()));
			itemHolder.timeView.setText(items.get(position).getName());
			itemHolder.eventView.setText(items.get(position).getExtra());
			// getUrl is read as the rating. An empty value gives 0, and any other text must parse
			// as a float because no try surrounds Float.valueOf.
			if(items.get(position).getUrl().equals("")) 
				itemHolder.ratingBar.setRating(0);
			else
				itemHolder.ratingBar.setRating(Float.valueOf(items.get(position).getUrl()));
			
			itemHolder.checkBox.setChecked(items.get(position).isActive());
			// Active rows show the time label as black on white; inactive rows get the bordered
			// background with white text.
			if(items.get(position).isActive()) {
				itemHolder.timeView.setBackgroundColor(Color.WHITE);
				itemHolder.timeView.setTextColor(Color.BLACK);
			} else {
				itemHolder.timeView.setBackground(context.getResources().getDrawable(R.drawable.shape_rectangle_border));
				itemHolder.timeView.setTextColor(Color.WHITE);
			}
			// The listener is set again on every bind so that a recycled checkbox acts on the
			// position it shows now.
			itemHolder.checkBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					boolean checked = ((CheckBox) v).isChecked();
					if (checked) {
						checkedPositions.add(position);
					} else if (checkedPositions.contains(position)) {
						// The cast to Integer makes remove delete the value rather than the
						// element at index position.
						checkedPositions.remove((Integer) position);
					}
					items.get(position).setActive(checked);
					if(listener != null) {
						listener.onSelectionChanged();
					}
				}
			});
		}
		return convertView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (view instanceof PinnedHeaderListView)
			((PinnedHeaderListView) view).updatePinnedHeader(firstVisibleItem);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
}
