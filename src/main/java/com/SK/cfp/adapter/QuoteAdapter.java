/*
 * Binds a list of ForeignProduct quotes to RecyclerView rows, each showing up to eight market
 * columns: buy, sell, deal, fluctuation, total quantity, high, low and reference price. The holder
 * looks up each column's view once when it is created. On bind, the product builds a PriceCell for
 * the matching QuoteColumn, and that cell's text, colors and background are copied onto the view.
 * Views missing from the layout stay null and are skipped. Text longer than ten characters is
 * drawn at 15sp, otherwise at 19sp, so long values fit the fixed cell.
 */
package com.SK.cfp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.SK.cfp.R;
import com.velrilio.solacelib.QuoteColumn;
import com.velrilio.solacelib.market.ForeignProduct;
import com.velrilio.solacelib.market.PriceCell;

import java.util.ArrayList;

public class QuoteAdapter extends RecyclerView.Adapter<QuoteAdapter.QuoteViewHolder> {

    /**
     * Backing list, read by position on every bind and by getItemCount. It is the caller's list,
     * not a copy.
     */
    private ArrayList<ForeignProduct> quotes;

    /**
     * The context argument is neither stored nor used, and only the list is kept.
     */
    public QuoteAdapter(Context context, ArrayList<ForeignProduct> stocks) {
        quotes = stocks;
    }

    /**
     * Returns the live list, so changes made through it affect what later binds show.
     */
    public ArrayList<ForeignProduct> getQuotes() {
        return quotes;
    }

    @Override
    public void onBindViewHolder(QuoteViewHolder holder, int position) {
        // The holder keeps the bound product, and every column below reads from this same
        // reference.
        holder.quote = quotes.get(position);
        // **********************
        // For Purchase Price
        // **********************
        if (holder.buyPriceView != null) {
            // buildQuoteItem may return null or a cell with null text, and both cases fall through
            // to the "--" placeholder below.
            PriceCell buyPriceCell = holder.quote.buildQuoteItem(QuoteColumn.qcBuyPrice);
            String strPrice = null;
            if (buyPriceCell != null) {
                strPrice = buyPriceCell.getText();
            }
            if (strPrice != null) {
                int len = strPrice.length();
                // Size depends only on text length: "12345.6789" has 10 characters and stays at
                // 19sp, while "123456.7890" has 11 and drops to 15sp.
                if (len > 10) {

                    holder.buyPriceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                } else {
                    holder.buyPriceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                }

                // getLimitColor is passed as a background resource id, while getColor is used as a
                // color value, so the two getters return different kinds of value.
                holder.buyPriceView.setBackgroundResource(buyPriceCell.getLimitColor());
                holder.buyPriceView.setTextColor(buyPriceCell.getColor());
                holder.buyPriceView.setText(strPrice);
            } else {
                // With no price the text, color and background are all reset, so a recycled view
                // does not keep the previous product's price, color or background.
                holder.buyPriceView.setText("--");
                holder.buyPriceView.setTextColor(Color.WHITE);
                holder.buyPriceView.setBackgroundResource(R.color.transparent);

            }
        }
        // ************************
        // for Sell Price
        // ************************
        if (holder.sellPriceView != null) {
            // Same handling as the buy column, reading the sell price cell.
            PriceCell sellPriceCell = holder.quote.buildQuoteItem(QuoteColumn.qcSellPrice);
            String strPrice = null;
            if (sellPriceCell != null) {
                strPrice = sellPriceCell.getText();
            }
            if (strPrice != null) {
                int len = strPrice.length();
                if (len > 10) {

                    holder.sellPriceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                } else {
                    holder.sellPriceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                }

                holder.sellPriceView.setBackgroundResource(sellPriceCell.getLimitColor());
                holder.sellPriceView.setTextColor(sellPriceCell.getColor());
                holder.sellPriceView.setText(strPrice);
            } else {
                holder.sellPriceView.setText("--");
                holder.sellPriceView.setTextColor(Color.WHITE);
                holder.sellPriceView.setBackgroundResource(R.color.transparent);
            }
        }
        // ************************
        // for Deal Price
        // ************************
        if (holder.dealPriceView != null) {
            // Same handling as the buy column, reading the deal price cell.
            PriceCell dealPriceCell = holder.quote.buildQuoteItem(QuoteColumn.qcDealPrice);
            String strPrice = null;
            if (dealPriceCell != null) {
                strPrice = dealPriceCell.getText();
            }
            if (strPrice != null) {
                int len = strPrice.length();
                if (len > 10) {
                    holder.dealPriceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                } else {
                    holder.dealPriceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                }

                holder.dealPriceView.setBackgroundResource(dealPriceCell.getLimitColor());
                holder.dealPriceView.setTextColor(dealPriceCell.getColor());
                holder.dealPriceView.setText(strPrice);
            } else {
                holder.dealPriceView.setText("--");
                holder.dealPriceView.setTextColor(Color.WHITE);
                holder.dealPriceView.setBackgroundResource(R.color.transparent);
            }
        }
        // ************************
        // for Fluctuation
        // ************************
        if (holder.fluctuationView != null) {

            // Fluctuation sets no background and takes its color from getTrendColor instead of
            // getColor.
            PriceCell fluctuationCell = holder.quote.buildQuoteItem(QuoteColumn.qcFluctuation);
            String strPrice = null;
            if (fluctuationCell != null) {
                strPrice = fluctuationCell.getText();
                if (strPrice != null) {
                    int len = strPrice.length();
                    if (len > 10) {
                        holder.fluctuationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    } else {
                        holder.fluctuationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                    }

                    holder.fluctuationView.setTextColor(fluctuationCell.getTrendColor());
                    holder.fluctuationView.setText(strPrice);
                } else {
                    // A cell with null text only gets "--" and its text color is left as it was,
                    // unlike the null-cell branch below, which resets it to white.
                    holder.fluctuationView.setText("--");

                }
            } else {
                holder.fluctuationView.setText("--");
                holder.fluctuationView.setTextColor(Color.WHITE);
            }
        }
        // ****************************
        // For Deal Total Quantity
        // ****************************
        if (holder.qtyDealView != null) {

            // Total quantity is colored with getColor and, like fluctuation, sets no background.
            PriceCell qtyDealCell = holder.quote.buildQuoteItem(QuoteColumn.qcTotalQty);
            String strPrice = null;
            if (qtyDealCell != null) {
                strPrice = qtyDealCell.getText();
                if (strPrice != null) {
                    int len = strPrice.length();
                    if (len > 10) {
                        holder.qtyDealView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    } else {
                        holder.qtyDealView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                    }

                    holder.qtyDealView.setTextColor(qtyDealCell.getColor());
                    holder.qtyDealView.setText(strPrice);
                } else {
                    // Both null text and a null cell end in "--" drawn in white here.
                    holder.qtyDealView.setText("--");
                    holder.qtyDealView.setTextColor(Color.WHITE);
                }
            } else {
                holder.qtyDealView.setText("--");
                holder.qtyDealView.setTextColor(Color.WHITE);
            }
        }
        // ************************
        // For High Price
        // ************************
        if (holder.highView != null) {
            // High and low have no fallback, so when the cell or its text is null the view keeps
            // whatever it showed before.
            PriceCell highCell = holder.quote.buildQuoteItem(QuoteColumn.qcHigh);
            String strPrice = null;
            if (highCell != null) {
                strPrice = highCell.getText();
            }
            if (strPrice != null) {
                int len = strPrice.length();
                if (len > 10) {
                    holder.highView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                } else {
                    holder.highView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                }

                holder.highView.setBackgroundResource(highCell.getLimitColor());
                holder.highView.setTextColor(highCell.getColor());
                holder.highView.setText(strPrice);
            }
        }
        // ************************
        // For Low Price
        // ************************
        if (holder.lowView != null) {
            // Same handling as the high price, reading the low cell.
            PriceCell lowCell = holder.quote.buildQuoteItem(QuoteColumn.qcLow);
            String strPrice = null;
            if (lowCell != null) {
                strPrice = lowCell.getText();
            }
            if (strPrice != null) {
                int len = strPrice.length();
                if (len > 10) {
                    holder.lowView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                } else {
                    holder.lowView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                }

                holder.lowView.setBackgroundResource(lowCell.getLimitColor());
                holder.lowView.setTextColor(lowCell.getColor());
                holder.lowView.setText(strPrice);
            }
        }
        // ************************
        // For Ref Price
        // ************************
        if (holder.refPriceView != null) {
            // The reference price comes from the qcYDay column.
            PriceCell yPriceCell = holder.quote.buildQuoteItem(QuoteColumn.qcYDay);
            String strPrice = null;
            if (yPriceCell != null) {
                strPrice = yPriceCell.getText();
            }
            if (strPrice != null) {
                int len = strPrice.length();
                if (len > 10) {
                    holder.refPriceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                } else {
                    holder.refPriceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                }

                holder.refPriceView.setBackgroundResource(yPriceCell.getLimitColor());
                holder.refPriceView.setTextColor(yPriceCell.getColor());
                holder.refPriceView.setText(strPrice);
            } else {
                // This fallback resets text and color but not the background, which keeps any
                // limit color set by an earlier bind.
                holder.refPriceView.setText("--");
                holder.refPriceView.setTextColor(Color.WHITE);
            }
        }



    }

