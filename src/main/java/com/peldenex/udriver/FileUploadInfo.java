/*
 * Holds the inputs of an upload: local source files, the destination directory on the card, and
 * per-file selection flags. It keeps the caller's list and array, not copies.
 */
package com.peldenex.udriver;

import de.waldheinz.fs.FsDirectory;

import java.io.File;
import java.util.List;

public class FileUploadInfo {
	private boolean[] checked;
	private List<File> srcFileList;
	private FsDirectory destDirectory;
	private FsDirectory srcDirectory;

	public FileUploadInfo(List<File> srcFile, FsDirectory dest, boolean[] checked) {
		srcFileList = srcFile;
		destDirectory = dest;
		this.checked = checked;
	}

	public List<File> getSrcFileList() {
		return srcFileList;
	}

	public FsDirectory getDestDir() {
		return destDirectory;
	}

	public boolean[] getChecked() {
		return checked;
	}
}
