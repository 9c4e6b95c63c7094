/*
 * Fills the phone's external storage with a folder, two JPEGs, a 1.5 MB mp3, an mp4 and a text
 * file, then checks LocalStorageBrowser's sizes, icons, EXIF thumbnail and checked-count text.
 * withExifThumbnail builds a JPEG whose embedded thumbnail is blue while the picture is red, so a
 * blue row image shows the thumbnail was read rather than the picture scaled down.
 */
package com.peldenex.udriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The phone's storage holds a folder, a JPEG with an EXIF thumbnail, one without, music, video and a text. */
public class LocalStorageBrowserTest extends CardFixture {

	/** image with an EXIF block (Intel byte order) whose IFD1 carries thumb. */
	private static byte[] withExifThumbnail(byte[] thumb, byte[] image) {
		// 44 bytes come before the thumbnail: 8 for the header, 6 for the empty IFD0 and 30 for
		// IFD1, which is a 2-byte count, two 12-byte fields and a 4-byte next offset.
		ByteBuffer tiff = ByteBuffer.allocate(44 + thumb.length).order(ByteOrder.LITTLE_ENDIAN);
		tiff.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8); // IFD0 at 8
		tiff.putShort((short) 0).putInt(14); // IFD0: no fields, IFD1 at 14
		tiff.putShort((short) 2);
		tiff.putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(44); // thumbnail offset
		tiff.putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(thumb.length);
		// A zero next-IFD offset ends the chain, and the thumbnail bytes then start at offset 44,
		// the value given in the 0x0201 field.
		tiff.putInt(0).put(thumb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The APP1 segment length counts its own 2 bytes, the 6 bytes of Exif with two zeros, and
		// the TIFF block; it is written high byte first.
		int length = 2 + 6 + tiff.capacity();
		out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1,
				(byte) (length >> 8), (byte) length, 'E', 'x', 'i', 'f', 0, 0 }, 0, 12);
		out.write(tiff.array(), 0, tiff.capacity());
		// The picture's own 2-byte start marker is skipped, since the header above already opens
		// the file with one.
		out.write(image, 2, image.length - 2);
		return out.toByteArray();
	}

	@Before
	public void fillPhone() throws Exception {
		File phone = Environment.getExternalStorageDirectory();
		new File(phone, "DCIM").mkdirs();
		write(phone, "exif.jpg", withExifThumbnail(jpeg(0x0000FF), jpeg(0xFF0000)));
		write(phone, "plain.jpg", jpeg(0xFF0000));
		// 1536 KiB, which the row shows as 1.5MB.
		write(phone, "song.mp3", new byte[1536 * 1024]);
		write(phone, "clip.mp4", new byte[10]);
		write(phone, "notes.txt", new byte[10]);
	}

	@Test
	public void listsEntriesWithSizesAndIcons() {
		LocalStorageBrowser screen = open(LocalStorageBrowser.class, R.id.button_local_storage);
		// Folders show no size.
		assertEquals("", text(row(screen, "DCIM"), R.id.filesize));
		assertEquals("1.5MB", text(row(screen, "song.mp3"), R.id.filesize));
		assertEquals(R.drawable.browse_folders, icon(row(screen, "DCIM")));
		assertEquals(R.drawable.browse_btn2, icon(row(screen, "song.mp3")));
		assertEquals(R.drawable.browse_btn3, icon(row(screen, "clip.mp4")));
		assertEquals(R.drawable.browse_btn5, icon(row(screen, "notes.txt")));
		ImageView thumb = row(screen, "exif.jpg").findViewById(R.id.thumb);
		Bitmap image = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		assertTrue(isBlue(image)); // the thumbnail's colour, not the picture's red
	}

	@Test
	public void countsCheckedFilesAndFolders() {
		LocalStorageBrowser screen = open(LocalStorageBrowser.class, R.id.button_local_storage);
		check(screen, "notes.txt");
		check(screen, "DCIM");
		idle();
		// One file and one folder are checked.
		assertEquals(screen.getString(R.string.file_count, 1, 1), text(screen.getWindow().getDecorView(), R.id.file_count));
		check(screen, "notes.txt");
		idle();
		// Unchecking notes.txt leaves only the folder counted.
		assertEquals(screen.getString(R.string.file_count, 0, 1), text(screen.getWindow().getDecorView(), R.id.file_count));
		shadowOf(screen).clickMenuItem(R.id.action_select_all);
		idle();
		// After select all, five files are counted and the folder count stays 1.
		assertEquals(screen.getString(R.string.file_count, 5, 1), text(screen.getWindow().getDecorView(), R.id.file_count));
	}
}
