/*
 * Robolectric shadow of ContextImpl that wraps each registered receiver so that its onReceive gets
 * the ContextImpl's outer context, which for an activity is the activity itself. The map lets
 * unregisterReceiver find the wrapper that the framework actually holds and remove it.
 */
package com.evvirel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * As on a phone, a receiver that an activity registers receives that activity as its context
 * (Robolectric would hand it the sender's context).
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowReceiverContext extends ShadowContextImpl {

	/**
	 * Keys are the receivers the app registered and values their wrappers. Registering the same
	 * receiver twice keeps only the newer wrapper here.
	 */
	private static final Map<BroadcastReceiver, BroadcastReceiver> delivering = new HashMap<>();

	@RealObject
	private Context contextImpl;

	@Implementation
	protected Intent registerReceiver(final BroadcastReceiver receiver, IntentFilter filter) {
		final Context outer = ReflectionHelpers.callInstanceMethod(contextImpl, "getOuterContext");
		BroadcastReceiver delivery = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				receiver.onReceive(outer, intent);
			}
		};
		delivering.put(receiver, delivery);
		return super.registerReceiver(delivery, filter);
	}

	@Implementation
	protected void unregisterReceiver(BroadcastReceiver receiver) {
		BroadcastReceiver delivery = delivering.remove(receiver);
		// A receiver that was never wrapped here is passed on unchanged.
		super.unregisterReceiver(delivery != null ? delivery : receiver);
	}
}
