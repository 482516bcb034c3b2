/*
 * Binds CalendarItem rows to a pinned-header list in which header rows (isHeader) hold a
 * yyyy-MM-dd date and every other row holds one event. getView picks a header layout or an event
 * layout for each row. An event row colors the actual value against the forecast, and its checkbox
 * toggles the row's checked state. The checkbox listener keeps checkedPositions and each item's
 * checked flag in step and notifies the selection listener, and clearSelection resets both.
 * onScroll passes the first visible position to PinnedHeaderListView, while getHeaderState and
 * configureHeader supply the state and text of the pinned date header.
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
import com.SK.cfp.model.CalendarItem;
import com.SK.cfp.news.AppUtils;
import com.SK.cfp.view.pinnedHeaderListView.PinnedHeaderListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FeCalendarAdapter extends ArrayAdapter<CalendarItem> implements AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {
	private final Context context;
	private final ArrayList<CalendarItem> items;
	/**
	 * Positions of checked event rows. The checkbox listener adds and removes entries;
	 * setItemChecked only adds them.
	 */
	private final ArrayList<Integer> checkedPositions;
	private OnSelectionChangedListener listener;

	public FeCalendarAdapter(Context context, ArrayList<CalendarItem> values) {
		super(context, R.layout.listview_fecalendar_calandar_item, values);
		this.context = context;
		this.items = values;
		checkedPositions = new ArrayList<Integer>();
	}
	
	/**
	 * Returns true when the next row has a different date, that is, when position is the last row
	 * of its date. The last row of the list and rows with a null date give false. For example,
	 * rows 4 and 5 dated A and B make position 4 return true.
	 */
	private boolean isNewDateAt(int position) {
		boolean flag = false;
		CalendarItem item = getItem(position);
		CalendarItem nextItem = position + 1 < getCount() ? getItem(position + 1) : null;
		if(item != null && nextItem != null) {
			String date = item.getDate();
			String nextDate = nextItem.getDate();
			if(date != null && nextDate != null) {
				if(!date.equals(nextDate)) {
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
		// At the last row of a date the next date's header is about to reach the top, so the
		// pinned header is pushed up rather than drawn in place.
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
	
	@SuppressLint("SimpleDateFormat") 
	@Override
	public void configureHeader(View header, int position, int alpha) {
		// The pinned text is the row's date followed by the weekday label; if the date fails to
		// parse, the date alone is kept.
		String time = getItem(position).getDate();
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
	 * Resets every item's flag and the position list together so that they stay in agreement. Rows
	 * already on screen change only when they are bound again.
	 */
	public void clearSelection() {
		for(int i=0; i<items.size(); i++) {
			items.get(i).setChecked(false);
		}
		checkedPositions.clear();
	}
	
	private class HeaderHolder {
		TextView headerView;
	}
	
	private class ItemHolder {
		ImageView flagView;
		TextView timeView;
		TextView countryView;
		TextView eventView;
		TextView formerValueView;
		TextView predictiveValueView;
		TextView resultValueView;
		CheckBox checkBox;
		RatingBar importanceBar;
	}
	
	@SuppressLint({"SimpleDateFormat", "InflateParams", "NewApi"}) 
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (items.get(position).isHeader()) {
			HeaderHolder headerHolder;
			// Header rows and event rows use different layouts, so a recycled view is reused only
			// when its tag holder matches the kind of row; otherwise a new view is inflated.
			if (convertView != null && convertView.getTag() instanceof HeaderHolder) {
				headerHolder = (HeaderHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.listview_fecalendar_header, null);
				headerHolder = new HeaderHolder();
				headerHolder.headerView = convertView.findViewById(R.id.fecalendar_listview_header);
				convertView.setTag(headerHolder);
			}
			String time = items.get(position).getDate();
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
				convertView = inflater.inflate(R.layout.listview_fecalendar_calandar_item, null);
				itemHolder = new ItemHolder();
				itemHolder.flagView = convertView.findViewById(R.id.fecalendar_edata_listview_item_imgCountry);
				itemHolder.timeView = convertView.findViewById(R.id.fecalendar_edata_listview_item_time);
				itemHolder.countryView = convertView.findViewById(R.id.fecalendar_edata_listview_item_country);
				itemHolder.eventView = convertView.findViewById(R.id.fecalendar_edata_listview_item_event);
				itemHolder.formerValueView = convertView.findViewById(R.id.fecalendar_edata_listview_item_formerValue);
				itemHolder.predictiveValueView = convertView.findViewById(R.id.fecalendar_edata_listview_item_predictiveValue);
				itemHolder.resultValueView = convertView.findViewById(R.id.fecalendar_edata_listview_item_resultValue);
				itemHolder.checkBox = convertView.findViewById(R.id.fecalendar_edata_listview_item_check);
				itemHolder.importanceBar = convertView.findViewById(R.id.fecalendar_edata_listview_item_ratingBar);
				convertView.setTag(itemHolder);
			}
			itemHolder.flagView.setImageResource(AppUtils.getCountryFlagResId(items.get(position).getRegion()));
			itemHolder.timeView.setText(items.get(position).getTime());
			itemHolder.eventView.setText(items.get(position).getEventName());
			itemHolder.countryView.setText(items.get(position).getRegion());
			itemHolder.formerValueView.setText(items.get(position).getPreviousValue());
			// equals is called on both texts below, so getForecastValue and getActualValue must
			// not return null.
			String predictiveTemp = items.get(position).getForecastValue();
			String resultTemp = items.get(position).getActualValue();
			
			// Both values stay 0 when their text is empty or does not parse.
			double predictiveValue = 0;
			double resultValue = 0;
			
			// keep the text up to its last digit, or all of it if there is none
			if(!predictiveTemp.equals("")) {
				int i = predictiveTemp.length()-1;
				for(int j = i; j>=0; j--) {
					if(Character.isDigit(predictiveTemp.charAt(j))) {
						i = j;
						break;
					}
				}
				// For example, "2.5%" is cut to "2.5" and parsed as 2.5. Text with no digit, or
				// with a non-numeric start such as "$3", fails to parse and leaves the value at 0.
				try {
					predictiveValue =  Double.valueOf(predictiveTemp.substring(0, i+1));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(!resultTemp.equals("")) {
				int i = resultTemp.length()-1;
				for(int j = i; j>=0; j--) {
					if(Character.isDigit(resultTemp.charAt(j))) {
						i = j;
						break;
					}
				}
				try {
					resultValue = Double.valueOf(resultTemp.substring(0, i+1));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(predictiveTemp.equals("")) {
				itemHolder.predictiveValueView.setText("--");
				// With no forecast, the comparison below is forced to be equal, so the actual
				// value is shown in white.
				predictiveValue = resultValue;
			} else {
				itemHolder.predictiveValueView.setText(predictiveTemp);
			}
			itemHolder.resultValueView.setText(resultTemp);
			
			// For example, a forecast of "2.5%" and an actual of "3.0%" give 3.0 > 2.5, so the
			// actual value is drawn red; an actual below the forecast is drawn green.
			if(resultValue > predictiveValue) {
				itemHolder.resultValueView.setTextColor(Color.RED);
			} else if(resultValue < predictiveValue) {
				itemHolder.resultValueView.setTextColor(Color.GREEN);
			} else {
				itemHolder.resultValueView.setTextColor(Color.WHITE);
			}
			
			// The importance text goes straight to Float.valueOf with no try around it, so any
			// non-empty value must be numeric.
			if(items.get(position).getImportance().equals("")) {
				itemHolder.importanceBar.setRating(0);
			} else {
				itemHolder.importanceBar.setRating(Float.valueOf(items.get(position).getImportance()));
			}
			itemHolder.checkBox.setChecked(items.get(position).isChecked());
			// Checked rows show the time label as black on white. Unchecked rows get the bordered
			// background with white text, which also resets a recycled view.
			if(items.get(position).isChecked()) {
				itemHolder.timeView.setBackgroundColor(Color.WHITE);
				itemHolder.timeView.setTextColor(Color.BLACK);
			} else {
				itemHolder.timeView.setBackground(context.getResources().getDrawable(R.drawable.shape_rectangle_border));
				itemHolder.timeView.setTextColor(Color.WHITE);
			}
			// The listener is set again on every bind so that a recycled checkbox acts on the
			// position it shows now, not the one it was first bound to.
			itemHolder.checkBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					boolean checked = ((CheckBox) v).isChecked();
					if (checked) {
						checkedPositions.add(position);
					} else if (checkedPositions.contains(position)) {
						// The cast to Integer selects the object overload, which removes the value
						// rather than the element at index position.
						checkedPositions.remove((Integer) position);
					}
					items.get(position).setChecked(checked);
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
		// Scrolling in any other kind of list is ignored.
		if (view instanceof PinnedHeaderListView)
			((PinnedHeaderListView) view).updatePinnedHeader(firstVisibleItem);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
}
