/*
 * Shows MainMenu.logo stretched to fill its view and fades it in over five seconds. When the fade
 * ends, it calls MainMenu.blankDialogDismiss and closes. Pressing Back does the same at once. The
 * dismiss button is hidden.
 */
package com.peldenex.udriver;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;

public class LogoDisplayDialog extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_logo_display);
		ImageView imageview=(ImageView)findViewById(R.id.imageView);
		imageview.setImageBitmap(MainMenu.logo);
		imageview.setScaleType(ImageView.ScaleType.FIT_XY);
		// Alpha goes from 0 (transparent) to 1 (opaque) over 5000 ms.
		AlphaAnimation anime=new AlphaAnimation(0, 1);
		anime.setDuration(5000);
		anime.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				MainMenu.blankDialogDismiss();
				LogoDisplayDialog.this.finish();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
		});
		imageview.setAnimation(anime);
		Button button=(Button)findViewById(R.id.buttonDismiss);
		button.setVisibility(View.GONE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				// Back closes early, running the same dismiss step as the end of the fade, and
				// returning true keeps the default handling from running.
				MainMenu.blankDialogDismiss();
				this.finish();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
