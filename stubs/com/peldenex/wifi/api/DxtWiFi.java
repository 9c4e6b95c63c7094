/*
 * Stand-in for the card maker's Wi-Fi SD card library (com.peldenex.wifi.api, not served by any
 * registry; the card itself is a device). sdCard is a card whose storage is a folder of this
 * machine, named by the system property udriver.card (default: the folder "card"). It answers as
 * the card does: through messages to the handlers that the app registers.
 */
package com.peldenex.wifi.api;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.peldenex.wifi.protocol.WiFiInfo;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DxtWiFi {
	public static DxtWiFi sdCard = new DxtWiFi(new File(System.getProperty("udriver.card", "card")));

	private static final String[] IMAGE = { "jpg", "jpeg", "png", "bmp", "gif" };
	private static final String[] RAW = { "arw", "cr2", "dng", "nef", "orf", "raf", "rw2" };
	private static final String[] MUSIC = { "mp3", "wav", "aac", "m4a", "ogg", "flac", "wma" };
	private static final String[] VIDEO = { "mp4", "3gp", "avi", "mov", "mkv", "wmv" };

	private final File root;
	/** One entry a file while the card is up, so that its hidden flag holds. */
	private final Map<File, FsDirectoryEntry> entries = new ConcurrentHashMap<File, FsDirectoryEntry>();
	private final List<Handler> directoryHandlers = new CopyOnWriteArrayList<Handler>();
	private final List<Handler> fileHandlers = new CopyOnWriteArrayList<Handler>();
	private Handler infoHandler;
	private WiFiInfo wifiInfo = WiFiInfo.createNew();
	private int admin;
	private boolean writing;
	private long lastWriteDateTime;

	public DxtWiFi(File root) {
		this.root = root;
		wifiInfo.setUsername("admin");
		wifiInfo.setPassword("admin");
	}

	private static boolean hasExtension(String name, String[] extensions) {
		String lower = name.toLowerCase(Locale.ROOT);
		for (String extension : extensions)
			if (lower.endsWith("." + extension))
				return true;
		return false;
	}

	public static boolean isSupportedImageType(String name) {
		return hasExtension(name, IMAGE) || isSupportedRAWType(name);
	}

	public static boolean isSupportedRAWType(String name) {
		return hasExtension(name, RAW);
	}

	public static boolean isSupportedMusicType(String name) {
		return hasExtension(name, MUSIC);
	}

	public static boolean isSupportedVideoType(String name) {
		return hasExtension(name, VIDEO);
	}

	private static void send(List<Handler> handlers, int what, int arg1, Object obj) {
		for (Handler handler : handlers)
			handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
	}

	public String getFolder() {
		return root.getPath();
	}

	/** The card's current listing: what its folder holds now. */
	public List<FsDirectoryEntry> listEntries() {
		List<FsDirectoryEntry> list = new ArrayList<FsDirectoryEntry>();
		for (FsDirectoryEntry entry : new FsDirectory(root, entries))
			list.add(entry);
		return list;
	}

	public void addDirectoryHandler(Handler handler) {
		directoryHandlers.add(handler);
	}

	public void removeDirectoryHandler(Handler handler) {
		directoryHandlers.remove(handler);
	}

	public void addFileHandler(Handler handler) {
		fileHandlers.add(handler);
	}

	public void removeFileHandler(Handler handler) {
		fileHandlers.remove(handler);
	}

	/** Answers what 0 with the entry, whose getDirectory() then lists the folder. */
	public void getDirectory(FsDirectoryEntry entry) {
		send(directoryHandlers, 0, 0, entry);
	}

	/** Answers what 1 with the entry and its image, or null where it can't be decoded. */
	public void loadThumb(FsDirectoryEntry entry) {
		Bitmap image = null;
		try {
			FsFile file = entry.getFile();
			ByteBuffer buffer = ByteBuffer.allocate((int) file.getLength());
			file.read(0, buffer);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 8;
			image = BitmapFactory.decodeByteArray(buffer.array(), 0, buffer.position(), options);
		} catch (IOException e) {
			DXTdebug.debug_exception("DXT: no thumbnail for " + entry.getName());
		}
		HashMap<String, Object> thumb = new HashMap<String, Object>();
		thumb.put("file", entry);
		thumb.put("image", image);
		send(directoryHandlers, 1, 0, thumb);
	}

	/**
	 * Copies a card file to dest on a worker thread, telling the file handlers 100 (arg1 the
	 * length), 1 (obj the entry, with its progress) and 0 when done, or 3 with arg1 1002 and a text.
	 */
	public void download(final FsDirectoryEntry entry, final File dest) {
		new Thread() {
			@Override
			public void run() {
				try {
					FsFile file = entry.getFile();
					send(fileHandlers, 100, (int) file.getLength(), entry);
					ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
					long done = 0;
					entry.setProgress(0);
					try (OutputStream out = new FileOutputStream(dest)) {
						for (;;) {
							buffer.clear();
							file.read(done, buffer);
							if (buffer.position() == 0)
								break;
							out.write(buffer.array(), 0, buffer.position());
							done += buffer.position();
							entry.setProgress(done);
							send(fileHandlers, 1, 0, entry);
						}
					}
					send(fileHandlers, 0, 0, entry);
				} catch (IOException e) {
					send(fileHandlers, 3, 1002, e.getMessage());
				}
			}
		}.start();
	}

	public void setInfoHandler(Handler handler) {
		infoHandler = handler;
	}

	public void removeInfoHandler() {
		infoHandler = null;
	}

	/** Answers what 0 with the card's WiFiInfo. */
	public void getWifiInfo() {
		if (infoHandler != null)
			infoHandler.obtainMessage(0, wifiInfo).sendToTarget();
	}

	/** Keeps info as the card's settings and answers with them, as getWifiInfo does. */
	public void updateWiFiInfo(WiFiInfo info) throws IOException {
		wifiInfo = info;
		getWifiInfo();
	}

	public int getAdmin() {
		return admin;
	}

	public void setAdmin(int admin) {
		this.admin = admin;
	}

	/** This machine's network hardware address as 12 hex digits; FFFFFFFFFFFF where there is none. */
	public String getPhoneMAC() {
		try {
			for (NetworkInterface net : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = net.getHardwareAddress();
				if (mac != null && mac.length == 6 && !net.isLoopback()) {
					StringBuilder text = new StringBuilder();
					for (byte b : mac)
						text.append(String.format("%02X", b));
					return text.toString();
				}
			}
		} catch (IOException e) {
			DXTdebug.debug_exception("DXT: " + e);
		}
		return "FFFFFFFFFFFF";
	}

	public DisplayMetrics getDisplayMetrics() {
		return Resources.getSystem().getDisplayMetrics();
	}

	/** When the last write ended; this card keeps that one time whatever the flag asks. */
	public long getLastWriteDateTime(boolean ended) {
		return lastWriteDateTime;
	}

	/** False while another write holds the card. */
	public synchronized boolean writeDataStart() {
		if (writing)
			return false;
		writing = true;
		return true;
	}

	public synchronized void writeDataStop() {
		writing = false;
		lastWriteDateTime = System.currentTimeMillis();
	}

	/** Forgets the entries of files that are gone from the folder. */
	public void clearBuffer() {
		entries.keySet().removeIf(f -> !f.exists());
	}
}
