/*
 * Report state constants, ordered rsNone through rsReturn by declaration.
 */
package com.velrilio.solacelib;

public enum ReportState {
    rsNone,
    rsNormal,
    rsReplace,
    rsReduce,
    rsCancel,
    rsDeal,
    rsReturn
}
