/*
 * Connection states that SolaceClient stores in connectState and sends on disconnect.
 */
package com.velrilio.solacelib;

public enum ConnectionState {
    scsNone,
    scsNormal,
    scsAbnormal,
    scsUserDisconnect,
    scsPreCheckError,
}
