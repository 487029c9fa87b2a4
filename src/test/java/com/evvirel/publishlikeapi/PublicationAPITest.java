/*
 * Checks the publication catalogue: loading it from the publisher server, grouping issues by year,
 * and telling free issues from paid ones. It also saves the catalogue and reads it back with the
 * server offline, parses indented XML, and handles an unknown publication. Before each test, setUp
 * takes the shared PublicationAPI instance and fetches the publication list.
 */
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

	/**
	 * Hashes of a free and a paid sample issue, whose statuses differ below.
	 */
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

		// Three issues over two years, listed newest first; 2025 holds two of them.
		assertEquals(3, issues.size());
		assertEquals(Arrays.asList("2026", "2025"), new ArrayList<>(api.loadAllYears()));
		assertEquals("2026", api.getMaxYear());
		assertEquals(2, api.getIssuesByYear("2025").size());
		assertEquals(IssueInfo.READY_FOR_DOWNLOADING, api.getIssueById(FREE).statusOfIssue);
		assertEquals(IssueInfo.READY_FOR_PURCHASE, api.getIssueById(PAID).statusOfIssue);
		assertEquals(PAID, api.getLastPaidIssue().hash);
		// Loading also writes the catalogue to the publication's folder.
		assertTrue(ContentManager.checkFile(Dependence.BASE_DIR + Dependence.PUB_ID + "/catalogue.xml"));

		// A favourite is marked and saved before going offline, so the refresh must come from the
		// saved copy and keep both the title and the favourite.
		api.getIssueById(PAID).favorite = true;
		api.saveToFile();
		PublisherServer.offline = true;
		issues = api.getPublicationByHash(Dependence.PUB_ID).refreshIssues();

		assertEquals(3, issues.size());
		assertEquals("Winter Essentials", api.getIssueById(PAID).title);
		assertEquals(1, api.getFavoriteIssues().size());
		assertEquals(PAID, api.getFavoriteIssues().get(0).hash);
	}

	@Test
	public void anIndentedCatalogueAndMagazineListKeepTheirValues() {
		// The indentation puts whitespace text between elements, and each value must still be read
		// without it.
		String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		String catalogue = head + "<catalogue>\n  <publication id=\"nstyleman\">\n    <issue>\n      <id>" + FREE
				+ "</id>\n      <title>Spring Style</title>\n      <price>0</price>\n      <sort_direct>1</sort_direct>\n"
				+ "      <favorite>true</favorite>\n    </issue>\n"
				+ "  </publication>\n</catalogue>\n";
		ParseIssuesInfo parse = new ParseIssuesInfo(Dependence.PUB_ID);
		assertEquals(FREE, parse.parseXmlInfoAboutPublication(catalogue).get(0).hash);

		ContentManager.writeFile(catalogue, Dependence.BASE_DIR + Dependence.PUB_ID + "/catalogue.xml");
		ContentManager.writeFile(head + "<publications>\n  <publication>\n    <id>nstyleman</id>\n"
				+ "    <name>N Style Man</name>\n    <editor_email>editor@magazine.example</editor_email>\n"
				+ "  </publication>\n</publications>\n", Dependence.MAGAZINE_LIST_PATH);
		PublisherServer.offline = true; // both are read from the saved copies
		IssueInfo issue = api.loadIssuesByPublication(Dependence.PUB_ID, null).get(0);
		assertEquals(FREE, issue.hash);
		assertEquals("Spring Style", issue.title);
		assertTrue(issue.favorite);
		// Reads the saved catalogue again and takes sort_direct from it.
		parse.parseXMLInfoAboutPublication(false);
		assertEquals("1", parse.getSortDirect());
		Publication magazine = ParseMagazineList.parseList().get(0);
		assertEquals("nstyleman", magazine.hash);
		assertEquals("N Style Man", magazine.name);
		assertEquals("editor@magazine.example", magazine.editor_email);
	}

	@Test
	public void anUnknownPublicationHasNoCatalogue() {
		// Switching to a publication the server lacks gives a null issue list, a year set whose
		// first entry is "0", and no current issues.
		Dependence.changePubId("unknown");

		assertNull(api.loadIssuesByPublication("unknown", null));
		assertEquals("0", api.loadAllYears().first());
		assertTrue(api.getAllCurrentIssues().isEmpty());
	}
}
