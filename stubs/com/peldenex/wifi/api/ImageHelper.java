/*
 * Stand-in for the card maker's image helper (com.peldenex.wifi.api, not served by any registry).
 */
package com.peldenex.wifi.api;

public class ImageHelper {
	/** The position of the first JPEG marker (0xFF and a marker code) at or after pos; -1 where none is. */
	public static int searchJpgHeaderTag(byte[] buffer, int pos) {
		for (int i = Math.max(pos, 0); i + 1 < buffer.length; i++) {
			int code = buffer[i + 1] & 0xff;
			if ((buffer[i] & 0xff) == 0xff && code != 0 && code != 0xff)
				return i;
		}
		return -1;
	}
}
