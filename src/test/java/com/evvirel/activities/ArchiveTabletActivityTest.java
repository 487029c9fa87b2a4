/*
 * Robolectric tests of the tablet archive screen under a large landscape tablet configuration.
 * Each test calls Phone.start, then open launches ArchiveTabletActivity for the publication and
 * polls until the WINTER cell has a view. The helpers cell and text read views through the
 * activity's mPageReferenceMap by issue hash, so they only work after open. One test walks a free
 * issue from its label through download to a long-press delete. The other rebuilds a page fragment
 * from saved state after clearing the adapter reference.
 */
package com.evvirel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvirel.AppTestRunner;
import com.evvirel.Phone;
import com.evvirel.archivetablet.PageFragment;
import com.evvirel.archivetablet.TabletPagerAdapter;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.Dependence;
import com.solteto.NstyleMan.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The tablet archive where it differs from the phone's: issue cells with their own button, QuickAction to delete. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "sw768dp-w1024dp-h768dp-xlarge-land-mdpi")
public class ArchiveTabletActivityTest {

	private static final String FREE = "a1b2c3d4e5f60718";
	private static final String WINTER = "c3d4e5f60718293a";

	/**
	 * Set only by open; every helper that reads it must run after open.
	 */
	private ArchiveTabletActivity archive;

	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	private View cell(String hash) {
		// The map holds one fragment per issue hash. getView stays null until that fragment has
		// built its view, which is why the polls check cell(...) != null and not only the key.
		return archive.mPageReferenceMap.get(hash).getView();
	}

	private String text(String hash, int id) {
		return ((TextView) cell(hash).findViewById(id)).getText().toString();
	}

	private static int status() {
		// Reads the status from the PublicationAPI singleton on each call, so a poll sees every
		// change.
		return PublicationAPI.getInstance().getIssueById(FREE).getStatusOfIssue();
	}

	private void open() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArchiveTabletActivity.class)
				.putExtra("pubId", Dependence.PUB_ID);
		archive = Robolectric.buildActivity(ArchiveTabletActivity.class, intent).setup().get();
		// The catalogue loads asynchronously after setup. The poll allows up to 10000 before
		// failing with the message "catalogue".
		assertTrue("catalogue", Phone.runUntil(() -> archive.mPageReferenceMap != null
				&& archive.mPageReferenceMap.containsKey(WINTER) && cell(WINTER) != null, 10000));
	}

	@Test
	public void cellsShowTheYearTheirButtonDownloadsAndALongPressDeletes() throws Exception {
		open();

		// At this tablet size the whole catalogue fits on one pager page.
		assertEquals(1, archive.pager.getAdapter().getCount());
		assertEquals("Knitwear, boots and accessories", text(WINTER, R.id.tvName));
		assertEquals("3, 1/2026", text(WINTER, R.id.tvNumberYearMonth));
		// A paid issue's button shows its price where a free issue shows the free label.
		assertEquals("2.99", text(WINTER, R.id.btn_load));

		Phone.tapMenu(archive, 1, 1);
		// FREE's cell exists only after the menu tap, so the test waits for it before reading it.
		assertTrue(Phone.runUntil(() -> archive.mPageReferenceMap.containsKey(FREE) && cell(FREE) != null, 10000));
		assertEquals(archive.getString(R.string.free), text(FREE, R.id.btn_load));

		cell(FREE).findViewById(R.id.btn_load).performClick();
		// The label switches to pause as soon as the click is handled, before any transfer
		// completes.
		assertEquals(archive.getString(R.string.pause), text(FREE, R.id.btn_load));
		assertTrue("ready", Phone.runUntil(() -> status() == IssueInfo.READY_FOR_READING, 20000));
		assertEquals(archive.getString(R.string.btn_view), text(FREE, R.id.btn_load));

		View cover = cell(FREE).findViewById(R.id.issueImageView);
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, with no UP. Idling the main looper for one second lets the
		// long-press timeout fire.
		cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The QuickAction opens as a popup window whose content view holds one child per action,
		// in order: delete, then share.
		ViewGroup actions = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(2, actions.getChildCount());
		assertEquals(archive.getString(R.string.delete), ((TextView) actions.getChildAt(0)).getText().toString());
		assertEquals(archive.getString(R.string.share), ((TextView) actions.getChildAt(1)).getText().toString());
		actions.getChildAt(0).performClick();
		// Phone.run lets the deletion finish before the status is checked.
		Phone.run();

		assertEquals(IssueInfo.READY_FOR_DOWNLOADING, status());
		assertEquals(archive.getString(R.string.free), text(FREE, R.id.btn_load));
	}

	@Test
	public void aPageTheSystemRestoresAfterTheProcessDiedStaysEmpty() throws Exception {
		open();
		FragmentManager fm = archive.getSupportFragmentManager();
		Fragment.SavedState saved = fm.saveFragmentInstanceState(
				(PageFragment) archive.pager.getAdapter().instantiateItem(archive.pager, 0));
		TabletPagerAdapter.adapterRef = null; // the process died; the system restores the page from its state
		PageFragment page = new PageFragment();
		page.setInitialSavedState(saved);

		// commitNow attaches the restored page synchronously, so the assertions that follow see it
		// added.
		fm.beginTransaction().add(page, "restored").commitNow();

		assertTrue(page.isAdded());
		// With no adapter to fill it, the page is added but builds no view rather than failing.
		assertNull(page.getView());
	}
}
