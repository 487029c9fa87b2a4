/*
 * Checks when the rate prompt appears as the phone archive launches. The test seeds Appirater's
 * launch count and first-launch time. launch then builds ArchivePhoneActivity and returns the
 * first dialog still showing whose title starts with "Rate", or null.
 */
package com.evvirel.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;

import com.evvirel.AppTestRunner;
import com.evvirel.Phone;
import com.sbstrm.appirater.Appirater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class RatePromptTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		app = RuntimeEnvironment.getApplication();
	}

	/** Launches the archive and returns the rate prompt it shows, or null. */
	private Dialog launch() {
		Robolectric.buildActivity(ArchivePhoneActivity.class).setup();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// String.valueOf turns a missing title into "null", which does not match.
			if (d.isShowing() && String.valueOf(shadowOf(d).getTitle()).startsWith("Rate")) {
				return d;
			}
		}
		return null;
	}

	@Test
	public void promptShowsOnceTheLaunchCountIsReached() throws Exception {
		// Three launches are recorded, the first of them four days back (4 x 86400000 ms). The
		// next launch still shows no prompt, and the one after it does.
		app.getSharedPreferences(Appirater.PREFS, 0).edit().putInt(Appirater.KEY_LAUNCH_COUNT, 3)
				.putLong(Appirater.KEY_FIRST_LAUNCH, System.currentTimeMillis() - 4 * 86400000L).commit();

		assertNull(launch());
		assertNotNull(launch());
	}
}
