/*
 * Represents one bar of price history for a product. parse decodes tradability, a date, a date
 * code split into month and day, the open, high, low and close prices and the volume from an MQTT
 * payload. getField turns them into display cells and passes other columns to the product. The
 * time helpers hand the stored date parts to ValueUtils to build a Calendar or epoch milliseconds.
 * getField and toString need parse to have run first, because they read the product it stores.
 */
package com.velrilio.solacelib.include.QuoteData;

import com.velrilio.solacelib.QuoteColumn;
import com.velrilio.solacelib.market.PriceCell;
import com.velrilio.solacelib.market.Product;
import com.velrilio.solacelib.market.ValueParser;
import com.velrilio.solacelib.market.ValueUtils;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * <p>
 * K線資料
 */
public class TradeData implements Serializable, Cloneable {

    private boolean tradable;
    private int date;
    private int month;
    private int day;

    private double openPrice;
    private double highPrice;
    private double lowPrice;
    private double closePrice;

    private long volume;

    private Product product;

    /**
     * Each instance has its own SimpleDateFormat. That class is not thread-safe, so qcKDataTime
     * lookups on one instance should stay on one thread.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    private String cachedTime;

    private int dateCode;

    public TradeData() {
        this.tradable = false;
        this.date = 0;
        this.month = 0;
        this.day = 0;

        this.cachedTime = null;

        this.openPrice = 0;
        this.highPrice = 0;
        this.lowPrice = 0;
        this.closePrice = 0;

        this.volume = 0;
    }

    /**
     * 取得欄位
     *
     * @param column 欄位名稱
     * @return 欄位資料
     */
    public PriceCell getField(QuoteColumn column) {
        PriceCell cell = new PriceCell();

        cell.setReference(this.product.getLastPrice(), this.product.getSuspended());

        String value = null;

        switch (column) {
            // Formats the Calendar from getCalendar as yyyy/MM/dd HH:mm, or shows "--" when it is
            // null. The cell value is not set for this column.
            case qcKDataTime: {
                Calendar t = getCalendar();
                if (t != null)
                    this.cachedTime = dateFormat.format(t.getTime());
                else
                    this.cachedTime = "--";
                value = this.cachedTime;
            }
            break;
            case qcOpen:
                cell.setValue(this.openPrice);
                value = this.product.formatPrice(this.openPrice);
                break;
            case qcHigh:
                cell.setValue(this.highPrice);
                value = this.product.formatPrice(this.highPrice);
                break;
            case qcLow:
                cell.setValue(this.lowPrice);
                value = this.product.formatPrice(this.lowPrice);
                break;
            case qcDealPrice:
                cell.setValue(this.closePrice);
                value = this.product.formatPrice(this.closePrice);
                break;
            // Both quantity columns show the bar volume, with 0 shown as "0" rather than "--".
            case qcTickQty:
            case qcTotalQty:
                cell.setValue(this.volume);
                cell.setStripDecimal(true);
                value = String.valueOf(this.volume);
                break;
            default:
                // Any other column is passed to the product, so the returned cell does not carry
                // the reference set above.
                return this.product.buildQuoteItem(column);
        }


        cell.setText(value);

        return cell;
    }

    public Calendar getCalendar() {
        return ValueUtils.makeCalendar(String.valueOf(this.date), this.month, this.day, 0);
    }

    /**
     * 設定量
     */
    public void setVolume(long volume) {
        this.volume = volume;
    }

