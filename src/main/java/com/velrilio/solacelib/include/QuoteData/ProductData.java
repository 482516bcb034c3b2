/*
 * Plain holder for a product-list response: a result code, a status and a list of results. Each
 * result carries a label M, a count and a list of Data rows whose fields are all strings. There is
 * no logic. Whatever fills the public fields writes them directly, and nothing here checks that
 * Count matches the size of Data.
 */
package com.velrilio.solacelib.include.QuoteData;

import androidx.annotation.Keep;

import java.util.List;

/**
 * <p>
 * 商品資料
 */
@Keep
public class ProductData {

    public String RCode;
    public String Status;
    public List<Result> Results;

    @Keep
    public static class Result {

        public String M;
        public int Count;
        public List<Data> Data;

    }

    @Keep
    public static class Data {
        /**
         * Data has thirteen fields T1 to T13 and sixty fields T101 to T160. Like any Java String
         * field, each one stays null until something sets it.
         */
        public String T1;
        public String T2;
        public String T3;
        public String T4;
        public String T5;
        public String T6;
        public String T7;
        public String T8;
        public String T9;
        public String T10;
        public String T11;
        public String T12;
        public String T13;

        public String T101;
        public String T102;
        public String T103;
        public String T104;
        public String T105;
        public String T106;
        public String T107;
        public String T108;
        public String T109;
        public String T110;
        public String T111;
        public String T112;
        public String T113;
        public String T114;
        public String T115;
        public String T116;
        public String T117;
        public String T118;
        public String T119;
        public String T120;
        public String T121;
        public String T122;
        public String T123;
        public String T124;
        public String T125;
        public String T126;
        public String T127;
        public String T128;
        public String T129;
        public String T130;
        public String T131;
        public String T132;
        public String T133;
        public String T134;
        public String T135;
        public String T136;
        public String T137;
        public String T138;
        public String T139;
        public String T140;
        public String T141;
        public String T142;
        public String T143;
        public String T144;
        public String T145;
        public String T146;
        public String T147;
        public String T148;
        public String T149;
        public String T150;
        public String T151;
        public String T152;
        public String T153;
        public String T154;
        public String T155;
        public String T156;
        public String T157;
        public String T158;
        public String T159;
        public String T160;
    }

}
