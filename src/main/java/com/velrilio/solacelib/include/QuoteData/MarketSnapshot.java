/*
 * Keeps the latest trade price, best bid and ask, volumes and order counts for one product. parse
 * fills them from a binary MQTT payload and setFromMap fills them from a string map; getField
 * turns them into display cells. Both fillers, and bindProduct, store the product that getField
 * needs for the reference price, price formatting and market checks, so calling getField before
 * any of them throws NullPointerException. When a price arrives as the raw value 999999, parse can
 * keep the earlier price, so one instance should be reused across updates of the same product.
 * clear resets every number but keeps the product.
 */
package com.velrilio.solacelib.include.QuoteData;

import com.velrilio.solacelib.MarketType;
import com.velrilio.solacelib.PriceFlags;
import com.velrilio.solacelib.QuoteColumn;
import com.velrilio.solacelib.QuoteWarehouse;
import com.velrilio.solacelib.market.ForeignProduct;
import com.velrilio.solacelib.market.PriceCell;
import com.velrilio.solacelib.market.Product;
import com.velrilio.solacelib.market.StockDetail;
import com.velrilio.solacelib.market.ValueParser;
import com.velrilio.solacelib.market.ValueUtils;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;

/**
 * <p>
 * 市場快照
 */
public class MarketSnapshot implements Serializable, Cloneable {

    /**
     * 產品
     */
    private Product product;

    /**
     * 成交時間
     */
    private int time = 0;

    /**
     * 成交價
     */
    private double dealPrice = 0;

    /**
     * 買進價
     */
    private double buyPrice = 0;

    /**
     * 賣出價
     */
    private double sellPrice = 0;

    /**
     * 單量
     */
    private int dealQty = 0;

    /**
     * 總量
     */
    private long totalQty = 0;

    /**
     * 外盤量
     */
    private int buyQty = 0;

    /**
     * 內盤量
     */
    private int sellQty = 0;

    /**
     * 最佳揭示買價筆數
     */
    private int bidCount = 0;

    /**
     * 最佳揭示賣價筆數
     */
    private int askCount = 0;

    /**
     * 小數位數
     */
    private short decimals = 0;

    /**
     * 模擬註記
     */
    private short simFlag = 0;


    /**
     * formatInt, formatLong and formatDouble show zero as "--" and any other value through
     * String.valueOf, so 3.0 shows as "3.0" and 0.0 as "--".
     */
    private String formatInt(int value) {
        return value != 0 ? String.valueOf(value) : "--";
    }

    private String formatLong(long value) {
        return value != 0 ? String.valueOf(value) : "--";
    }

    private String formatDouble(double value) {
        return value != 0 ? String.valueOf(value) : "--";
    }

