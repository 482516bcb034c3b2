/*
 * Shows categories of product items in an expandable list where each group row and each child row
 * has a checkbox. A child checkbox writes its item's selected flag, then sets the category's
 * isExpanded flag to true only when all of the category's items are selected. A group checkbox
 * writes that flag and copies it to every item of the category. Both click handlers call
 * notifyDataSetChanged so the other rows redraw from the shared model objects, which are changed
 * in place.
 */
package com.SK.cfp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.SK.cfp.R;
import com.SK.cfp.model.Category;
import com.SK.cfp.model.ProductItem;

import java.util.ArrayList;

public class GcmSettingExpandableAdapter extends BaseExpandableListAdapter {

	/**
	 * The caller's list, kept by reference; group and child positions index straight into it and
	 * into each category's items.
	 */
	private ArrayList<Category> groups;
	private Context context;

	public GcmSettingExpandableAdapter(Context context, ArrayList<Category> groups) {
		this.context = context;
		this.groups = groups;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getItems().get(childPosition);
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final Category category = groups.get(groupPosition);
		final ProductItem item = category.getItems().get(childPosition);
		
		// Inflates only when no recycled view is given; a recycled row keeps its widgets and is
		// fully rebound below.
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.explistview_gcmsetting_item, parent, false);
		}
		
		ImageView categoryView = convertView.findViewById(R.id.gcmsetting_listview_item_icon);
		TextView nameView = convertView.findViewById(R.id.gcmsetting_listview_item_title);
		CheckBox checkBox = convertView.findViewById(R.id.gcmsetting_listview_item_check);
		
		// The item's id is passed directly as a drawable resource id, so it must be a valid
		// resource id.
		categoryView.setImageResource(item.getId());
		nameView.setText(item.getProduct().getLabel());
		checkBox.setChecked(item.isSelected());
		
		// The listener is set again on every bind so a recycled checkbox acts on this row's item
		// and category, not the ones it showed before.
		checkBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;
				boolean isSelected = checkBox.isChecked();
				
				item.setSelected(isSelected);
				
				// Stops at the first unselected item, e.g. three items with the second unchecked
				// gives false at index 1; an empty item list leaves the flag true.
				boolean childrenSelected = true;
				for (int i = 0; i < category.getItems().size(); i++) {
					if(!category.getItems().get(i).isSelected()){
						childrenSelected = false;
						break;
					}
						
				}
				// The category's isExpanded flag is what the group checkbox shows, so the header
				// becomes checked only once all items are selected.
				category.setExpanded(childrenSelected);
			    
			    // Redraws so the group row picks up the new flag.
			    notifyDataSetChanged();
			}
		});

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A category whose item list is null counts as having no children.
		return groups.get(groupPosition).getItems() != null ? groups.get(groupPosition).getItems().size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		final Category category = (Category) getGroup(groupPosition);
		
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.explistview_gcmsetting_header, parent, false);
		}
		
		ImageView indicatorView = convertView.findViewById(R.id.gcmsetting_listview_header_indicator);
		TextView nameView = convertView.findViewById(R.id.gcmsetting_listview_header);
		CheckBox checkBox = convertView.findViewById(R.id.gcmsetting_listview_header_check);
		
		// The arrow follows the list's own expansion state passed in, not the category flag that
		// the checkbox uses.
		indicatorView.setImageResource(isExpanded ? R.drawable.gcmsetting_expandlistview_indicator : R.drawable.gcmsetting_expandlistview_indicator_up);
		
		nameView.setText(category.getName());
		checkBox.setChecked(category.isExpanded());
		checkBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;
				boolean isSelected = checkBox.isChecked();
				
				category.setExpanded(isSelected);
				
				// The null check runs on each pass, so a category without items only gets its flag
				// set.
				for (int i = 0; category.getItems() != null && i < category.getItems().size(); i++) {
					category.getItems().get(i).setSelected(isSelected);
				}
			    
			    // Redraws so every visible child checkbox shows the new selection.
			    notifyDataSetChanged();
			}
		});
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean isEmpty() {
        return (groups == null) || groups.isEmpty();
    }

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}
