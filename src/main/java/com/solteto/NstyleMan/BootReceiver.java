/*
 * On a system broadcast, creates a GCMHelper with the application context and starts it. An
 * UnsupportedOperationException from start is logged, so it does not escape onReceive.
 */
package com.solteto.NstyleMan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evvirel.utils.GCMHelper;
import com.evvirel.utils.MyApp;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("MyLog_GCM", "in boot receiver");
		GCMHelper gcm = new GCMHelper(MyApp.getContext());
		try {
			gcm.start();
		}catch(UnsupportedOperationException e){
			Log.d("MyLog_BootReceiver", e.toString());
		}
	}
}