    /**
     * Builds one display cell for the requested column. The numeric value drives the cell, the
     * text is what is shown, and the reference price and suspended state come from the bound
     * product. A column not listed here gets a cell with only its reference set.
     */
    public PriceCell getField(QuoteColumn column) {
        PriceCell cell = new PriceCell();

        cell.setReference(this.product.getLastPrice(), this.product.getSuspended());

        String value = null;
        double temp;
        switch (column) {
            // time is read as HHMMSS, so 93015 gives hour 9, minute 30, second 15 and the text
            // "09:30:15", while the cell value stays 93015.
            case qcExNowTime:
                int hour = this.time / 10000;
                int minute = (this.time % 10000) / 100;
                int second = this.time % 100;

                String h = String.format("%02d", hour);
                String m = String.format("%02d", minute);
                String s = String.format("%02d", second);
                cell.setValue(this.time);
                value = h + ":" + m + ":" + s;
                break;

            case qcFluctuation:
                // A deal price of 0 or -999999 leaves nothing to compare, so the cell keeps that
                // value with "--" as text.
                if (this.dealPrice == 0 || this.dealPrice == -999999) {
                    cell.setValue(this.dealPrice);
                    cell.setText("--");
                    return cell;
                }

                double referencePrice = product.getLastPrice();
                // Change from the product's last price. Deal 98.5 against 100 gives -1.5, shown as
                // "▼ " plus the formatted 1.5, while the cell value keeps the minus sign.
                double fluctuation = this.dealPrice - referencePrice;
                cell.setValue(fluctuation);
                if (fluctuation == 0) {
                    cell.setText("--");
                    return cell;
                } else if (fluctuation < 0) {
                    value = "▼ " + this.product.formatPrice(Math.abs(fluctuation));
                } else if (fluctuation > 0) {
                    value = "▲ " + this.product.formatPrice(Math.abs(fluctuation));
                } else {
                    return cell;
                }
                break;

            case qcLimit:
                if (this.dealPrice == 0 || this.dealPrice == -999999) {
                    cell.setValue(this.dealPrice);
                    cell.setText("--");
                    return cell;
                }

                double lastPrice = this.product.getLastPrice();
                double fluctuation2 = this.dealPrice - lastPrice;
                // A zero last price is rejected here because it is the divisor of the percentage
                // below.
                if (fluctuation2 == 0 || lastPrice == 0) {
                    cell.setValue(fluctuation2);
                    cell.setText("--");
                    return cell;
                }

                // Percentage change rounded to two places. Deal 105 against 100 gives 5.0; deal 95
                // gives the value -5.0 with the text "5.0%", so only the cell value carries the
                // sign.
                double limit = (fluctuation2 / lastPrice) * 100;
                limit = ValueUtils.roundTo(limit, 2);
                cell.setValue(limit);
                value = String.valueOf(Math.abs(limit)) + "%";
                break;

            case qcDealPrice:
                cell.setValue(this.dealPrice);
                value = this.product.formatPrice(this.dealPrice);
                break;

            case qcBuyPrice:
                cell.setValue(this.buyPrice);
                value = this.product.formatPrice(this.buyPrice);
                break;

            case qcSellPrice:
                cell.setValue(this.sellPrice);
                value = this.product.formatPrice(this.sellPrice);
                break;

            case qcTickQty:
                // For market id "4" with a StockDetail product, the quantity is divided by the
                // product's category2 unit at DECIMAL64 (16-digit) precision, so 3000 with a unit
                // of 1000 gives 3.0. A unit of zero makes divide throw ArithmeticException. Other
                // products show the raw count. qcTotalQty, qcBuyQty and qcSellQty follow the same
                // rule.
                if (this.product.getMarketId().equals("4") && this.product instanceof StockDetail) {
                    StockDetail detail = (StockDetail) this.product;
                    BigDecimal unit = new BigDecimal(detail.getCategory2());
                    BigDecimal amount = new BigDecimal(this.dealQty);

                    BigDecimal t = amount.divide(unit, MathContext.DECIMAL64);
                    temp = t.doubleValue();
                    cell.setValue(temp);
                    cell.setStripDecimal(true);

                    value = formatDouble(temp);
                } else {
                    cell.setValue(this.dealQty);
                    cell.setStripDecimal(true);
                    value = formatInt(this.dealQty);
                }
                break;

            case qcTotalQty:
                if (this.product.getMarketId().equals("4") && this.product instanceof StockDetail) {
                    StockDetail detail = (StockDetail) this.product;

                    BigDecimal unit = new BigDecimal(detail.getCategory2());
                    BigDecimal amount = new BigDecimal(this.totalQty);
                    BigDecimal t = amount.divide(unit, MathContext.DECIMAL64);
                    temp = t.doubleValue();
                    cell.setValue(temp);
                    cell.setStripDecimal(true);

                    value = formatDouble(temp);
                } else {
                    cell.setValue(this.totalQty);
                    cell.setStripDecimal(true);
                    value = formatLong(this.totalQty);
                }

                break;

            // Order counts are shown as they are, so unlike the quantities a 0 reads "0" rather
            // than "--".
            case qcBc:
                cell.setValue(this.bidCount);
                cell.setStripDecimal(true);
                value = String.valueOf(this.bidCount);
                break;

            case qcSc:
                cell.setValue(this.askCount);
                cell.setStripDecimal(true);
                value = String.valueOf(this.askCount);
                break;

            case qcBuyQty:
                if (this.product.getMarketId().equals("4") && this.product instanceof StockDetail) {
                    StockDetail detail = (StockDetail) this.product;
                    BigDecimal unit = new BigDecimal(detail.getCategory2());
                    BigDecimal amount = new BigDecimal(this.buyQty);

                    BigDecimal t = amount.divide(unit, MathContext.DECIMAL64);
                    temp = t.doubleValue();
                    cell.setValue(temp);
                    cell.setStripDecimal(true);
                    value = formatDouble(temp);
                } else {
                    cell.setValue(this.buyQty);
                    cell.setStripDecimal(true);
                    value = formatInt(this.buyQty);
                }
                break;

            case qcSellQty:
                if (this.product.getMarketId().equals("4") && this.product instanceof StockDetail) {
                    StockDetail detail = (StockDetail) this.product;
                    BigDecimal unit = new BigDecimal(detail.getCategory2());
                    BigDecimal amount = new BigDecimal(this.sellQty);

                    BigDecimal t = amount.divide(unit, MathContext.DECIMAL64);
                    temp = t.doubleValue();
                    cell.setValue(temp);
                    cell.setStripDecimal(true);

                    value = formatDouble(temp);
                } else {
                    cell.setValue(this.sellQty);
                    cell.setStripDecimal(true);
                    value = formatInt(this.sellQty);
                }

                break;

            default:
                return cell;
        }

        cell.setText(value);

        return cell;
    }

