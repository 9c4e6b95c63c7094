/*
 * Drives the Locker screen on a card with A.txt, folders B and C that hold files, and an empty
 * WiFi Copy folder. It checks which folders are listed and lockable, toggling the hidden flag
 * through LockDialog, the busy-card alert, and deleting folders after the warning. entry searches
 * a fresh card listing by name, so flags are read as the card holds them after each step.
 */
package com.peldenex.udriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.peldenex.wifi.api.DxtWiFi;

import de.waldheinz.fs.FsDirectoryEntry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The card holds a file listed before the folders B, C and "WiFi Copy". */
public class LockerTest extends CardFixture {

	@Before
	public void fillCard() throws Exception {
		write(card, "A.txt", new byte[3]);
		write(card, "B/b.jpg", new byte[3]);
		write(card, "C/sub/c.jpg", new byte[3]);
		new File(card, "WiFi Copy").mkdir();
	}

	private static FsDirectoryEntry entry(String name) {
		for (FsDirectoryEntry e : DxtWiFi.sdCard.listEntries())
			if (e.getName().equals(name))
				return e;
		throw new AssertionError(name);
	}

	@Test
	public void listsFoldersOnlyWithTheirLocks() {
		entry("C").setHiddenFlag(true);
		Locker screen = open(Locker.class, R.id.button_locker);
		// Three rows for the three folders; A.txt is left out.
		assertEquals(3, ((ListView) screen.findViewById(R.id.fileListView1)).getAdapter().getCount());
		assertTrue(checkboxShown(screen, "B"));
		// WiFi Copy gets no checkbox, and the lock test shows it stays unhidden.
		assertFalse(checkboxShown(screen, "WiFi Copy"));
		assertEquals(R.drawable.browse_folders, icon(row(screen, "B")));
		// C was hidden before the screen opened, so its row shows the lock icon.
		assertEquals(R.drawable.lock_folders, icon(row(screen, "C")));
	}

	@Test
	public void locksCheckedFoldersAndUnlocksThemAgain() throws Exception {
		Locker screen = open(Locker.class, R.id.button_locker);
		check(screen, "B");
		check(screen, "C");
		screen.findViewById(R.id.button_lock).performClick();
		awaitDialog(LockDialog.class, screen, R.string.folder_lock_complete);
		assertTrue(entry("B").isHidden() && entry("C").isHidden());
		assertFalse(entry("WiFi Copy").isHidden());

		// The screen is opened again so MainMenu reloads the listing with the new flags.
		screen = open(Locker.class, R.id.button_locker);
		assertEquals(R.drawable.lock_folders, icon(row(screen, "B")));
		check(screen, "B");
		// Pressing lock on folders that are already locked clears their hidden flag.
		check(screen, "C");
		screen.findViewById(R.id.button_lock).performClick();
		awaitDialog(LockDialog.class, screen, R.string.folder_lock_complete);
		assertFalse(entry("B").isHidden() || entry("C").isHidden());

		screen = open(Locker.class, R.id.button_locker);
		// With nothing checked, only the prompt toast appears.
		screen.findViewById(R.id.button_lock).performClick();
		assertEquals(screen.getString(R.string.prompt_select), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBusyCardShowsTheAlertAndChangesNothing() throws Exception {
		// The write is never ended in this test, so LockDialog finds the card taken.
		assertTrue(DxtWiFi.sdCard.writeDataStart()); // another write holds the card
		Locker screen = open(Locker.class, R.id.button_locker);
		check(screen, "B");
		screen.findViewById(R.id.button_lock).performClick();
		Dialog lock = ShadowDialog.getLatestDialog();
		// The alert arrives through the main looper, so the test polls for it.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(screen.getString(R.string.write_busy),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The lock dialog is gone once the alert shows, and B keeps its flag.
		assertFalse(lock.isShowing());
		assertFalse(entry("B").isHidden());
	}

	@Test
	public void deletesCheckedFoldersAfterTheWarning() throws Exception {
		Locker screen = open(Locker.class, R.id.button_locker);
		check(screen, "B");
		check(screen, "C");
		screen.findViewById(R.id.button_delete).performClick();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.warnning_delete), shadowOf(warning).getMessage().toString());
		// The negative button keeps both folders.
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(new File(card, "B").exists() && new File(card, "C").exists());

		screen.findViewById(R.id.button_delete).performClick();
		// The positive button goes on to DeleteDialog, which removes B and C together with their
		// contents.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		awaitDialog(DeleteDialog.class, screen, R.string.delete_complete);
		assertFalse(new File(card, "B").exists() || new File(card, "C").exists());
		assertTrue(new File(card, "A.txt").exists() && new File(card, "WiFi Copy").exists());
	}
}
