/*
 * Stand-in for the card maker's station-SSID record (com.peldenex.wifi.protocol, not served by any
 * registry). The app only carries these from one WiFiInfo to the next, so it holds nothing here.
 */
package com.peldenex.wifi.protocol;

public class WiFiInfoSSID {
}
