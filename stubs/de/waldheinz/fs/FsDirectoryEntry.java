/*
 * Stand-in for the card library's directory entry (de.waldheinz.fs as the card library ships it;
 * the served fat32-lib lacks isHidden, setHiddenFlag and getProgress): one file or folder of the
 * card stand-in's folder. The hidden attribute lives in the entry, which FsDirectory hands out
 * once per file while the card is up.
 */
package de.waldheinz.fs;

import java.io.File;
import java.io.IOException;

public class FsDirectoryEntry {
	private final File file;
	private final FsDirectory parent;
	private boolean hidden;
	private volatile long progress;

	FsDirectoryEntry(File file, FsDirectory parent) {
		this.file = file;
		this.parent = parent;
	}

	public String getName() {
		return file.getName();
	}

	public boolean isFile() {
		return file.isFile();
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHiddenFlag(boolean hidden) {
		this.hidden = hidden;
	}

	public FsFile getFile() throws IOException {
		if (!file.isFile())
			throw new IOException(file + " is not a file");
		return new FsFile(file);
	}

	public FsDirectory getDirectory() throws IOException {
		if (!file.isDirectory())
			throw new IOException(file + " is not a directory");
		return new FsDirectory(file, parent.entries);
	}

	public FsDirectory getParent() {
		return parent;
	}

	/** Bytes of this file transferred so far by the card. */
	public long getProgress() {
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}
}
