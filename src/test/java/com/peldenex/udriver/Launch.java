package com.peldenex.udriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import com.peldenex.wifi.api.DxtWiFi;

import de.waldheinz.fs.FsDirectoryEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host as Android does, from the manifest's launcher, on the card
 * stand-in's folder (-Dudriver.card), runs the logo screen to its end and prints the menu and the
 * card. The README's start command runs it; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity menu = Robolectric.buildActivity(start, launcher).setup().get();
		Intent logo = shadowOf(menu).getNextStartedActivity();
		Robolectric.buildActivity(LogoDisplayDialog.class, logo).setup();
		System.out.println(menu.getTitle() + " started; the logo screen has closed.");
		ViewGroup buttons = (ViewGroup) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++)
			System.out.println("  [" + ((Button) buttons.getChildAt(i)).getText() + "]");
		System.out.println("Card folder " + DxtWiFi.sdCard.getFolder() + ":");
		for (FsDirectoryEntry entry : DxtWiFi.sdCard.listEntries())
			System.out.println("  " + entry.getName() + (entry.isDirectory() ? "/" : ""));
	}
}
