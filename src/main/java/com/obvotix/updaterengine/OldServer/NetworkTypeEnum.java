/*
 * Connection kinds that Networking maps Android network types onto; Unknown covers anything
 * unmapped.
 */
package com.obvotix.updaterengine.OldServer;

public enum NetworkTypeEnum {
    WiFi, xRTT, CDMA, EDGE, EVDO_0, EVDO_A, GPRS, HSDPA, HSPA, HSUPA, UMTS,
    EHRPD, EVDO_B, HSPAP, IDEN, LTE,
    Unknown
}
