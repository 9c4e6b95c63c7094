package com.peldenex.udriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.peldenex.wifi.api.DxtWiFi;
import com.peldenex.wifi.protocol.WiFiInfo;
import com.peldenex.wifi.protocol.WiFiInfoSSID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The card's other settings must come back unchanged after each change of its password. */
public class PasswordSettingsTest extends CardFixture {
	private final WiFiInfoSSID home = new WiFiInfoSSID();

	@Before
	public void configureCard() throws Exception {
		WiFiInfo info = WiFiInfo.createNew();
		info.setWifiMode(1);
		info.setIP("card.local");
		info.setChannel(6);
		info.setMaxUsers(4);
		info.setApSSID("card");
		info.setGuestName("guest");
		info.setGuestPassword("guestpw");
		info.addStaSSID(home);
		info.setUsername("admin");
		info.setPassword("admin");
		DxtWiFi.sdCard.updateWiFiInfo(info);
	}

	/** What the card holds now, as its answer to getWifiInfo. */
	private static WiFiInfo cardInfo() {
		// A one-slot array, because the lambda can only capture an effectively final local.
		WiFiInfo[] answer = new WiFiInfo[1];
		DxtWiFi.sdCard.setInfoHandler(new Handler(Looper.getMainLooper(), msg -> {
			answer[0] = (WiFiInfo) msg.obj;
			return true;
		}));
		// The answer is posted as a message to the main looper rather than handled inline, so
		// answer[0] is read only after idle().
		DxtWiFi.sdCard.getWifiInfo();
		idle();
		return answer[0];
	}

	private static void assertOtherSettingsKept(WiFiInfo info) {
		assertEquals(1, info.getWifiMode());
		assertEquals("card.local", info.getIP());
		assertEquals(6, info.getChannel());
		assertEquals(4, info.getMaxUsers());
		assertEquals("card", info.getApSSID());
		assertEquals("guest", info.getGuestName());
		assertEquals("guestpw", info.getGuestPassword());
		assertEquals(1, info.getNrStaSSID());
	}

	private static PasswordSettings submit(String old, String password, String again) {
		PasswordSettings screen = open(PasswordSettings.class, R.id.button_password);
		idle();
		((EditText) screen.findViewById(R.id.editText)).setText(old);
		((EditText) screen.findViewById(R.id.editText2)).setText(password);
		((EditText) screen.findViewById(R.id.editText3)).setText(again);
		screen.findViewById(R.id.button).performClick();
		idle();
		return screen;
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void savesANewPasswordOnTheCard() {
		PasswordSettings screen = open(PasswordSettings.class, R.id.button_password);
		idle();
		// While the card still holds admin/admin, the old-password field is hidden and the clear
		// button is not shown.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.editText).getVisibility());
		assertNotEquals(View.VISIBLE, screen.findViewById(R.id.button2).getVisibility());

		screen = submit("", "s3cret", "s3cret");
		String mac = DxtWiFi.sdCard.getPhoneMAC();
		String user = mac.equals("FFFFFFFFFFFF") ? "00000" : mac;
		WiFiInfo info = cardInfo();
		assertEquals(user, info.getUsername());
		assertEquals("s3cret", info.getPassword());
		assertSame(home, info.getStaSSID(0));
		assertOtherSettingsKept(info);
		SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(screen);
		assertEquals(user, saved.getString("SAVE_USER", null));
		assertEquals("s3cret", saved.getString("SAVE_PASSWORD", null));
		// After a save the card's admin value is expected to be 2; clearsThePassword expects 0
		// after a clear.
		assertEquals(2, DxtWiFi.sdCard.getAdmin());
		assertEquals(screen.getString(R.string.password_saved), alert());
		// Once a password is saved, the clear button and the old-password field become visible.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.button2).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.editText).getVisibility());
	}

	@Test
	public void refusesAWrongOldPasswordAndBadNewOnes() {
		// The first submit happens while the card holds admin/admin, so its old password is left
		// empty.
		submit("", "s3cret", "s3cret");
		Object[][] cases = {
				{ "wrong", "n3w", "n3w", R.string.password_invalid },
				{ "s3cret", "", "", R.string.password_length_1_to_32 },
				{ "s3cret", "AdMiN", "AdMiN", R.string.password_invalid_admin },
				{ "s3cret", "a\\b", "a\\b", R.string.password_invalid_character },
				{ "s3cret", "n3w", "n3x", R.string.password_unmatch },
		};
		for (Object[] c : cases) {
			PasswordSettings screen = submit((String) c[0], (String) c[1], (String) c[2]);
			// The new password serves as the assertion message, naming the failing case. The Java
			// literal a\\b holds a single backslash.
			assertEquals((String) c[1], screen.getString((Integer) c[3]), alert());
			// Each refused submit must leave the password saved first on the card.
			assertEquals("s3cret", cardInfo().getPassword());
		}
	}

	@Test
	public void clearsThePassword() {
		submit("", "s3cret", "s3cret");
		PasswordSettings screen = open(PasswordSettings.class, R.id.button_password);
		idle();
		screen.findViewById(R.id.button2).performClick();
		idle();
		WiFiInfo info = cardInfo();
		// Clearing restores the admin/admin pair that configureCard stored, rather than an empty
		// password.
		assertEquals("admin", info.getUsername());
		assertEquals("admin", info.getPassword());
		assertOtherSettingsKept(info);
		SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(screen);
		// Neither saved key may remain after a clear.
		assertFalse(saved.contains("SAVE_USER") || saved.contains("SAVE_PASSWORD"));
		assertEquals(0, DxtWiFi.sdCard.getAdmin());
		assertEquals(screen.getString(R.string.password_clear), alert());
		assertTrue(screen.findViewById(R.id.button2).getVisibility() != View.VISIBLE);
	}

	@Test
	public void pressesBeforeTheCardAnswersChangeNothing() {
		submit("", "s3cret", "s3cret");
		// created only, so the card's answer to its request is still on the way
		PasswordSettings screen = Robolectric.buildActivity(PasswordSettings.class).create().get();
		((EditText) screen.findViewById(R.id.editText)).setText("s3cret");
		((EditText) screen.findViewById(R.id.editText2)).setText("n3w");
		((EditText) screen.findViewById(R.id.editText3)).setText("n3w");
		// Both buttons are pressed before any looper run, while the screen has no card record yet.
		screen.findViewById(R.id.button).performClick();
		screen.findViewById(R.id.button2).performClick();
		idle();
		// Neither press may have reached the card, so the first saved password stays.
		assertEquals("s3cret", cardInfo().getPassword());
	}
}
