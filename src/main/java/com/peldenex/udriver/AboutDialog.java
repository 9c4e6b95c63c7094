/*
 * Builds the About alert with the app name as title, the installed package's versionName as
 * message, and one confirm button whose null listener just closes it.
 */
package com.peldenex.udriver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The About entry of the menus: the app's name and version.
 */
public class AboutDialog extends AlertDialog {
	public AboutDialog(Context context) {
		super(context);
		setTitle(R.string.app_name);
		try {
			String version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			setMessage(context.getString(R.string.about_version, version));
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the dialog still shows, without a message.
			e.printStackTrace();
		}
		setButton(BUTTON_POSITIVE, context.getString(R.string.confirm),
				(OnClickListener) null);
	}
}
