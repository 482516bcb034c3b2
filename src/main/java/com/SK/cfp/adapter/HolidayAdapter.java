/*
 * Shows ListItem rows, each with a label and a title text, and colors the row background by the
 * item's count. The holder is built when a view is first inflated and stored in the view's tag, so
 * recycled views skip the view lookups.
 */
package com.SK.cfp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.SK.cfp.R;
import com.SK.cfp.model.ListItem;

import java.util.List;

public class HolidayAdapter extends ArrayAdapter<ListItem>{

	Context context;

	public HolidayAdapter(Context context, List<ListItem> resource) {
		// The resource 0 is never inflated, because getView inflates its own layout.
		super(context, 0, resource);
		this.context = context;
	}

	private class ViewHolder {
		RelativeLayout rowLayout;
		TextView titleView;
		TextView dateView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		ListItem rowItem = getItem(position);

		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listview_holiday_item, null);
			holder = new ViewHolder();
			holder.rowLayout = convertView.findViewById(R.id.holiday_list_item_rl);
			holder.titleView = convertView.findViewById(R.id.holiday_list_item_title);
			holder.dateView = convertView.findViewById(R.id.holiday_list_item_date);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		holder.titleView.setText(rowItem.getLabel());		
		holder.dateView.setText(rowItem.getTitle());
		// Count 0 gives dark red and count 1 gives dark blue. Any other count leaves the
		// background unchanged, so a recycled row keeps the color of the item it showed before.
		switch(rowItem.getCount()){
		case 0:
			holder.rowLayout.setBackgroundColor(context.getResources().getColor(R.color.darkred));
			break;
		case 1:
			holder.rowLayout.setBackgroundColor(context.getResources().getColor(R.color.darkblue));
			break;
		default:
			break;
		}
		return convertView;
	}

}
