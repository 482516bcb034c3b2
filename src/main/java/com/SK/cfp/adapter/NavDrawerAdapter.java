/*
 * Builds the navigation drawer rows from a list of Notice items, one row per entry, reusing
 * convertView when the list supplies one. Enabled items show an icon and a title. Disabled items
 * hide the icon and restyle the title as a small, bold, indented caption. A counter text appears
 * when the item asks for it, and the row at position 6 gets its own background.
 */
package com.SK.cfp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.SK.cfp.R;
import com.SK.cfp.model.Notice;
import com.SK.cfp.news.AppUtils;

import java.util.ArrayList;

public class NavDrawerAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Notice> navItems;

    public NavDrawerAdapter(Context context, ArrayList<Notice> navItems) {
        this.context = context;
        this.navItems = navItems;
    }

    @Override
    public int getCount() {
        return navItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so an entry's id changes if the list order changes.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Inflated without a parent view, which is why the InflateParams lint warning is
            // suppressed above.
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.listview_navdrawer_item, null);
        }

        ImageView menuItemImageView = convertView.findViewById(R.id.navdrawer_listview_icon);
        TextView menuItemTitleTextView = convertView.findViewById(R.id.navdrawer_listview_title);
        TextView countTextView = convertView.findViewById(R.id.navdrawer_listview_counter);


        menuItemTitleTextView.setText(navItems.get(position).getTitle());

        if (navItems.get(position).isEnabled()) {
            // getCount of the Notice is used as the drawable resource id for the icon.
            menuItemImageView.setImageResource(navItems.get(position).getCount());
        } else {
            menuItemImageView.setVisibility(View.GONE);
            // Disabled entries act as captions: no icon, 12sp bold text, and a 12dp start margin
            // converted to pixels by AppUtils.dpToPx. The cast requires the title to sit inside a
            // RelativeLayout.
            menuItemTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            menuItemTitleTextView.setTypeface(null, Typeface.BOLD);
            RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) menuItemTitleTextView.getLayoutParams();
            relParams.setMarginStart((int) (AppUtils.dpToPx(12.0F, context)));
            menuItemTitleTextView.setLayoutParams(relParams);
        }

        // When isVisible is false the counter keeps whatever visibility it already had, either
        // from the layout or from an earlier binding of this recycled view.
        if (navItems.get(position).isVisible()) {
            countTextView.setVisibility(View.VISIBLE);
            countTextView.setText(navItems.get(position).getLabel());
        }

        // Only the seventh row (index 6) is given this background here, and other rows keep what
        // their view already had.
        if (position == 6) {
            convertView.setBackgroundResource(R.drawable.list_item_bg_normal);
        }

        return convertView;
    }

}
