package com.evvirel.utils;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public final class GoogleAnaliticsSender {

	private GoogleAnaliticsSender() {
	}

	/** Sends an event of the given screen through the app's tracker; nothing without one. */
	public static void sendGoogleAnalitics(Context context, String screenName, String category,
			String action, String label) {
		Tracker tracker = MyApp.tracker;
		if (tracker == null) {
			return;
		}
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.build());
	}
}
