/*
 * Stand-in for the card library's file (de.waldheinz.fs as the card library ships it; the served
 * fat32-lib's FsFile lacks getCreated): a file of the card stand-in's folder.
 */
package de.waldheinz.fs;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

public class FsFile {
	private final File file;

	FsFile(File file) {
		this.file = file;
	}

	public long getLength() {
		return file.length();
	}

	public long getCreated() throws IOException {
		return Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis();
	}

	/** Fills dest with the file's bytes from offset on, or up to the file's end. */
	public void read(long offset, ByteBuffer dest) throws IOException {
		try (FileChannel channel = FileChannel.open(file.toPath())) {
			int n;
			while (dest.hasRemaining() && (n = channel.read(dest, offset)) > 0)
				offset += n;
		}
	}
}
