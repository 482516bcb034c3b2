/*
 * Quote source constants; sqsNone comes first, so its ordinal() is 0.
 */
package com.velrilio.solacelib;

public enum QuoteSource {
    sqsNone,
    sqsDMA,
    sqsReuter
}
