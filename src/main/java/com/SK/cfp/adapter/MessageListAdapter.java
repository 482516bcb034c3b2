/*
 * Renders a list of TradeSlot items as either message rows or section headers, chosen per position
 * by isPlaceholder. Message rows show an icon, a product label and a quantity badge, while header
 * rows show one string loaded from resources. The list passed in is both handed to ArrayAdapter
 * and kept here, so both read the same items.
 */
package com.SK.cfp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.SK.cfp.R;
import com.SK.cfp.model.TradeSlot;

import java.util.ArrayList;

public class MessageListAdapter extends ArrayAdapter<TradeSlot> {
    private final Context context;
    private final ArrayList<TradeSlot> messages;

    public MessageListAdapter(Context context, ArrayList<TradeSlot> messages) {
        super(context, R.layout.listview_message_item, messages);
        this.context = context;
        this.messages = messages;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;
        // Placeholder entries become headers and every other entry is a message row. A new row
        // view is inflated on each call rather than reusing convertView.
        if (!messages.get(position).isPlaceholder()) { //message row

            rowView = inflater.inflate(R.layout.listview_message_item, parent, false);

            ImageView titleImageView = rowView.findViewById(R.id.message_listview_item_icon);
            TextView titleTextView = rowView.findViewById(R.id.message_listview_item_title);
            TextView counterTextView = rowView.findViewById(R.id.message_listview_item_counter);

            // The value from getId is used directly as a drawable resource id.
            titleImageView.setImageResource(messages.get(position).getId());
            titleTextView.setText(messages.get(position).getProduct().getLabel());
            // Quantities above 99 collapse into the badge: 150 shows "99+", while 42 shows "42".
            counterTextView.setText(messages.get(position).getQuantity() > 99 ? "99+" : String.valueOf(messages.get(position).getQuantity()));

        } else { //header row
            rowView = inflater.inflate(R.layout.listview_message_header, parent, false);
            TextView headerTextView = rowView.findViewById(R.id.message_listview_header);
            // getIndex must hold a string resource id here, since getString throws
            // Resources.NotFoundException for an id that names no string.
            headerTextView.setText(context.getResources().getString(messages.get(position).getIndex()));
        }

        return rowView;
    }
}
