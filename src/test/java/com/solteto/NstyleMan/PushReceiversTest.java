/*
 * Sends boot-completed and package-replaced broadcasts to the app's receivers and reads the GCM
 * registration id they leave. Boot registers, an update keeps an existing id, and clearing the GCM
 * preferences makes the next update register afresh. Without the push service package, nothing
 * registers and nothing fails.
 */
package com.solteto.NstyleMan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evvirel.AppTestRunner;
import com.evvirel.Phone;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class PushReceiversTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		app = RuntimeEnvironment.getApplication();
	}

	/** As Android sends it: to the app's manifest receivers, then the main looper runs. */
	private String broadcast(String action) throws Exception {
		// The broadcast goes to the manifest receivers; Phone.run lets their work finish before
		// the id is read.
		app.sendBroadcast(new Intent(action));
		Phone.run();
		return GCMRegistrar.getRegistrationId(app);
	}

	@Test
	public void bootAndUpdateRegisterForPush() throws Exception {
		String afterBoot = broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertTrue(afterBoot, afterBoot.startsWith("100000000001:"));
		// registered already: kept
		assertEquals(afterBoot, broadcast(Intent.ACTION_MY_PACKAGE_REPLACED));

		// Clearing the GCM library's preferences drops the stored id, so the next update registers
		// again and gets a different id.
		app.getSharedPreferences("com.google.android.gcm", 0).edit().clear().commit();
		String afterUpdate = broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
		assertTrue(afterUpdate.startsWith("100000000001:"));
		assertNotEquals(afterBoot, afterUpdate);
	}

	@Test
	public void withoutPushServiceTheReceiversRegisterNothingAndDoNotFail() throws Exception {
		// With the com.google.android.gsf package removed, registration cannot happen, so the id
		// stays empty and the broadcasts must not throw.
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gsf");

		assertEquals("", broadcast(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("", broadcast(Intent.ACTION_MY_PACKAGE_REPLACED));
	}
}
