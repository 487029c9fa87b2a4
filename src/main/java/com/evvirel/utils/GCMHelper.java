package com.evvirel.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.evvirel.activities.SplashActivity;
import com.google.android.gcm.GCMRegistrar;
import com.solteto.NstyleMan.R;

/**
 * Registers the device for push messages and shows the notification that an issue is ready.
 */
public class GCMHelper {

	private static final String TAG = "MyLog_GCM";

	/** Project number of the publisher's push sender. */
	private static final String SENDER_ID = "100000000001";

	private static final String CHANNEL_ID = "issues";

	private static final int NOTIFICATION_ID = 1;

	private Context context;

	public GCMHelper(Context context) {
		this.context = context;
	}

	/**
	 * Registers the device unless it is registered already; throws
	 * UnsupportedOperationException when the device has no push service.
	 */
	public void start() {
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		String regId = GCMRegistrar.getRegistrationId(context);
		if (regId.equals("")) {
			GCMRegistrar.register(context, SENDER_ID);
			regId = GCMRegistrar.getRegistrationId(context);
		}
		Log.d(TAG, "registration id " + regId);
	}

	public void destroy() {
		GCMRegistrar.onDestroy(context);
	}

	/** Posts the notification that an issue is ready; tapping it opens the app. */
	public void showNotification() {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// The launcher's own intent, so a running app is brought to the front.
		Intent intent = new Intent(context, SplashActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.push_channel_name),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.ic_stat_issue_ready)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.push_issue_ready))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
