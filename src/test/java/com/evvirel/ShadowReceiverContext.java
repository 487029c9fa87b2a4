package com.evvirel;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * As on a phone, a receiver registered by an activity receives that activity as its context
 * (Robolectric would hand it the activity's ContextImpl).
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowReceiverContext extends ShadowContextImpl {

	@RealObject
	private Context contextImpl;

	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		Context outer = ReflectionHelpers.callInstanceMethod(contextImpl, "getOuterContext");
		ShadowInstrumentation instrumentation = shadowOf(ShadowInstrumentation.getInstrumentation());
		return ReflectionHelpers.callInstanceMethod(instrumentation, "registerReceiver",
				ClassParameter.from(BroadcastReceiver.class, receiver),
				ClassParameter.from(IntentFilter.class, filter),
				ClassParameter.from(int.class, 0),
				ClassParameter.from(Context.class, outer));
	}
}
