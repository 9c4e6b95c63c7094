/*
 * Checks MainMenu's start and its buttons: the blank dialog that covers the menu while the logo
 * fades, back closing the logo early, each button opening its screen with the card listing read at
 * that moment, and the About and menu items on Downloader and Locker. startLogo builds MainMenu
 * and confirms it started LogoDisplayDialog with the blank dialog showing. It returns the logo's
 * controller unstarted, so each test drives that lifecycle itself.
 */
package com.peldenex.udriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;

import de.waldheinz.fs.FsDirectoryEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainMenuTest extends CardFixture {

	private ActivityController<LogoDisplayDialog> startLogo() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		Intent logo = shadowOf(menu).getNextStartedActivity();
		assertEquals(LogoDisplayDialog.class.getName(), logo.getComponent().getClassName());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return Robolectric.buildActivity(LogoDisplayDialog.class, logo);
	}

	@Test
	public void logoFadesForFiveSecondsThenUncoversTheMenu() {
		ActivityController<LogoDisplayDialog> logo = startLogo();
		// The blank dialog is the latest one after startLogo.
		Dialog blank = ShadowDialog.getLatestDialog();
		long start = SystemClock.uptimeMillis();
		logo.create().start().resume();
		assertFalse(logo.get().isFinishing());
		// The test clock must advance at least 5000 ms before the logo finishes and dismisses the
		// blank dialog.
		logo.visible(); // draws frames until the fade ends
		assertTrue(SystemClock.uptimeMillis() - start >= 5000);
		assertTrue(logo.get().isFinishing());
		assertFalse(blank.isShowing());
	}

	@Test
	public void backClosesTheLogo() {
		ActivityController<LogoDisplayDialog> logo = startLogo();
		Dialog blank = ShadowDialog.getLatestDialog();
		logo.create().start().resume();
		// Back before the fade ends finishes the logo and still uncovers the menu.
		logo.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(logo.get().isFinishing());
		assertFalse(blank.isShowing());
	}

	private static List<String> names(List<FsDirectoryEntry> entries) {
		List<String> names = new ArrayList<String>();
		for (FsDirectoryEntry e : entries)
			names.add(e.getName());
		return names;
	}

	@Test
	public void eachButtonOpensItsScreenOnTheCardAsItIsNow() throws Exception {
		write(card, "a.txt", new byte[1]);
		open(Downloader.class, R.id.button_downloader);
		// Only a.txt was on the card when Downloader opened.
		assertEquals(List.of("a.txt"), names(SDBrowser.currentEntries));

		// DCIM is added after Downloader opened, so only Locker's listing shows it, ahead of
		// a.txt.
		new File(card, "DCIM").mkdir();
		Locker locker = open(Locker.class, R.id.button_locker);
		assertEquals(List.of("DCIM", "a.txt"), names(SDBrowser.currentEntries));
		// Locker receives the card folder's path as the path extra.
		assertEquals(card.getPath(), locker.getIntent().getStringExtra("path"));

		// These two screens only need to open; the menu reads no card listing for them.
		open(PasswordSettings.class, R.id.button_password);
		open(LocalStorageBrowser.class, R.id.button_local_storage);
	}

	@Test
	public void aboutShowsNameAndVersionAndMenuClosesTheScreen() {
		List<Activity> screens = List.of(open(Downloader.class, R.id.button_downloader),
				open(Locker.class, R.id.button_locker));
		for (Activity screen : screens) {
			ShadowActivity shadow = shadowOf(screen);
			shadow.clickMenuItem(R.id.action_about);
			ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof AboutDialog);
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
			assertEquals("uDriver", about.getTitle().toString());
			assertEquals("Version 1.0", about.getMessage().toString());
			// The menu item finishes the screen it is on.
			shadow.clickMenuItem(R.id.action_menu);
			assertTrue(screen.isFinishing());
		}
	}
}
