/*
 * One display snapshot for uiCallback: an integer fix code plus ready-made text values.
 */
package com.braneno.cmanavihelper;

public class NavState {
    public int fix;
    public String lat, lon, speed, heading, hdop, pdop, sats, status, BLErequests;
}
