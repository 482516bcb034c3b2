/*
 * Decodes the best bid, the best ask and the last trade price from an MQTT payload and keeps them
 * with their decimal count. The constructor and clear set all four to 0. parse stores the product
 * and uses its divisor for scaling. parse reads up to index 37, so the payload needs at least 38
 * bytes.
 */
package com.velrilio.solacelib.include.QuoteData;

import com.velrilio.solacelib.market.Product;
import com.velrilio.solacelib.market.ValueParser;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.io.Serializable;

/**
 * <p>
 * 報價快照
 */
public class QuoteSnapshot implements Serializable, Cloneable {

    /**
     * 產品
     */
    private Product product;

    //成交價
    private double price = 0;
    //買價
    private double bidPrice = 0;
    //賣價
    private double askPrice = 0;

    //小數點
    private short decimals = 0;

    public QuoteSnapshot() {

        this.price = 0;
        this.bidPrice = 0;
        this.askPrice = 0;

        this.decimals = 0;
    }

    /**
     * 清除
     */
    public void clear() {

        this.price = 0;
        this.bidPrice = 0;
        this.askPrice = 0;

        this.decimals = 0;
    }

    /**
     * 解析
     *
     * @param buffer  快照資料
     * @param product 商品
     */
    public void parse(MqttMessage buffer, Product product) {

        byte[] bytes = buffer.getPayload();
        this.product = product;

        int DData = ValueParser.bytesToInt(new byte[]{bytes[7], bytes[6], bytes[5]});

        int particle = ValueParser.bytesToInt(new byte[]{bytes[10], bytes[9], bytes[8]});

        int min = ValueParser.bytesToInt(new byte[]{bytes[13], bytes[12], bytes[11]});

        // The decimal count comes from byte 33, after the price fields, and is applied to all
        // three prices.
        this.decimals = bytes[33];

        // The bid sits at bytes 14-18: a direction char, then four price bytes in reverse position
        // order. '-' negates, 'M' sets 999999.0 and a raw 999999 stays unscaled. Otherwise raw
        // 5025 with 2 decimals gives 50.25, which is divided again by the product divisor when
        // that is 4 or more.
        char cDirect = (char) bytes[14];
        int nPrice = ValueParser.bytesToInt(new byte[]{bytes[18], bytes[17], bytes[16], bytes[15]});
        this.bidPrice = cDirect == '-' ? nPrice * -1 : nPrice;

        //一檔買報價
        if (cDirect == 'M') {
            this.bidPrice = 999999.0;
        } else {
            if (nPrice != 999999) {
                this.bidPrice /= Math.pow(10, decimals);
                if (product.getDivisor() >= 4) {
                    this.bidPrice /= product.getDivisor();
                }
            }
        }

        cDirect = (char) bytes[19];
        nPrice = ValueParser.bytesToInt(new byte[]{bytes[23], bytes[22], bytes[21], bytes[20]});
        this.askPrice = cDirect == '-' ? nPrice * -1 : nPrice;

        //一檔賣報價
        if (cDirect == 'M') {
            this.askPrice = 999999.0;
        } else {
            if (nPrice != 999999) {
                this.askPrice /= Math.pow(10, decimals);
                if (product.getDivisor() >= 4) {
                    this.askPrice /= product.getDivisor();
                }
            }
        }

        // The trade price at bytes 24-28 follows the same rule, except that 'M' is not checked, so
        // it is scaled like any other direction.
        cDirect = (char) bytes[24];
        nPrice = ValueParser.bytesToInt(new byte[]{bytes[28], bytes[27], bytes[26], bytes[25]});
        this.price = cDirect == '-' ? nPrice * -1 : nPrice;

        //成交價
        if (nPrice != 999999) {
            this.price /= Math.pow(10, decimals);
            if (product.getDivisor() >= 4) {
                this.price /= product.getDivisor();
            }
        }

        int Tqty = ValueParser.bytesToInt(new byte[]{bytes[31], bytes[30], bytes[29]});

        char EType = (char) bytes[32];
        int TotalQty = ValueParser.bytesToInt(new byte[]{bytes[37], bytes[36], bytes[35], bytes[34]});

    }

}
