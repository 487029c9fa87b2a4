/*
 * Checks the analytics side: the hit an archive action sends, and how the tracking id is looked up
 * from the publisher server with a fallback when the lookup fails.
 */
package com.evvirel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvirel.AppTestRunner;
import com.evvirel.Phone;
import com.evvirel.activities.ArchivePhoneActivity;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.PublisherServer;

@RunWith(AppTestRunner.class)
public class GoogleAnalyticsTest {

	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	@Test
	public void anArchiveActionSendsItsEventToTheTracker() throws Exception {
		ArchivePhoneActivity archive = Robolectric.buildActivity(ArchivePhoneActivity.class).setup().get();
		archive.showFavorites(false);

		// The last sent hit is the one for showFavorites; &cd, &ec, &ea and &el are the screen
		// name, event category, action and label.
		List<Map<String, String>> hits = MyApp.tracker.getSentHits();
		Map<String, String> hit = hits.get(hits.size() - 1);
		assertEquals("Actions in archive mode", hit.get("&cd"));
		assertEquals("Archive", hit.get("&ec"));
		assertEquals("Tap show Favorites", hit.get("&ea"));
		assertEquals("showFavorites", hit.get("&el"));
	}

	@Test
	public void theTrackingIdComesFromTheServerAndFallsBackToTheDefault() throws Exception {
		// lookups run one at a time: this one waits for the app's own from its start
		new GoogleAnaliticsTask().execute().get();
		// With the server offline and the id cleared, the lookup returns an empty string and the
		// stored id falls back to the default.
		PublisherServer.offline = true;
		Dependence.GoogleAnalyticsID = "";
		assertEquals("", GoogleAnaliticsTask.getGoogleId());
		assertEquals("UA-XXXXXXXX-X", Dependence.GoogleAnalyticsID);

		PublisherServer.offline = false;
		// Back online, the lookup finishes in the background, so the test waits, with a limit of
		// 10000, for the server's id to arrive.
		Dependence.getGoogleId();
		assertTrue(Phone.runUntil(() -> "UA-000000-1".equals(Dependence.GoogleAnalyticsID), 10000));
	}
}
