/*
 * Base for the screen tests. Before each test it makes a fresh temporary card folder and points
 * DxtWiFi.sdCard at a new instance built on it. Its static helpers write files, build one-colour
 * JPEGs, open screens through MainMenu's buttons, run the main looper and read rows and dialogs by
 * view id. JUnit runs superclass @Before methods first, so a subclass's own @Before fills the card
 * after insertCard. The subclass then calls open, so MainMenu reads the listing as it is at that
 * point.
 */
package com.peldenex.udriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldenex.wifi.api.DxtWiFi;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** A card stand-in on a fresh folder for each test, and what a user does on the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class CardFixture {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File card;

	@Before
	public void insertCard() throws IOException {
		card = tmp.newFolder("card");
		DxtWiFi.sdCard = new DxtWiFi(card);
	}

	/**
	 * Missing parent folders are created first, so nested paths such as DCIM/100/b.jpg work; the
	 * written file is returned.
	 */
	static File write(File dir, String path, byte[] data) throws IOException {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	/** A JPEG of one colour. */
	static byte[] jpeg(int rgb) throws IOException {
		// Every pixel gets rgb, so after lossy compression the centre pixel that isBlue samples
		// still carries that colour.
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 30; y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	static boolean isBlue(Bitmap image) {
		int pixel = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
		// In Android's ARGB int the low byte is blue and bits 16 to 23 are red; the loose bounds
		// allow the small colour shifts a decoded JPEG brings.
		return (pixel & 0xFF) > 0xC0 && (pixel >> 16 & 0xFF) < 0x40;
	}

	/** Starts the app and opens the screen behind the menu's button, as a tap does. */
	static <T extends Activity> T open(Class<T> screen, int button) {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		ShadowActivity shadow = shadowOf(menu);
		// MainMenu's onCreate starts the logo screen first; taking that intent off leaves the
		// button's intent next in line.
		shadow.getNextStartedActivity(); // the logo screen
		menu.findViewById(button).performClick();
		Intent intent = shadow.getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The screen is built from the very intent the button sent, so extras such as Locker's
		// path arrive.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, as the card's worker threads post to it. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds, before the assertion below fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Waits until the dialog on top, a type, says text. */
	static Dialog awaitDialog(Class<? extends Dialog> type, Activity screen, int text)
			throws InterruptedException {
		// The dialog must already be the latest shown; only its textLoadingFile text is polled
		// until it matches.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(type.isInstance(dialog));
		String expected = screen.getString(text);
		idleUntil(() -> text(dialog, R.id.textLoadingFile).equals(expected));
		return dialog;
	}

	static View row(Activity screen, String name) {
		ListView list = screen.findViewById(R.id.fileListView1);
		// Only rows the ListView has laid out as children are searched.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (text(row, R.id.filename).equals(name))
				return row;
		}
		throw new AssertionError("no row " + name);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return text(dialog.getWindow().getDecorView(), id);
	}

	static void check(Activity screen, String name) {
		row(screen, name).findViewById(R.id.file_selected).performClick();
	}

	static boolean checkboxShown(Activity screen, String name) {
		return row(screen, name).findViewById(R.id.file_selected).getVisibility() == View.VISIBLE;
	}

	/** The drawable resource that a row's icon shows, 0 for a bitmap. */
	static int icon(View row) {
		// getCreatedFromResId gives the resource a drawable was loaded from; a thumbnail bitmap
		// set directly has none, hence 0.
		return shadowOf(((ImageView) row.findViewById(R.id.thumb)).getDrawable()).getCreatedFromResId();
	}
}
