package com.peldenex.udriver;

import android.content.Context;

import de.waldheinz.fs.FsDirectoryEntry;

import java.io.IOException;
import java.util.List;

/**
 * Removes the given entries from their directories on the card, a folder with all it holds, in
 * LockDialog's flow: the same layout, a label per entry, the busy alert and a completion text.
 */
public class DeleteDialog extends LockDialog {
	public DeleteDialog(Context context, List<FsDirectoryEntry> list) {
		super(context, list);
		titleId = R.string.delete;
		completeId = R.string.delete_complete;
	}

	@Override
	void changeEntry(FsDirectoryEntry entry) throws IOException {
		entry.getParent().remove(entry.getName());
	}
}