    /**
     * 解析
     *
     * @param buffer  Buffer
     * @param product 參考
     */
    public void parse(MqttMessage buffer, Product product) {

        byte[] bytes = buffer.getPayload();
        this.product = product;

        //判斷是否可報
        if (bytes[2] == 1) {
            // Byte 2 equal to 1 marks the bar not tradable; any other value marks it tradable.
            this.tradable = false;
        } else {
            this.tradable = true;
        }

        //取得日期
        this.date = ValueParser.bytesToInt(new byte[]{bytes[9], bytes[8], bytes[7], bytes[6]});

        // The three-byte code is split at 100, so 1230 gives month 12 and day 30.
        this.dateCode = ValueParser.bytesToInt(new byte[]{bytes[12], bytes[11], bytes[10]});
        this.month = (short) (this.dateCode / 100);
        this.day = (short) (this.dateCode % 100);

        //開盤價
        this.openPrice = ValueParser.bytesToInt(new byte[]{bytes[17], bytes[16], bytes[15], bytes[14]});
        // A '-' in the byte before each four-byte price negates it. The price is then divided by
        // 10 to the product's decimals and, unlike in the snapshot classes, always by the divisor.
        // Raw 12345 with 2 decimals and divisor 1 gives 123.45. Because the division is on
        // doubles, a divisor of 0 yields Infinity or NaN rather than an exception.
        if (bytes[13] == '-')
            this.openPrice *= -1.0;
        this.openPrice /= Math.pow(10, product.getDecimals());
        this.openPrice /= product.getDivisor();

        //最高價
        this.highPrice = ValueParser.bytesToInt(new byte[]{bytes[22], bytes[21], bytes[20], bytes[19]});
        if (bytes[18] == '-')
            this.highPrice *= -1.0;
        this.highPrice /= Math.pow(10, product.getDecimals());
        this.highPrice /= product.getDivisor();

        //最低價
        this.lowPrice = ValueParser.bytesToInt(new byte[]{bytes[27], bytes[26], bytes[25], bytes[24]});
        if (bytes[23] == '-')
            this.lowPrice *= -1.0;
        this.lowPrice /= Math.pow(10, product.getDecimals());
        this.lowPrice /= product.getDivisor();

        //成交價
        this.closePrice = ValueParser.bytesToInt(new byte[]{bytes[32], bytes[31], bytes[30], bytes[29]});
        if (bytes[28] == '-')
            this.closePrice *= -1.0;
        this.closePrice /= Math.pow(10, product.getDecimals());
        this.closePrice /= product.getDivisor();

        //成交量
        this.volume = ValueParser.bytesToInt(new byte[]{bytes[35], bytes[34], bytes[33]});

        String TestData = "{time:" + getTimeSeconds() + ",open:" + getField(QuoteColumn.qcOpen).getValue() + ",high:" + getField(QuoteColumn.qcHigh).getValue() + "," +
                "low:" + getField(QuoteColumn.qcLow).getValue() + ",close:" + getField(QuoteColumn.qcDealPrice).getValue() + ",volume:" + getField(QuoteColumn.qcTotalQty).getValue() + "}";
        String TestData2 = "{time:" + getDateSeconds() + ",open:" + getField(QuoteColumn.qcOpen).getValue() + ",high:" + getField(QuoteColumn.qcHigh).getValue() + "," +
                "low:" + getField(QuoteColumn.qcLow).getValue() + ",close:" + getField(QuoteColumn.qcDealPrice).getValue() + ",volume:" + getField(QuoteColumn.qcTotalQty).getValue() + "}";
    }

    public long getDateMillis() {
        // Unlike getTimeMillis, this passes a fixed 8 and 0 in place of month and day, so every
        // bar with the same date gives the same result.
        return ValueUtils.toMillis(String.valueOf(this.date), 8, 0, 0);
    }

    public long getDateSeconds() {
        // Integer division drops the remainder, so 1500 ms gives 1 s.
        return getDateMillis() / 1000;
    }

    public long getVolume() {
        return volume;
    }

    public long getTimeMillis() {
        return ValueUtils.toMillis(String.valueOf(this.date), this.month, this.day, 0);
    }

    public long getTimeSeconds() {
        return getTimeMillis() / 1000;
    }

    public boolean isTradable() {
        return this.tradable;
    }

    @Override
    public String toString() {
        // Calls getField for qcKDataTime, which rewrites cachedTime and needs a bound product.
        return "k線資料[" + getField(QuoteColumn.qcKDataTime).getText() + "][開:" + openPrice + "][高:" + highPrice + "][低:" + lowPrice + "][收:" + closePrice + "][量:" + volume + "]";
    }

}
