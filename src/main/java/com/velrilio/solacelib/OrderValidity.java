/*
 * Order validity constants, from ofNone through ofMOC in declaration order.
 */
package com.velrilio.solacelib;

public enum OrderValidity {
    ofNone,
    ofROD,
    ofIOC,
    ofFOK,
    ofGTC,
    ofMOO,
    ofGTG,
    ofGTD,
    ofMOC
}
