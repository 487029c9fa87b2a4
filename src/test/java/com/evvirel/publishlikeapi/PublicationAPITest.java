package com.evvirel.publishlikeapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvirel.AppTestRunner;
import com.evvirel.Phone;
import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.PublisherServer;

@RunWith(AppTestRunner.class)
public class PublicationAPITest {

	private static final String FREE = "a1b2c3d4e5f60718";
	private static final String PAID = "c3d4e5f60718293a";

	private PublicationAPI api;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		api = PublicationAPI.getInstance();
		api.getPublicationList();
	}

	@Test
	public void loadsTheCatalogueSavesItAndReadsItBackOffline() {
		ArrayList<IssueInfo> issues = api.loadIssuesByPublication(Dependence.PUB_ID, null);

		assertEquals(3, issues.size());
		assertEquals(Arrays.asList("2026", "2025"), new ArrayList<>(api.loadAllYears()));
		assertEquals("2026", api.getMaxYear());
		assertEquals(2, api.getIssuesByYear("2025").size());
		assertEquals(IssueInfo.READY_FOR_DOWNLOADING, api.getIssueById(FREE).statusOfIssue);
		assertEquals(IssueInfo.READY_FOR_PURCHASE, api.getIssueById(PAID).statusOfIssue);
		assertEquals(PAID, api.getLastPaidIssue().hash);
		assertTrue(ContentManager.checkFile(Dependence.BASE_DIR + Dependence.PUB_ID + "/catalogue.xml"));

		api.getIssueById(PAID).favorite = true;
		api.saveToFile();
		PublisherServer.offline = true;
		issues = api.getPublicationByName(Dependence.PUB_ID).refreshIssues();

		assertEquals(3, issues.size());
		assertEquals("Winter Essentials", api.getIssueById(PAID).title);
		assertEquals(1, api.getFavoriteIssues().size());
		assertEquals(PAID, api.getFavoriteIssues().get(0).hash);
	}

	@Test
	public void anUnknownPublicationHasNoCatalogue() {
		Dependence.changePubId("unknown");

		assertNull(api.loadIssuesByPublication("unknown", null));
		assertEquals("0", api.loadAllYears().first());
		assertTrue(api.getAllCurrentIssues().isEmpty());
	}
}