    /**
     * Resets every numeric field to 0, not to the -999999 that getField and parse also treat as
     * empty. The bound product is kept.
     */
    public void clear() {
        this.time = 0;

        this.dealPrice = 0;
        this.buyPrice = 0;
        this.sellPrice = 0;

        this.dealQty = 0;
        this.totalQty = 0;
        this.buyQty = 0;
        this.sellQty = 0;

        this.bidCount = 0;
        this.askCount = 0;

        this.decimals = 0;
        this.simFlag = 0;
    }

    /**
     * Binds the product without touching any value, so getField works before data arrives.
     */
    public void bindProduct(Product product) {
        this.product = product;
        product.getPriceFormatPattern();
    }

    /**
     * Fills prices, the sim flag and quantities from the string keys DealNR, Buy, Sell, Sim, Qty,
     * DQty, BQty and SQty. A null or empty map still rebinds the product, then returns with every
     * value as it was. This method never sets time or decimals.
     */
    public void setFromMap(Product product, HashMap<String, String> map) {
        this.product = product;

        if (map == null || map.isEmpty())
            return;

        this.dealPrice = ValueParser.parseFloatOrZero(map.get("DealNR"));

        // A Buy or Sell of "M" becomes 999999, the same value parse stores for direction 'M'. A
        // missing key reaches parseFloatOrZero as null.
        String temp = map.get("Buy");
        if (temp != null && temp.equals("M"))
            this.buyPrice = 999999;
        else
            this.buyPrice = ValueParser.parseFloatOrZero(temp);

        temp = map.get("Sell");
        if (temp != null && temp.equals("M"))
            this.sellPrice = 999999;
        else
            this.sellPrice = ValueParser.parseFloatOrZero(temp);

        this.simFlag = ValueParser.parseShortOrZero(map.get("Sim"));

        // On a simple exchange, only foreign futures or options whose price type is not spMark
        // are rounded to the product's decimals. On other exchanges, all three prices are rounded.
        if (QuoteWarehouse.getInstance(null).getExchange(this.product.getMarketId()).isSimple()) {
            if (this.product.getMarket() == MarketType.mtFuture || this.product.getMarket() == MarketType.mtOption) {
                if (this.product instanceof ForeignProduct) {
                    ForeignProduct foreignProduct = (ForeignProduct) this.product;
                    if (foreignProduct != null && foreignProduct.getPriceType() != PriceFlags.spMark) {
                        this.dealPrice = ValueUtils.roundTo(this.dealPrice, this.product.getDecimals());
                        this.buyPrice = ValueUtils.roundTo(this.buyPrice, this.product.getDecimals());
                        this.sellPrice = ValueUtils.roundTo(this.sellPrice, this.product.getDecimals());
                    }
                }
            }
        } else {
            this.dealPrice = ValueUtils.roundTo(this.dealPrice, this.product.getDecimals());
            this.buyPrice = ValueUtils.roundTo(this.buyPrice, this.product.getDecimals());
            this.sellPrice = ValueUtils.roundTo(this.sellPrice, this.product.getDecimals());
        }

        // All four quantities go through parseIntFromFloat. DQty is widened into the long
        // totalQty, so it stays within the int range that this parser returns.
        this.dealQty = ValueParser.parseIntFromFloat(map.get("Qty"));
        this.totalQty = ValueParser.parseIntFromFloat(map.get("DQty"));

        this.bidCount = ValueParser.parseIntFromFloat(map.get("BQty"));
        this.askCount = ValueParser.parseIntFromFloat(map.get("SQty"));
    }

