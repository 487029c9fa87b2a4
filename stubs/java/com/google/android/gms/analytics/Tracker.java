/*
 * Stand-in for Google Analytics' Tracker: it records the hits it is sent, in order, with the
 * screen name set at the time, instead of sending them.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final String trackingId;
	private final Map<String, String> params = new HashMap<String, String>();
	private final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void enableExceptionReporting(boolean enable) {
		params.put("exceptionReporting", String.valueOf(enable));
	}

	public void enableAdvertisingIdCollection(boolean enable) {
		params.put("adid", String.valueOf(enable));
	}

	public void enableAutoActivityTracking(boolean enable) {
		params.put("autoActivityTracking", String.valueOf(enable));
	}

	public void setScreenName(String screenName) {
		params.put("&cd", screenName);
	}

	public synchronized void send(Map<String, String> hit) {
		Map<String, String> copy = new HashMap<String, String>(params);
		copy.putAll(hit);
		copy.put("&tid", trackingId);
		sent.add(copy);
	}

	/** The hits sent so far: what a real tracker would have dispatched. */
	public synchronized List<Map<String, String>> getSentHits() {
		return new ArrayList<Map<String, String>>(sent);
	}
}
