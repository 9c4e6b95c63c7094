package com.peldenex.udriver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.peldenex.wifi.api.DxtWiFi;

/**
 * The start: the logo fades in over a blank dialog that covers the menu, then the menu opens each
 * screen of the app. Downloader and Locker get the card's listing as it is when they open.
 */
public class MainMenu extends Activity implements View.OnClickListener {
	/** The screen on top; Downloader, Locker and PasswordSettings set it. */
	public static Activity runningActivity;
	/** The picture that LogoDisplayDialog shows. */
	public static Bitmap logo;
	private static Dialog blankDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);
		int ids[] = { R.id.button_downloader, R.id.button_locker,
				R.id.button_password, R.id.button_local_storage };
		for (int i = 0; i < ids.length; i++)
			findViewById(ids[i]).setOnClickListener(this);
		logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
		blankDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		blankDialog.show();
		startActivity(new Intent(this, LogoDisplayDialog.class));
	}

	/** Called when the logo screen ends. */
	static void blankDialogDismiss() {
		if (blankDialog != null) {
			blankDialog.dismiss();
			blankDialog = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_downloader:
			SDBrowser.currentEntries = DxtWiFi.sdCard.listEntries();
			startActivity(new Intent(this, Downloader.class));
			break;
		case R.id.button_locker:
			SDBrowser.currentEntries = DxtWiFi.sdCard.listEntries();
			startActivity(new Intent(this, Locker.class).putExtra("path",
					DxtWiFi.sdCard.getFolder()));
			break;
		case R.id.button_password:
			startActivity(new Intent(this, PasswordSettings.class));
			break;
		case R.id.button_local_storage:
			startActivity(new Intent(this, LocalStorageBrowser.class));
			break;
		}
	}
}
