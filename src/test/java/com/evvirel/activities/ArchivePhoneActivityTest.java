/*
 * Tests the phone archive screen end to end under AppTestRunner against PublisherServer, with
 * Phone supplying the device's services and running the looper and the started services. Each test
 * begins from Phone.start's first-launch state and opens the archive through open(), which waits
 * for the catalogue. It then drives menu taps, buttons and raw touch events. It checks the pager's
 * titles, the button backgrounds, dialogs, toasts and files on disk. Helpers read the activity's
 * pager and mPageReferenceMap directly, so these tests depend on those fields.
 */
package com.evvirel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvirel.AppTestRunner;
import com.evvirel.Phone;
import com.evvirel.archive.pager.IssueFragmentPhone;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.Dependence;
import com.solteto.NstyleMan.R;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.PublisherServer;

/** The phone archive as the splash opens it, against the publisher's server stand-in. */
@RunWith(AppTestRunner.class)
public class ArchivePhoneActivityTest {

	/**
	 * FREE is the older of the two 2025 issues, at pager page 1 once 2025 is shown. The test data
	 * lets it download without payment.
	 */
	private static final String FREE = "a1b2c3d4e5f60718";
	private static final String WINTER = "c3d4e5f60718293a"; // the only issue of the newest year

	/**
	 * Kept so tests can move the archive through pause, stop, restart and destroy.
	 */
	private ActivityController<ArchivePhoneActivity> controller;
	private ArchivePhoneActivity archive;

	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	/** Opens the archive as SplashActivity does and waits for its issues. */
	private void open() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArchivePhoneActivity.class)
				.putExtra("pubId", Dependence.PUB_ID);
		controller = Robolectric.buildActivity(ArchivePhoneActivity.class, intent).setup();
		archive = controller.get();
		// Polls until a year is chosen and the pager has pages. If 10 seconds pass first, the test
		// fails with "catalogue".
		assertTrue("catalogue", Phone.runUntil(() -> archive.getCurrentYear() != null && pages() > 0, 10000));
	}

	private int pages() {
		return archive.pager.getAdapter().getCount();
	}

	private String title(int page) {
		return String.valueOf(archive.pager.getAdapter().getPageTitle(page));
	}

	private View page(String hash) {
		// The map is keyed by issue hash. The result is null when the archive holds no page for
		// that hash or its fragment has no view.
		Fragment fragment = archive.mPageReferenceMap.get(hash);
		return fragment == null ? null : fragment.getView();
	}

	private void showYear2025() throws Exception {
		// Group 1 lists the years newest first, so child 1 is the second-newest year, 2025 in this
		// catalogue.
		Phone.tapMenu(archive, 1, 1); // years, newest first
		Phone.run();
		assertEquals("2025", archive.getCurrentYear());
		assertEquals(2, pages());
	}

	private static IssueInfo issue(String hash) {
		return PublicationAPI.getInstance().getIssueById(hash);
	}

	private static String latestAlert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : String.valueOf(shadowOf(alert).getMessage());
	}

	@Test
	public void theCatalogueShowsTheNewestYearWithCoversAndTheMenuSwitchesYears() throws Exception {
		open();

		assertEquals("2026", archive.getCurrentYear());
		assertEquals(1, pages());
		assertEquals("3, 1/2026", title(0));
		// Phone.start leaves the server unpaid, so the only 2026 issue shows the pay background.
		assertEquals(R.drawable.ic_pay, shadowOf(archive.findViewById(R.id.btnRead).getBackground()).getCreatedFromResId());
		// The cover arrives asynchronously, so the test polls until the ImageView holds a bitmap.
		assertTrue("cover", Phone.runUntil(() -> {
			ImageView cover = page(WINTER).findViewById(R.id.issueImageView);
			return ((BitmapDrawable) cover.getDrawable()).getBitmap() != null;
		}, 10000));
		assertEquals("Knitwear, boots and accessories",
				((TextView) page(WINTER).findViewById(R.id.issue_hash_text_view)).getText().toString());
		assertTrue("preview", Phone.runUntil(() -> new File(Dependence.BASE_DIR + Dependence.PUB_ID + "/preview/" + WINTER + "_toc.html").isFile(), 10000));

		showYear2025();
		assertEquals("2, 9/2025", title(0)); // newest first
		assertEquals("1, 3/2025", title(1));
		// Page 1 of 2025 is FREE, not yet downloaded, so its button shows the download background.
		archive.pager.setCurrentItem(1);
		assertEquals(R.drawable.ic_download, shadowOf(archive.findViewById(R.id.btnRead).getBackground()).getCreatedFromResId());

		// A child of -1 taps the group itself. With no favourites, an alert appears and the shown
		// year stays 2025.
		Phone.tapMenu(archive, 2, -1); // favourites: none yet
		assertEquals(archive.getString(R.string.unable_to_load_favorites), latestAlert());
		assertEquals("2025", archive.getCurrentYear());
	}

	@Test
	public void aFreeIssueDownloadsOpensInTheReaderBecomesAFavouriteAndIsDeleted() throws Exception {
		open();
		showYear2025();
		archive.pager.setCurrentItem(1);
		View read = archive.findViewById(R.id.btnRead);

		read.performClick();
		// The status changes inside the click itself, before any looper turn or service run.
		assertEquals(IssueInfo.DOWNLOADING, issue(FREE).getStatusOfIssue());
		shadowOf(archive).clickMenuItem(R.id.btnRefresh);
		// A refresh is refused with an alert while the download is still in progress.
		assertEquals(archive.getString(R.string.unable_to_refresh), latestAlert());
		assertTrue("ready", Phone.runUntil(() -> issue(FREE).getStatusOfIssue() == IssueInfo.READY_FOR_READING, 20000));
		assertEquals(R.drawable.ic_read, shadowOf(read.getBackground()).getCreatedFromResId());

		read.performClick();
		// Only the intent is read; the reader activity is never built here.
		Intent reader = shadowOf(archive).getNextStartedActivity();
		assertEquals(PDFActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(FREE, reader.getStringExtra("hash"));

		// the archive goes to the back; the reader stores its favourite mark; the archive comes back
		controller.pause().stop();
		// While the archive is stopped, the test writes the flag the reader would store. Resuming
		// then lets the archive see it.
		archive.getSharedPreferences("PublishlikePrefs", Context.MODE_PRIVATE).edit().putBoolean("favorite", true).commit();
		controller.restart().resume();
		Phone.tapMenu(archive, 2, -1);
		// "fav" is the value getCurrentYear reports while favourites are shown.
		assertEquals("fav", archive.getCurrentYear());
		assertEquals(1, pages());
		assertEquals("1, 3/2025", title(0));

		// a long press on the cover asks, then deletes
		View cover = page(FREE).findViewById(R.id.issueImageView);
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent. Idling the looper for a second lets the long-press timeout
		// fire with no ACTION_UP to cancel it.
		cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(archive.getString(R.string.delete_issue), String.valueOf(shadowOf(ask).getMessage()));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the looper and services so the deletion's posted work completes before the checks.
		Phone.run();

		assertEquals(IssueInfo.READY_FOR_DOWNLOADING, issue(FREE).getStatusOfIssue());
		assertFalse(new File(Dependence.BASE_DIR + Dependence.PUB_ID + "/" + FREE + "/" + FREE + ".fty").exists());
		assertEquals(archive.getString(R.string.issue_deleted), ShadowToast.getTextOfLatestToast());
		// Deleting the only favourite leaves none, so the archive falls back to the newest year.
		assertEquals("2026", archive.getCurrentYear()); // no favourite left
	}

	/** A double tap on the issue's cover opens its big cover, once the image has come. */
	private Dialog bigCover(String hash) throws Exception {
		View cover = page(hash).findViewById(R.id.issueImageView);
		long now = SystemClock.uptimeMillis();
		// Two down and up pairs 100 ms apart, all at one point, so the gesture counts as a double
		// tap.
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
		for (int i = 0; i < actions.length; i++) {
			cover.dispatchTouchEvent(MotionEvent.obtain(now, now + 100 * i, actions[i], 10, 10, 0));
		}
		// The dialog is already open after the taps; only its image loads later, which the poll
		// below waits for.
		Dialog dialog = ShadowDialog.getLatestDialog();
		ImageView image = dialog.findViewById(R.id.bigCoverImageView);
		assertTrue("big cover", Phone.runUntil(() -> image.getDrawable() != null
				&& ((BitmapDrawable) image.getDrawable()).getBitmap() != null, 10000));
		return dialog;
	}

	@Test
	public void aDoubleTapShowsTheBigCoverWhichIsKeptForOffline() throws Exception {
		open();
		bigCover(WINTER).dismiss();
		// BASE_DIR already ends in "/", so the path has a doubled slash, which File accepts.
		assertTrue(new File(Dependence.BASE_DIR + "/" + Dependence.PUB_ID + "/bigCover/" + WINTER).isFile());

		// The second open runs with the server offline, so the picture must come from the bigCover
		// file saved by the first.
		PublisherServer.offline = true;
		Dialog dialog = bigCover(WINTER);
		assertTrue(dialog.isShowing());
	}

	@Test
	public void refreshReloadsTheCatalogueAndTheHelpAndAboutDialogsOpen() throws Exception {
		open();
		IssueInfo before = issue(WINTER);
		MenuItem refresh = shadowOf(archive).getOptionsMenu().findItem(R.id.btnRefresh);

		shadowOf(archive).clickMenuItem(R.id.btnRefresh);
		// The refresh item stays disabled while the reload runs. Polling until it is enabled again
		// waits for the reload to finish.
		assertFalse(refresh.isEnabled());
		assertTrue("refreshed", Phone.runUntil(refresh::isEnabled, 10000));

		// The reload builds new IssueInfo objects, so the old reference is no longer the one
		// stored.
		assertNotSame(before, issue(WINTER));
		assertEquals("2026", archive.getCurrentYear());
		assertEquals("3, 1/2026", title(0));
		assertEquals(View.VISIBLE, archive.pager.getVisibility());

		Phone.tapMenu(archive, 4, -1);
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertNotNull(help.findViewById(R.id.btnCloseHelp));
		Phone.tapMenu(archive, 5, -1);
		// The about dialog is a DialogFragment, so a looper turn is needed before
		// findFragmentByTag can see it.
		Phone.run();
		Dialog about = ((android.support.v4.app.DialogFragment) archive.getSupportFragmentManager()
				.findFragmentByTag("dialog")).getDialog();
		assertTrue(about.isShowing());
		assertEquals("http://www.magazine-site.example",
				((TextView) about.findViewById(R.id.tvMemberSite)).getText().toString());
	}

	@Test
	public void aPageTheSystemRecreatesAfterTheProcessDiedStaysEmpty() throws Exception {
		open();
		Field list = IssueFragmentPhone.class.getDeclaredField("issuesInfo");
		list.setAccessible(true);
		// Clearing the fragment's static issue list mimics a new process in which only the saved
		// arguments survive.
		list.set(null, null); // the process died; the system recreates the page from its arguments
		Bundle arguments = new Bundle();
		arguments.putInt("position", 0);
		Fragment page = Fragment.instantiate(archive, IssueFragmentPhone.class.getName(), arguments);

		// commitNow runs the transaction synchronously, so the checks below see the fragment's
		// created state.
		archive.getSupportFragmentManager().beginTransaction().add(page, "restored").commitNow();

		assertTrue(page.isAdded());
		assertNull(page.getView());
	}

	@Test
	public void offlineTheSavedCatalogueShowsAfterTheNoConnectionAlert() throws Exception {
		open();
		controller.pause().stop().destroy();
		Field instance = PublicationAPI.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Dropping the singleton makes the next open load the catalogue anew, from the saved file
		// when offline.
		instance.set(null, null); // a new start of the app
		PublisherServer.offline = true;
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, NetworkUtils.isNetworkAvailable reports false.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Clears earlier alerts so latestAlert can only return one shown by this second open.
		ShadowAlertDialog.reset();

		open();

		assertEquals(archive.getString(R.string.internet_connection_disable), latestAlert());
		assertEquals("2026", archive.getCurrentYear());
		assertEquals("3, 1/2026", title(0));
		// Three issues in total: the one 2026 issue and the two 2025 ones, now read from the saved
		// catalogue.
		assertEquals(3, PublicationAPI.getInstance().getAllCurrentIssues().size());
	}
}