    /**
     * Only swaps the list reference, and this method sends no change notification to the
     * RecyclerView.
     */
    public void setQuotes(ArrayList<ForeignProduct> quotes) {
        this.quotes = quotes;
    }

    @Override
    public int getItemCount() {
        return quotes.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when the list is reordered.
        return position;
    }

    @Override
    public QuoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fixedrowvertical_quote, parent, false);
        return new QuoteViewHolder(itemView);
    }

    /**
     * Caches the eight column views so binding does not repeat findViewById. Any view the layout
     * lacks stays null, and onBindViewHolder skips it.
     */
    class QuoteViewHolder extends RecyclerView.ViewHolder {

        ForeignProduct quote;
        TextView buyPriceView, sellPriceView, dealPriceView, fluctuationView, qtyDealView, highView, lowView, refPriceView;

        /**
         * CutPasteId is suppressed for the run of similar findViewById calls below.
         */
        @SuppressLint("CutPasteId")
        QuoteViewHolder(View itemView) {
            super(itemView);

            buyPriceView = itemView.findViewById(R.id.quotetop_buyprice);
            sellPriceView = itemView.findViewById(R.id.quotetop_sellprice);
            dealPriceView = itemView.findViewById(R.id.quotetop_dealprice);
            fluctuationView = itemView.findViewById(R.id.quotetop_fluctuation);
            qtyDealView = itemView.findViewById(R.id.quotetop_qtydeal);
            highView = itemView.findViewById(R.id.quotetop_Hightprice);
            lowView = itemView.findViewById(R.id.quotetop_Lowprice);
            refPriceView = itemView.findViewById(R.id.quotetop_RefPrice);

        }
    }

}
