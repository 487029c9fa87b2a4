/*
 * Stand-in for the Appirater rate-app prompt (com.sbstrm.appirater), which no registry serves. It
 * counts launches and days since the first one; once both thresholds are reached it offers rate /
 * remind later / no thanks, rate opening the app's store page.
 */
package com.sbstrm.appirater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public final class Appirater {

	public static final String PREFS = "appirater";
	public static final String KEY_LAUNCH_COUNT = "launch_count";
	public static final String KEY_FIRST_LAUNCH = "first_launch";
	public static final String KEY_DONT_SHOW = "dont_show_again";

	public static final int LAUNCHES_UNTIL_PROMPT = 5;
	public static final int DAYS_UNTIL_PROMPT = 3;

	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private Appirater() {
	}

	/**
	 * Counts a launch and shows the prompt when it is due. prefs keeps the counts; null keeps
	 * them in the stand-in's own preferences. The context must be an activity.
	 */
	public static void appLaunched(Context context, SharedPreferences prefs) {
		if (prefs == null) {
			prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		}
		if (prefs.getBoolean(KEY_DONT_SHOW, false)) {
			return;
		}
		long now = System.currentTimeMillis();
		int launches = prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1;
		long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
		if (firstLaunch == 0) {
			firstLaunch = now;
		}
		prefs.edit().putInt(KEY_LAUNCH_COUNT, launches).putLong(KEY_FIRST_LAUNCH, firstLaunch)
				.commit();

		if (launches >= LAUNCHES_UNTIL_PROMPT
				&& now - firstLaunch >= DAYS_UNTIL_PROMPT * DAY_MS) {
			showRateDialog(context, prefs);
		}
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
		new AlertDialog.Builder(context)
				.setTitle("Rate " + appName)
				.setMessage("If you enjoy using " + appName
						+ ", would you mind taking a moment to rate it? Thanks for your support!")
				.setPositiveButton("Rate " + appName, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("http://play.google.com/store/apps/details?id="
										+ context.getPackageName())));
					}
				})
				.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putInt(KEY_LAUNCH_COUNT, 0)
								.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).commit();
					}
				})
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
					}
				})
				.show();
	}
}