    /**
     * 解析
     *
     * @param buffer  直顯資料
     * @param product 商品
     */
    public void parse(MqttMessage buffer, Product product) {

        this.product = product;

        product.getPriceFormatPattern();

        byte[] bytes = buffer.getPayload();

        // The decimal count comes from payload byte 49, which sits after all the other fields that
        // parse reads.
        this.decimals = bytes[49];

        // The divisor is applied only when it is 4 or more. Raw 12345 with 2 decimals gives
        // 123.45, and a divisor of 8 then gives 15.43125.
        int divisor = product.getDivisor();

        char cDirect = (char) bytes[5];
        // Byte 5 is the deal price's direction char, where '-' negates. The price bytes 6-9 go to
        // ValueParser in reverse position order, with byte 9 first, as every multi-byte field here
        // does.
        int nPrice = ValueParser.bytesToInt(new byte[]{bytes[9], bytes[8], bytes[7], bytes[6]});
        // A raw 999999 is stored unscaled, and only while the deal price is still 0 or -999999. An
        // earlier real price therefore survives, and a fresh or cleared snapshot takes ±999999.
        if (nPrice == 999999) {
            if (this.dealPrice == 0 || this.dealPrice == -999999)
                this.dealPrice = cDirect == '-' ? nPrice * -1 : nPrice;
        } else {
            this.dealPrice = cDirect == '-' ? nPrice * -1 : nPrice;
            this.dealPrice /= Math.pow(10, this.decimals);
            if (divisor >= 4)
                this.dealPrice /= divisor;
        }

        // Total volume is four bytes read as a long. The trade quantity that follows is three
        // bytes, as are the bid and ask counts and the time.
        this.totalQty = ValueParser.bytesToLong(new byte[]{bytes[13], bytes[12], bytes[11], bytes[10]});

        cDirect = (char) bytes[14];

        this.dealQty = ValueParser.bytesToInt(new byte[]{bytes[17], bytes[16], bytes[15]});

        // Best bid: direction char at byte 18, price at bytes 19-22 and bid count at bytes 23-25.
        // The ask block at bytes 26-33 has the same shape.
        cDirect = (char) bytes[18];
        nPrice = ValueParser.bytesToInt(new byte[]{bytes[22], bytes[21], bytes[20], bytes[19]});
        this.bidCount = ValueParser.bytesToInt(new byte[]{bytes[25], bytes[24], bytes[23]});

        //一檔買報價
        if (cDirect == 'M') {
            // Direction 'M' sets 999999.0 whatever the price bytes hold. The deal price above has
            // no such check.
            this.buyPrice = 999999.0;
        } else {
            if (nPrice == 999999) {
                if (this.buyPrice == 0 || this.buyPrice == -999999)
                    this.buyPrice = cDirect == '-' ? nPrice * -1 : nPrice;
            } else {
                this.buyPrice = cDirect == '-' ? nPrice * -1 : nPrice;
                this.buyPrice /= Math.pow(10, this.decimals);
                if (divisor >= 4)
                    this.buyPrice /= divisor;
            }
        }

        cDirect = (char) bytes[26];
        nPrice = ValueParser.bytesToInt(new byte[]{bytes[30], bytes[29], bytes[28], bytes[27]});
        this.askCount = ValueParser.bytesToInt(new byte[]{bytes[33], bytes[32], bytes[31]});

        if (cDirect == 'M') {
            this.sellPrice = 999999.0;
        } else {
            if (nPrice == 999999) {
                if (this.sellPrice == 0 || this.sellPrice == -999999)
                    this.sellPrice = cDirect == '-' ? nPrice * -1 : nPrice;
            } else {
                this.sellPrice = cDirect == '-' ? nPrice * -1 : nPrice;
                this.sellPrice /= Math.pow(10, this.decimals);
                if (divisor >= 4)
                    this.sellPrice /= divisor;
            }
        }

        // Buy and sell volumes are four bytes each, at 34-37 and 38-41. The time at 42-44 is the
        // HHMMSS value that getField splits for qcExNowTime.
        this.buyQty = ValueParser.bytesToInt(new byte[]{bytes[37], bytes[36], bytes[35], bytes[34]});
        this.sellQty = ValueParser.bytesToInt(new byte[]{bytes[41], bytes[40], bytes[39], bytes[38]});
        this.time = ValueParser.bytesToInt(new byte[]{bytes[44], bytes[43], bytes[42]});

        int minisecond = ValueParser.bytesToInt(new byte[]{bytes[47], bytes[46], bytes[45]});
        // The sim flag is the raw value of byte 48, and isSim is true only when it equals 1.
        this.simFlag = bytes[48];
    }

    public boolean isSim() {
        return this.simFlag == 1;
    }

}
