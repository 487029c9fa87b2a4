/*
 * Shows the splash layout full screen while it grows by five percent, then records a device
 * identifier and opens the tablet or phone archive, finishing itself. The animation's end listener
 * drives this hand-over. A permission result for request code 1 can also drive it, or close the
 * app when any permission is refused.
 */
package com.evvirel.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solteto.NstyleMan.R;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.DeviceUtils;

/**
 * Splash for application
 * 
 */
public class SplashActivity extends Activity {

	String TAG = "MyLog Splash";

	/**
	 * Milliseconds; the animation runs for twice this, 4000 ms.
	 */
	int showTime = 2000;

	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
	private static String uniqueID = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(!DeviceUtils.isTablet()){
		}
		
		// Both window changes come before setContentView, as requestWindowFeature requires.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.splash);
		
		Point p = new Point();
		getWindowManager().getDefaultDisplay().getSize(p);
		int width = p.x;
		int height = p.y;
		
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlSplash);
		// Scales from 1.0 to 1.05 on both axes around the screen center, for example pivot (540,
		// 960) on a 1080 by 1920 display.
		Animation anim = new ScaleAnimation(
				1f, 1.05f, // Start and end values for the X axis scaling
				1f, 1.05f, // Start and end values for the Y axis scaling
				width/2f, height/2f); // Pivot point of the scaling
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				continueRunning();
			}
		});
		
		anim.setDuration(showTime * 2);
		rl.startAnimation(anim);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// Every entry must be granted, and the first refusal shows a toast and finishes
			// without continuing. An empty result array is treated as refusal too.
			if (grantResults.length > 0){
				for (int i = 0; i < grantResults.length; i++) {
					if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
						Toast.makeText(getApplicationContext(), 
								getString(R.string.no_permissions), 
								Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
				}
				continueRunning();
			} else {
				Toast.makeText(getApplicationContext(), 
						getString(R.string.no_permissions), 
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		}
	}

	/**
	 * Continue running application.
	 */
	private void continueRunning() {
		getIdentifier();
		showArchive();
	}

	public void notifyAndClose() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.device_not_supported);
		// Not cancelable, so the only way out is OK, which finishes the activity.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
					}
				});
		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	/**
	 * Choose activity for archive to show and run it.
	 */
	private void showArchive() {

		Intent intent = new Intent();
		intent.putExtra("pubId", Dependence.PUB_ID);

		// finish removes the splash, so Back from the archive does not return to it.
		if (DeviceUtils.isTablet()) {
			intent.setClass(this, ArchiveTabletActivity.class);
		} else {
			intent.setClass(this, ArchivePhoneActivity.class);
		}

		startActivity(intent);
		finish();
	}

	/**
	 * Stores the device identifier in Dependence.DEVICE_ID.
	 */
	private void getIdentifier() {
		String id = device_id(getApplicationContext());

		// When ANDROID_ID is null or empty, the placeholder is replaced by Build.SERIAL. If that
		// field is absent at runtime, NoSuchFieldError is caught and the placeholder stays.
		if (id == null || id.length() == 0) {
			id = "unable to get unique device ID";
			try {
				id = Build.SERIAL;
			} catch (NoSuchFieldError ee) {

			}
		}

		Dependence.DEVICE_ID = id;
	}

	/**
	 * Reads ANDROID_ID from secure settings, caches it in the static uniqueID and returns it.
	 * synchronized guards that shared field.
	 */
	public synchronized static String device_id(Context context) {
		uniqueID = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return uniqueID;
	}
}
