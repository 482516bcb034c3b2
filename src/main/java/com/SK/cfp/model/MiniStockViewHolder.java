/*
 * Binds one compact quote row and sends a click on it to an external ordering app. The constructor
 * inflates the row, finds its views and installs the click handler. setQuote stores the product
 * that both the click handler and bindQuote read, and bindQuote fills the price and change fields
 * from a quote update. Login details and contract identifiers go into the launch intent and are
 * also kept in AppConfig extras.
 */
package com.SK.cfp.model;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.SK.cfp.R;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.main.ClientSession;
import com.velrilio.solacelib.QuoteColumn;
import com.velrilio.solacelib.market.ForeignProduct;
import com.velrilio.solacelib.market.PriceCell;

public class MiniStockViewHolder {
	private View				root;
	private TextView			nameView;
	private TextView			priceView;
	private TextView			changeView;
	private FragmentActivity		host;
	private ForeignProduct		quote;
	private ClientSession		clientSession;
	private AppConfig			config;

	/**
	 * The row is inflated without being attached to parent; the caller adds getView() itself.
	 */
	public MiniStockViewHolder(LayoutInflater inflater, ViewGroup parent,
			FragmentActivity host) {
		root = inflater.inflate(R.layout.layout_ministock_item, parent, false);
		this.host = host;

		nameView = root.findViewById(R.id.textView_stockName);
		priceView = root.findViewById(R.id.textView_stockPrice);
		changeView = root.findViewById(R.id.textView_stockUpDown);

		clientSession = ClientSession.getInstance();
		config = AppConfig.getInstance();

		root.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Extras are cleared first so that no values from an earlier click remain if this
				// attempt fails before the new bundle is stored.
				config.setExtras(null);
				Bundle bundles = new Bundle();
				try {
					String uid = config.getDecryptedLoginId();
					String pwd = config.getDecryptedLoginPw();

					// Credentials are added only when the session is enabled and both decrypted
					// values are non-null.
					if (clientSession.isEnabled() && uid != null && pwd != null) {
						bundles.putString("LoginID", uid);
						bundles.putString("LoginPW", pwd);
					}

					String market = quote.getExtraCode();
					String product = quote.getBaseCode();
					String contract = quote.getContractKey();

					// Contract keys are added only when all three identifiers are present;
					// otherwise the order screen opens without a contract.
					if (market != null && product != null && contract != null) {
						bundles.putString("Exchange", market);
						bundles.putString("ComID", product);
						bundles.putString("YearMonth", contract);
					}

					config.setExtras(bundles);

					// The intent is limited to one external package, and request code 99 is used
					// for the result.
					Intent intent = new Intent("com.SK.ctw.order");
					intent.setPackage("com.SK.ctw");
					intent.putExtras(bundles);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					host.startActivityForResult(intent, 99);
				} catch (Exception ex) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=com.SK.ctw"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					host.startActivity(intent);
				}
			}
		});
	}

	public View getView() {
		return root;
	}

	public void setQuote(ForeignProduct quote) {
		this.quote = quote;
	}

	public void setName(String name) {
		nameView.setText(name);
	}

	/**
	 * quote must already be set; updates for a product with a different name are ignored.
	 */
	public void bindQuote(ForeignProduct product) {
		if (product == null)
			return;

		if (!quote.getName().equals(product.getName()))
			return;

		PriceCell cellPrice = product.buildQuoteItem(QuoteColumn.qcDealPrice);
		PriceCell yday = product.buildQuoteItem(QuoteColumn.qcYDay);
		if (cellPrice != null && cellPrice.getText() != null) {
			priceView.setText(cellPrice.getText());
			priceView.setTextColor(cellPrice.getColor());
		}

		// When the price text is the "--" placeholder and a previous-day value exists, that value
		// is shown instead, in white.
		if (priceView.getText().equals("--") && yday != null
				&& yday.getText() != null) {
			priceView.setText(yday.getText());
			priceView.setTextColor(Color.WHITE);
		}

		PriceCell cellChange = product.buildQuoteItem(QuoteColumn.qcFluctuation);
		changeView.setText(cellChange.getText());
		changeView.setTextColor(cellChange.getTrendColor());
	}
}
