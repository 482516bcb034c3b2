/*
 * Holds ten bid and ten ask levels of an order book, each a price and a quantity, which parse
 * decodes from an MQTT payload. The constructor and clear set every price to -999999 and every
 * quantity to 0. parse overwrites all twenty levels and stores the product whose divisor scales
 * the prices. parse reads up to index 206, so the payload needs at least 207 bytes or an
 * ArrayIndexOutOfBoundsException is thrown.
 */
package com.velrilio.solacelib.include.QuoteData;

import com.velrilio.solacelib.market.Product;
import com.velrilio.solacelib.market.ValueParser;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.io.Serializable;

/**
 * <p>
 * 十檔買賣報價
 */
public class DepthData implements Serializable, Cloneable {

    private Product product;

    private double[] bidPrices = new double[10];
    private int[] bidQtys = new int[10];
    private double[] askPrices = new double[10];
    private int[] askQtys = new int[10];

    /**
     * Number of decimal places, read from payload byte 206; each scaled price is divided by 10 to
     * this power.
     */
    private short decimals;

    public DepthData() {
        for (int i = 0; i < 10; i++) {
            bidPrices[i] = -999999;
            askPrices[i] = -999999;
            bidQtys[i] = 0;
            askQtys[i] = 0;
        }

    }

    /**
     * 清除
     */
    public void clear() {

        for (int i = 0; i < 10; i++) {
            bidPrices[i] = -999999;
            askPrices[i] = -999999;
            bidQtys[i] = 0;
            askQtys[i] = 0;
        }
    }

    /**
     * 解析
     *
     * @param buffer  Buffer
     * @param product 產品資料參考
     */
    public void parse(MqttMessage buffer, Product product) {

        byte[] bytes = buffer.getPayload();
        this.product = product;

        byte MarketType = bytes[205];
        this.decimals = bytes[206];

        //買方十檔
        for (int i = 0; i < 10; i++) {
            // Each bid level is a 10-byte record that starts at 5 + i*10. Byte 0 is a direction
            // char, bytes 1-4 are the price and bytes 6-9 are the quantity, and byte 5 is not
            // read. Each field's bytes go to bytesToInt in reverse position order.
            char cDirect = (char) bytes[5 + i * 10 + 0];
            int nPrice = ValueParser.bytesToInt(new byte[]{bytes[5 + i * 10 + 4], bytes[5 + i * 10 + 3], bytes[5 + i * 10 + 2], bytes[5 + i * 10 + 1]});
            this.bidPrices[i] = cDirect == '-' ? nPrice * -1 : nPrice;

            // A direction of 'M' replaces the price with 999999.0, and a raw 999999 keeps its
            // signed value unscaled. Otherwise raw 12345 with 2 decimals gives 123.45, and a
            // product divisor of 8 then gives 15.43125; a divisor below 4 is not applied.
            if (cDirect == 'M') {
                this.bidPrices[i] = 999999.0;
            } else if (nPrice != 999999) {
                this.bidPrices[i] /= Math.pow(10, decimals);
                if (product.getDivisor() >= 4) {
                    this.bidPrices[i] /= product.getDivisor();
                }
            }
            this.bidQtys[i] = ValueParser.bytesToInt(new byte[]{bytes[5 + i * 10 + 9], bytes[5 + i * 10 + 8], bytes[5 + i * 10 + 7], bytes[5 + i * 10 + 6]});
        }

        //賣方十檔
        for (int i = 0; i < 10; i++) {
            // Ask levels use the same record layout from offset 105, so level 9 ends at byte 204.
            char cDirect = (char) bytes[105 + i * 10 + 0];
            int nPrice = ValueParser.bytesToInt(new byte[]{bytes[105 + i * 10 + 4], bytes[105 + i * 10 + 3], bytes[105 + i * 10 + 2], bytes[105 + i * 10 + 1]});
            this.askPrices[i] = cDirect == '-' ? nPrice * -1 : nPrice;

            if (cDirect == 'M') {
                this.askPrices[i] = 999999.0;
            } else if (nPrice != 999999) {
                this.askPrices[i] /= Math.pow(10, decimals);
                if (product.getDivisor() >= 4) {
                    this.askPrices[i] /= product.getDivisor();
                }
            }
            this.askQtys[i] = ValueParser.bytesToInt(new byte[]{bytes[105 + i * 10 + 9], bytes[105 + i * 10 + 8], bytes[105 + i * 10 + 7], bytes[105 + i * 10 + 6]});
        }

    }

}
