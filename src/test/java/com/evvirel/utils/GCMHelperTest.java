/*
 * Posts the app's issue-ready notification and checks that exactly one is posted. Sending its
 * content intent, then running queued work, must start the same component as the package's launch
 * intent.
 */
package com.evvirel.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evvirel.AppTestRunner;
import com.evvirel.Phone;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class GCMHelperTest {

	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	@Test
	public void issueReadyNotificationOpensTheApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		new GCMHelper(app).showNotification();

		List<Notification> posted = shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		posted.get(0).contentIntent.send();
		Phone.run();
		Intent opened = shadowOf(app).getNextStartedActivity();
		// The launch intent comes from the package manager, so the check follows whatever launcher
		// activity the manifest declares.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(launcher.getComponent(), opened.getComponent());
	}
}
