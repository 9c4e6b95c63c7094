/*
 * Stand-in for the card library's directory (de.waldheinz.fs as the card library ships it; the
 * served fat32-lib lacks members the app calls): a folder of the card stand-in, listed by name.
 * Entries come from the card's shared map, so the same file always gives the same
 * FsDirectoryEntry.
 */
package de.waldheinz.fs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FsDirectory implements Iterable<FsDirectoryEntry> {
	private final File dir;
	final Map<File, FsDirectoryEntry> entries;

	public FsDirectory(File dir, Map<File, FsDirectoryEntry> entries) {
		this.dir = dir;
		this.entries = entries;
	}

	@Override
	public Iterator<FsDirectoryEntry> iterator() {
		File[] files = dir.listFiles();
		List<FsDirectoryEntry> list = new ArrayList<FsDirectoryEntry>();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files)
				list.add(entries.computeIfAbsent(f, k -> new FsDirectoryEntry(k, this)));
		}
		return list.iterator();
	}

	/** Changes reach the folder at once, so nothing is left to write here. */
	public void flush() throws IOException {
	}

	/** Removes the named entry, a folder with all it holds; a name no longer there is no error. */
	public void remove(String name) throws IOException {
		File f = new File(dir, name);
		if (f.exists())
			delete(f);
	}

	private void delete(File f) throws IOException {
		File[] children = f.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		if (!f.delete())
			throw new IOException("can't remove " + f);
		entries.remove(f);
	}
}
