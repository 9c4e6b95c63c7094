/*
 * Drives the Downloader screen on a card holding a blue photo, a text file and an empty DCIM
 * folder. It checks the listing with its icons and thumbnail, select-all and cancel, a download
 * into external storage, a failing download, and a folder listing that ends in DeleteDialog. Each
 * test opens the screen through MainMenu, so SDBrowser.currentEntries holds this card.
 */
package com.peldenex.udriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.peldenex.wifi.api.DxtWiFi;

import de.waldheinz.fs.FsDirectoryEntry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class DownloaderTest extends CardFixture {
	private byte[] photo;

	@Before
	public void fillCard() throws Exception {
		// Kept so the downloaded copy can be compared byte for byte.
		photo = jpeg(0x0000FF);
		write(card, "photo.jpg", photo);
		write(card, "notes.txt", "card notes".getBytes());
		new File(card, "DCIM").mkdir();
	}

	private static boolean isChecked(Downloader screen, String name) {
		return ((CheckBox) row(screen, name).findViewById(R.id.file_selected)).isChecked();
	}

	@Test
	public void listsTheCardWithThumbnails() {
		Downloader screen = open(Downloader.class, R.id.button_downloader);
		// Runs what the screen posted to the main looper, so rows and thumbnails are in place
		// before they are read.
		idle();
		assertTrue(screen.getTitle().toString().endsWith(card.getPath()));
		assertTrue(checkboxShown(screen, "photo.jpg"));
		assertTrue(checkboxShown(screen, "notes.txt"));
		// Folders carry no checkbox, so only files can be picked for download.
		assertFalse(checkboxShown(screen, "DCIM"));
		assertEquals(R.drawable.browse_folders, icon(row(screen, "DCIM")));
		assertEquals(R.drawable.browse_btn5, icon(row(screen, "notes.txt")));
		ImageView thumb = row(screen, "photo.jpg").findViewById(R.id.thumb);
		Bitmap image = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		// The thumbnail is scaled to the thumb_width resource rather than kept at the photo's 40
		// pixels.
		assertEquals(screen.getResources().getInteger(R.integer.thumb_width), image.getWidth());
		assertTrue(isBlue(image)); // the photo's colour
	}

	@Test
	public void selectAllChecksFilesOnlyAndCancelClearsThem() {
		Downloader screen = open(Downloader.class, R.id.button_downloader);
		shadowOf(screen).clickMenuItem(R.id.action_select_all);
		assertTrue(isChecked(screen, "photo.jpg") && isChecked(screen, "notes.txt"));
		assertFalse(isChecked(screen, "DCIM"));
		screen.findViewById(R.id.button_cancel).performClick();
		// Cancel clears every mark, so Download then has nothing to send and shows the prompt
		// toast instead of a dialog.
		assertFalse(isChecked(screen, "photo.jpg") || isChecked(screen, "notes.txt"));
		screen.findViewById(R.id.button_download).performClick();
		assertEquals(screen.getString(R.string.prompt_select), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsCheckedFilesIntoThePhone() throws Exception {
		Downloader screen = open(Downloader.class, R.id.button_downloader);
		check(screen, "photo.jpg");
		check(screen, "notes.txt");
		screen.findViewById(R.id.button_download).performClick();
		// Both files pass through LoadingDialog in turn; the text reads download_complete only
		// after the second one ends.
		Dialog dialog = awaitDialog(LoadingDialog.class, screen, R.string.download_complete);
		File phone = Environment.getExternalStorageDirectory();
		assertArrayEquals(photo, Files.readAllBytes(new File(phone, "photo.jpg").toPath()));
		assertEquals("card notes", new String(Files.readAllBytes(new File(phone, "notes.txt").toPath())));
		assertEquals(screen.getString(R.string.confirm), text(dialog, R.id.buttonDismiss));
	}

	@Test
	public void aFileThePhoneCannotWriteFailsTheDownload() throws Exception {
		Downloader screen = open(Downloader.class, R.id.button_downloader);
		check(screen, "notes.txt");
		// A folder already named notes.txt on the phone blocks writing the file, so the run must
		// end in download_failed.
		new File(Environment.getExternalStorageDirectory(), "notes.txt").mkdirs();
		screen.findViewById(R.id.button_download).performClick();
		awaitDialog(LoadingDialog.class, screen, R.string.download_failed);
	}

	@Test
	public void aDirectoryListingFromTheCardDeletesThatFolderWhole() throws Exception {
		write(card, "DCIM/a.jpg", new byte[10]);
		write(card, "DCIM/100/b.jpg", new byte[10]);
		Downloader screen = open(Downloader.class, R.id.button_downloader);
		// The test takes entry 0 of the listing to be DCIM.
		FsDirectoryEntry dcim = SDBrowser.currentEntries.get(0);
		// The test expects that asking the card for this folder's listing brings up DeleteDialog.
		// The whole tree, subfolder 100 included, must then be gone while notes.txt stays.
		DxtWiFi.sdCard.getDirectory(dcim);
		idle();
		awaitDialog(DeleteDialog.class, screen, R.string.delete_complete);
		assertFalse(new File(card, "DCIM").exists());
		assertTrue(new File(card, "notes.txt").exists());
	}
}
