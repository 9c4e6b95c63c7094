/*
 * Stand-in for the card maker's Wi-Fi settings record (com.peldenex.wifi.protocol, not served by
 * any registry): the card's mode, address, channel, users, SSIDs, guest and admin accounts.
 */
package com.peldenex.wifi.protocol;

import java.util.ArrayList;
import java.util.List;

public class WiFiInfo {
	private int wifiMode;
	private String ip;
	private int channel;
	private int maxUsers;
	private String apSSID;
	private String guestName;
	private String guestPassword;
	private String username;
	private String password;
	private final List<WiFiInfoSSID> staSSIDs = new ArrayList<WiFiInfoSSID>();

	public static WiFiInfo createNew() {
		return new WiFiInfo();
	}

	public int getWifiMode() {
		return wifiMode;
	}

	public void setWifiMode(int wifiMode) {
		this.wifiMode = wifiMode;
	}

	public String getIP() {
		return ip;
	}

	public void setIP(String ip) {
		this.ip = ip;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getMaxUsers() {
		return maxUsers;
	}

	public void setMaxUsers(int maxUsers) {
		this.maxUsers = maxUsers;
	}

	public String getApSSID() {
		return apSSID;
	}

	public void setApSSID(String apSSID) {
		this.apSSID = apSSID;
	}

	public String getGuestName() {
		return guestName;
	}

	public void setGuestName(String guestName) {
		this.guestName = guestName;
	}

	public String getGuestPassword() {
		return guestPassword;
	}

	public void setGuestPassword(String guestPassword) {
		this.guestPassword = guestPassword;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getNrStaSSID() {
		return staSSIDs.size();
	}

	public WiFiInfoSSID getStaSSID(int i) {
		return staSSIDs.get(i);
	}

	public void addStaSSID(WiFiInfoSSID ssid) {
		staSSIDs.add(ssid);
	}
}
