/*
 * Binds a ForeignProduct list into header rows showing each product's display name and, when its
 * contract key is not "0", its expiry key. When the holder is created, both text views are set to
 * auto-size between 10sp and 18sp in 1sp steps, so long names shrink to fit instead of being cut.
 */
package com.SK.cfp.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.SK.cfp.R;
import com.velrilio.solacelib.market.ForeignProduct;

import java.util.ArrayList;

public class QuoteHeaderAdapter extends RecyclerView.Adapter<QuoteHeaderAdapter.QuoteHeaderViewHolder> {

    private ArrayList<ForeignProduct> quotes;

    /**
     * The context is unused, and the list is kept by reference rather than copied.
     */
    public QuoteHeaderAdapter(Context context, ArrayList<ForeignProduct> stocks) {
        quotes = stocks;
    }

    @Override
    public void onBindViewHolder(QuoteHeaderViewHolder holder, int position) {
        holder.quote = quotes.get(position);
       
        String stockName = holder.quote.getDisplayName2();
        holder.nameView.setText(stockName);
        String contractKey = holder.quote.getContractKey();
        // contractKey is compared as a string: exactly "0" clears the expiry text, and any other
        // value shows getExpiryKey. A null key would throw a NullPointerException here.
        if (contractKey.equals("0")) {
        	// Clearing is needed because holders are recycled and may still carry a previous
        	// product's expiry text.
        	holder.yearMonthView.setText("");
            
        } else {
            String expiryKey =  holder.quote.getExpiryKey();
            holder.yearMonthView.setText(expiryKey);

        }
     
    }
  

    @Override
    public int getItemCount() {
        return quotes.size();
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id changes if the list is reordered.
        return position;
    }

    @Override
    public QuoteHeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fixedrowvertical_quote_heand, parent, false);
        return new QuoteHeaderViewHolder(itemView);
    }
   
    class QuoteHeaderViewHolder extends RecyclerView.ViewHolder {

        ForeignProduct quote;
        TextView nameView, yearMonthView;

        QuoteHeaderViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.mainquotetop_stockname);
            yearMonthView = itemView.findViewById(R.id.mainquotetop_stockyearmonth);

            // Uniform auto-size is configured once per holder rather than on each bind.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(nameView,
					10, 18, 1, TypedValue.COMPLEX_UNIT_SP);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(yearMonthView,
					10, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }
    }
}
