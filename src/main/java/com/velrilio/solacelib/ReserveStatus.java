/*
 * Reserve status constants: ten values with srgNone first, so ordinals run from 0 to 9.
 */
package com.velrilio.solacelib;

public enum ReserveStatus {
    srgNone,
    srgFail,
    srgSuccess,
    srgPartialCancelable,
    srgPartialCanceled,
    srgFullCanceled,
    srgFulFill,
    srgReserveSuccess,
    srgReserveCanceled,
    srgReserveFailed,
}
