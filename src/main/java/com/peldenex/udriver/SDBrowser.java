package com.peldenex.udriver;

import com.peldenex.wifi.api.DxtWiFi;

import de.waldheinz.fs.FsDirectoryEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The card's current listing, which MainMenu fills before it opens Downloader or Locker, and the
 * file types that pick a row's icon.
 */
public class SDBrowser {
	static List<FsDirectoryEntry> currentEntries = new ArrayList<FsDirectoryEntry>();

	/** 1 picture, 2 music, 3 video, 4 anything else. */
	static int getFileType(String name) {
		if (DxtWiFi.isSupportedImageType(name))
			return 1;
		if (DxtWiFi.isSupportedMusicType(name))
			return 2;
		if (DxtWiFi.isSupportedVideoType(name))
			return 3;
		return 4;
	}
}
