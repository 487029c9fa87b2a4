/*
 * Application subclass that exposes itself as a static Context and, at startup, builds the
 * app-wide analytics objects shared through static fields.
 */
package com.evvirel.utils;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public final class MyApp extends Application {

	public static GoogleAnalytics analytics;
	public static Tracker tracker;
	private static MyApp instance;
	
	public MyApp() {
		// Set in the constructor, so getContext works even before onCreate runs.
		instance = this;
	}
	
	public static Context getContext() {
		return instance;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		Dependence.getGoogleId();		
		analytics = GoogleAnalytics.getInstance(this);
		analytics.setLocalDispatchPeriod(1800);
		
		// The tracker uses whatever ID Dependence holds after the getGoogleId call above, so that
		// call must come first.
		tracker = analytics.newTracker(Dependence.GoogleAnalyticsID);
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);
	}
}
