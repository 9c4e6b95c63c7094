/*
 * Changes the card's admin password or clears it. On creation it registers an InfoHandler with the
 * card and asks for the current WiFiInfo, which the handler stores before refreshing the view. A
 * submit copies every current setting into a new WiFiInfo with only the user name and password
 * changed, sets submitSetting, and sends it. The next info message then saves or removes the
 * credentials in shared preferences, sets the card's admin level, and reports the result. The
 * static activity field lets the static handler reach the instance.
 */
package com.peldenex.udriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;
import com.peldenex.wifi.protocol.WiFiInfo;
import com.peldenex.wifi.protocol.WiFiInfoSSID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordSettings extends Activity implements View.OnClickListener ,WiFiSDConfiguration{
	
	private Handler infoHandler;
	private ArrayList<WiFiInfoSSID> staSSIDs =
		new ArrayList<WiFiInfoSSID>();
	private WiFiInfo wifiInfo;
	/**
	 * Latest instance, used by the static InfoHandler.
	 */
	private static PasswordSettings activity;
	
	
	/**
	 * Raised by submitWiFiInfo just before sending; the next info reply consumes it.
	 */
	private boolean submitSetting;
	private String password;
	/**
	 * The user name that was sent; "admin" marks a clear, anything else is saved with password.
	 */
	private String admin;
	
	static class InfoHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
				case 0:
					DXTdebug.debug_brian("Receive wifi Info1");
					// Only the first reply after a submit saves anything; later replies just
					// refresh the view.
					if (activity.submitSetting)
					{
						activity.submitSetting=false;
						
						SharedPreferences sharepreferences=PreferenceManager.getDefaultSharedPreferences(activity);
						SharedPreferences.Editor editor;
						String text=null;
						editor=sharepreferences.edit();
						// A clear removes the saved credentials and sets admin level 0. A new
						// password saves user and password and sets level 2.
						if(activity.admin.equals("admin"))
						{
							editor.remove("SAVE_USER");
							editor.remove("SAVE_PASSWORD");
							DxtWiFi.sdCard.setAdmin(0);
							text=activity.getString(R.string.password_clear);
							
						}
						else
						{
							editor.putString("SAVE_USER", activity.admin);
							editor.putString("SAVE_PASSWORD", activity.password);
							DxtWiFi.sdCard.setAdmin(2);
		        			text=activity.getString(R.string.password_saved);
		        		}
						editor.commit();
						activity.showInvalidInputData(text);
					}
					
					activity.wifiInfo = (WiFiInfo)msg.obj;
					activity.updateView();
					break;
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_password);
		activity=this;
		MainMenu.runningActivity=this;
		setTitle(getString(R.string.setting_password));
		findViewById(R.id.button).setOnClickListener(this);
		View view=findViewById(R.id.button2);
		view.setOnClickListener(this);
		// The clear button starts hidden unless the card reports admin level 2 or higher.
		if(DxtWiFi.sdCard.getAdmin()<2)
		{
			view.setVisibility(View.GONE);
		}
		int ids[]={
			R.id.editText,
			R.id.editText2,
			R.id.editText3,
		};
		// Caps all three fields at 32 characters, the same upper bound checkValid enforces.
		InputFilter iFilter=new InputFilter.LengthFilter(32);
		for(int i=0;i<ids.length;i++)
		{
			EditText edit=(EditText)findViewById(ids[i]);
			edit.setFilters(new InputFilter[]{iFilter});
		}
		infoHandler = new InfoHandler();
		DxtWiFi.sdCard.setInfoHandler(infoHandler);
		DxtWiFi.sdCard.getWifiInfo();
	}

	void updateView() {
		EditText oldpassword = (EditText)findViewById(R.id.editText);
		Button clear_btn = (Button)findViewById(R.id.button2);

		// User name "admin" means no password has been set yet, so the old-password field is
		// hidden and checkValid skips comparing it.
		if (wifiInfo.getUsername().equals("admin")) {
			oldpassword.setVisibility(View.INVISIBLE);
			clear_btn.setVisibility(View.INVISIBLE);
		}
		else
			oldpassword.setVisibility(View.VISIBLE);

		// Runs after the hide above, so admin level 2 brings the clear button back.
		if (DxtWiFi.sdCard.getAdmin() == 2 )
			clear_btn.setVisibility(View.VISIBLE);
	}
	@Override
	public void onClick(View view) {
		// Both buttons build on the card's settings, which InfoHandler brings; until they arrive
		// a press is ignored.
		if (wifiInfo == null)
			return;
		switch(view.getId())
		{
		case R.id.button:
			if (checkValid() ) {
				submitWiFiInfo(false);
			}
			break;
		case R.id.button2:
			submitWiFiInfo(true);
			break;
		}
	}
	/**
	 * Checks run in order and the first failure shows its message. The old password must match
	 * when its field is visible. The new one must be 1–32 characters, must not be "admin" in any
	 * letter case (for example "Admin" fails), must contain no forbidden character, and must equal
	 * the confirmation.
	 */
	private boolean checkValid()
	{
		DXTdebug.debug_brian("password: checking");
		EditText oldpassword = (EditText)findViewById(R.id.editText);
		if (oldpassword.getVisibility() == View.VISIBLE)
		{
			if (!oldpassword.getText().toString().equals(wifiInfo.getPassword()))
			{
				showInvalidInputData
				(getString(R.string.password_invalid));
				return false;
			}
		}
		EditText newPassword = (EditText)findViewById(R.id.editText2);
		EditText confirmPassword = (EditText)findViewById(R.id.editText3);
		if (newPassword.getText().length()==0||newPassword.getText().length()>32)
		{
			showInvalidInputData
				(getString(R.string.password_length_1_to_32));
			return false;
		}

		if (newPassword.getText().toString().equalsIgnoreCase("admin"))
		{
			showInvalidInputData
				(getString(R.string.password_invalid_admin));
			return false;
		}
		
		if (stringFilter(newPassword.getText().toString()))
		{
			showInvalidInputData
			(getString(R.string.password_invalid_character));
			return false;
		}

		if (!newPassword.getText().toString().equals(confirmPassword.getText().toString()))
		{
			showInvalidInputData
			(getString(R.string.password_unmatch));
			return false;
		}

		return true;
		
	}
	private boolean stringFilter(String string)
	{
		// The class holds / \ : * ? < > | " newline and tab; for example "a/b" returns true and is
		// rejected.
		String regEx="[/\\\\:*?<>|\"\n\t]";
		Pattern p=Pattern.compile(regEx);
		Matcher m=p.matcher(string);
		return m.find();
	}
	
	private void showInvalidInputData(String title)
	{
		(new AlertDialog.Builder(this)).setTitle(title).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).create().show();
	}
	
	/**
	 * Copies mode, IP, channel, max users, AP SSID and guest credentials, so only the admin user
	 * and password change.
	 */
	private void submitWiFiInfo(boolean clearAdmin) {
		try {
			WiFiInfo info = WiFiInfo.createNew();
			info.setWifiMode(wifiInfo.getWifiMode());
			info.setIP(wifiInfo.getIP());
			info.setChannel(wifiInfo.getChannel());
			info.setMaxUsers(wifiInfo.getMaxUsers());
			info.setApSSID(wifiInfo.getApSSID());
			info.setGuestName(wifiInfo.getGuestName());
			info.setGuestPassword(wifiInfo.getGuestPassword());
			WiFiInfoSSID infoSSID = null;
			staSSIDs.clear();
			// Copies at most the first three station SSIDs, skipping nulls; with five reported,
			// only indexes 0–2 are sent.
			for (int i=0; i<wifiInfo.getNrStaSSID() && i<3; i++){
				if ((infoSSID=wifiInfo.getStaSSID(i))!=null) {
					staSSIDs.add(infoSSID);
					info.addStaSSID(infoSSID);
				}
			}
			
			if (clearAdmin) {
				// InfoHandler treats the "admin" name as a clear when the reply arrives.
				info.setUsername("admin");
				info.setPassword("admin");
				admin = "admin";
			}
			else {
				password = ((EditText)findViewById(R.id.editText2)).getText().toString();
				info.setPassword(password);
				DXTdebug.debug_brian("Phone_MAC:"+DxtWiFi.sdCard.getPhoneMAC());
				// no usable MAC address: fall back to a fixed user name
				if(DxtWiFi.sdCard.getPhoneMAC().equals("FFFFFFFFFFFF"))
					admin = "00000";
				else
					admin = DxtWiFi.sdCard.getPhoneMAC();
				info.setUsername(admin);
			}
			// Set before sending so the reply handler knows this update came from a submit.
			submitSetting = true;
			DxtWiFi.sdCard.updateWiFiInfo(info);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Detaches the handler so later info replies no longer reach this activity, then falls
			// through to the default Back handling, which closes it.
			DxtWiFi.sdCard.removeInfoHandler();
			infoHandler = null;
		}
		return super.onKeyDown(keyCode, event);
	}

}
