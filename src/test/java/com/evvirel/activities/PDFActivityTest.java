/*
 * Robolectric tests of the PDF reader on a portrait phone layout, with one test in landscape.
 * setUp puts issue H on disk through Phone.issueOnDisk and keeps its folder in dir. open launches
 * PDFActivity with the extras the archive passes and drains posted work. touch turns coordinates
 * into a tap or a horizontal swipe, and drawFrames draws the content layout off-screen so
 * drawing-driven motion advances. State across launches is checked through the static
 * PDFActivity.pages list and the issue's info.xml.
 */
package com.evvirel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evvirel.AppTestRunner;
import com.evvirel.Phone;
import com.evvirel.pdfreader.ReaderView;
import com.evvirel.pdfreader.media.BookmarkView;
import com.evvirel.pdfreader.media.PagesRibbon;
import com.evvirel.pdfreader.media.content.Article;
import com.evvirel.pdfreader.media.content.ParseXMLIndex;
import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;
import com.solteto.NstyleMan.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.PublisherServer;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class PDFActivityTest {

	private static final String H = "a1b2c3d4e5f60718";
	private String dir;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		// The issue's folder under the "nstyleman" publication, matching the pub_id extra that
		// open sends. info.xml, the .fty PDF, the cache previews and the contents file all live
		// here.
		dir = Dependence.BASE_DIR + "nstyleman/" + H + "/";
		Phone.issueOnDisk(H);
	}

	private static ActivityController<PDFActivity> open() throws Exception {
		return open(H);
	}

	/** As BaseArchiveActivity.openPdf starts the reader. */
	private static ActivityController<PDFActivity> open(String hash) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFActivity.class);
		intent.putExtra("hash", hash);
		intent.putExtra("pub_id", "nstyleman");
		ActivityController<PDFActivity> c = Robolectric.buildActivity(PDFActivity.class, intent).setup();
		// setup drives the activity to resumed. Phone.run then lets work it posted finish before a
		// test reads the reader's views.
		Phone.run();
		return c;
	}

	private static void touch(View v, float x0, float y, float x1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		// When x0 equals x1 no MOVE is sent, so the gesture is a tap at (x0, y). Otherwise one
		// MOVE at the midpoint makes a swipe; for example, 600 to 100 moves through 350.
		if (x0 != x1) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
		}
		// All three events share the down time t. MOVE is stamped 30 ms after it and UP 60 ms
		// after it.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y, 0));
	}

	/** The screen's frames for a while, as the phone draws them (Robolectric draws none itself). */
	private static void drawFrames(PDFActivity a, int frames) throws Exception {
		View v = a.getContentLayout();
		// The bitmap takes the view's laid-out size. A zero width or height would make
		// createBitmap throw, so this needs the view to be laid out.
		Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < frames; i++) {
			v.draw(canvas);
			// Runs whatever the draw posted before the next frame is drawn.
			Phone.run();
		}
	}

	@Test
	public void opensTheIssueTurnsPagesAndRemembersPageAndBookmark() throws Exception {
		ActivityController<PDFActivity> c = open();
		ReaderView rv = c.get().getReaderView();
		View page = rv.getDisplayedView();

		assertEquals(3, rv.getAdapter().getCount());
		assertEquals(0, rv.getDisplayedViewIndex());
		// A page view keeps the A4 point box of 595 x 842, so height divided by width is about
		// 1.415.
		assertEquals(842f / 595, (float) page.getHeight() / page.getWidth(), 0.01); // its MediaBox

		// A right-to-left swipe turns to the next page, index 1.
		touch(rv, 600, 500, 100);
		assertEquals(1, rv.getDisplayedViewIndex());
		c.get().bookmarkPanel.contentLayout.findViewById(R.id.btnBookmark).performClick();
		assertTrue(PDFActivity.pages.get(1).isBookmarked());
		// Destroying the reader writes the last page and the bookmarks into info.xml, so the file
		// is read only after destroy.
		c.pause().stop().destroy();
		assertTrue(ContentManager.readFile(dir + "info.xml").contains("<lastPage index=\"1\" />"));

		// Reopening restores page index 1 and its bookmark from info.xml. The next click clears
		// the bookmark, and destroy writes bookmark="false".
		c = open();
		assertEquals(1, c.get().getReaderView().getDisplayedViewIndex());
		assertTrue(PDFActivity.pages.get(1).isBookmarked());
		c.get().bookmarkPanel.contentLayout.findViewById(R.id.btnBookmark).performClick();
		c.pause().stop().destroy();
		assertTrue(ContentManager.readFile(dir + "info.xml").contains("<page index=\"1\" bookmark=\"false\" />"));
	}

	@Test
	public void aShorterIssueAfterALongerOneHasOnlyItsOwnPages() throws Exception {
		// The first launch fills the static pages list with three entries; the two-page issue must
		// replace them, not extend them.
		open().pause().stop().destroy(); // three pages
		String b = "b2c3d4e5f6071829"; // two pages; its page previews are borrowed
		Path to = Files.createDirectories(Paths.get(Dependence.BASE_DIR, "nstyleman", b, "cache"));
		for (int i = 0; i < 2; i++) {
			// Copies previews page0 and page1 of H into b's cache, so the reader finds previews
			// already made.
			Files.copy(Paths.get(dir, "cache", "page" + i + ".tmp"), to.resolve("page" + i + ".tmp"));
		}
		// The reader expects the PDF under the .fty name. resolveSibling places it in b's folder,
		// beside cache.
		Files.copy(Paths.get("stubs/data/nstyleman", b, b + ".pdf"), to.resolveSibling(b + ".fty"));
		PDFActivity a = open(b).get();
		assertEquals(2, a.getReaderView().getAdapter().getCount());
		assertEquals(2, PDFActivity.pages.size());
	}

	@Test
	public void anIssueWithoutItsFileShowsTheAlertWhoseButtonLeaves() throws Exception {
		// Without the .fty file the reader shows the not-found alert instead of pages.
		new File(dir + H + ".fty").delete();
		ActivityController<PDFActivity> c = open();
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(c.get().getString(R.string.magazine_files_not_found), String.valueOf(shadowOf(alert).getMessage()));
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.run();
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
	public void inLandscapeEachViewIsASpreadOfTwoPages() throws Exception {
		PDFActivity a = open().get();
		ReaderView rv = a.getReaderView();
		View spread = rv.getDisplayedView();
		assertEquals(0, rv.getDisplayedViewIndex()); // a blank left half and page 1
		// A spread is two page widths, 2 x 595 = 1190 points, over one page's height.
		assertEquals(842f / 1190, (float) spread.getHeight() / spread.getWidth(), 0.01);

		touch(rv, 1000, 300, 300);
		// In landscape the displayed index steps by two per spread. A further swipe on the last
		// spread leaves it at 2.
		assertEquals(2, rv.getDisplayedViewIndex()); // pages 2 and 3
		touch(rv, 1000, 300, 300);
		assertEquals(2, rv.getDisplayedViewIndex());
		// The left-hand button of the spread bookmarks its left page, index 1, and leaves the
		// right page, index 2, unmarked.
		a.bookmarkPanel.contentLayout.findViewById(R.id.btnBookmarkLandL).performClick();
		assertTrue(PDFActivity.pages.get(1).isBookmarked());
		assertFalse(PDFActivity.pages.get(2).isBookmarked());
	}

	@Test
	public void theContentsAndThePageStripJumpToTheirPage() throws Exception {
		PDFActivity a = open().get();
		ReaderView rv = a.getReaderView();
		shadowOf(a).clickMenuItem(R.id.btnContents);
		assertEquals(View.VISIBLE, a.contentList.getVisibility());
		// Lets the contents list lay out its rows, so getChildAt(2) is not null.
		Phone.run();
		a.contentList.performItemClick(a.contentList.getChildAt(2), 2, 2); // "Spring colours", page 2
		// Choosing an entry jumps to its page and hides the list.
		assertEquals(1, rv.getDisplayedViewIndex());
		assertEquals(View.GONE, a.contentList.getVisibility());

		a.bookmarkPanel.contentLayout.findViewById(R.id.btnMenu).performClick();
		assertTrue(a.pagesPanel.isVisible);
		// Twelve drawn frames let the previews strip settle before its position is recorded.
		drawFrames(a, 12);
		PagesRibbon strip = (PagesRibbon) a.pagesPanel.getChildAt(0);
		float shown = strip.getCurrentValue();
		// the three previews end at the right edge: there, on page 3's preview
		touch(strip, strip.getWidth() - strip.previewWidth, 50, strip.getWidth() - strip.previewWidth);
		assertEquals(2, rv.getDisplayedViewIndex());
		assertFalse(a.pagesPanel.isVisible);

		// opened again, the previews are where they were, ending at the right edge
		a.bookmarkPanel.contentLayout.findViewById(R.id.btnMenu).performClick();
		drawFrames(a, 12);
		// Reopened and settled, the strip comes back within 1 of the recorded position.
		assertEquals(shown, strip.getCurrentValue(), 1);
	}

	@Test
	public void theContentsKeepWholeTitlesAndComeOnceTheirFileDownloads() throws Exception {
		File toc = new File(dir + H + "_toc.xml");
		// Writes a title with an escaped ampersand into the contents file. The parser must return
		// the whole title, with the entity turned back into "&".
		Files.write(toc.toPath(), new String(Files.readAllBytes(toc.toPath()), StandardCharsets.UTF_8)
				.replace("Bright shirts and light jackets", "Shirts &amp; jackets").getBytes(StandardCharsets.UTF_8));
		// Reads the second article of the "Features" section.
		Article article = new ParseXMLIndex(H).indexHashMap.get("Features").get(1);
		assertEquals("Shirts & jackets", article.description);

		// Read offline with no contents file yet, then online again: the second tap shows them.
		toc.delete();
		PublisherServer.offline = true;
		// The reader's own AsyncTask keeps a private static EXECUTOR. Its completed-task count is
		// the only signal that a background contents fetch ended, so the count is read through
		// reflection.
		Field executor = com.evvirel.pdfreader.AsyncTask.class.getDeclaredField("EXECUTOR");
		executor.setAccessible(true);
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) executor.get(null);
		long done = tasks.getCompletedTaskCount();
		PDFActivity a = open().get();
		// Opening starts the first fetch, which fails because the server is offline and no
		// contents file exists.
		assertTrue(Phone.runUntil(() -> tasks.getCompletedTaskCount() > done, 10000));
		PublisherServer.offline = false;
		shadowOf(a).clickMenuItem(R.id.btnContents);
		// Back online, the first menu tap starts a second fetch. Once that fetch completes, the
		// next tap shows the list.
		assertTrue(Phone.runUntil(() -> tasks.getCompletedTaskCount() > done + 1, 10000));
		shadowOf(a).clickMenuItem(R.id.btnContents);
		assertEquals(View.VISIBLE, a.contentList.getVisibility());
	}

	@Test
	public void aBookmarkMovedToAnotherPageShowsThatPagesMark() throws Exception {
		PDFActivity a = open().get();
		PDFActivity.pages.get(1).setBookmark(true);
		// The view is made for page 0 and then pointed at page 1 by update. Its background must
		// follow page 1's bookmark, which was just set.
		BookmarkView mark = new BookmarkView(a, 0);
		mark.update(1);
		assertEquals(R.drawable.bookmark_press, shadowOf(mark.getBackground()).getCreatedFromResId());
		// The click clears page 1's bookmark, and the drawable switches back to the plain mark.
		mark.performClick();
		assertFalse(PDFActivity.pages.get(1).isBookmarked());
		assertEquals(R.drawable.bookmark, shadowOf(mark.getBackground()).getCreatedFromResId());
	}

	@Test
	public void aLinkOpensTheBrowserAndBackAsksBeforeLeaving() throws Exception {
		PDFActivity a = open().get();
		View page = a.getReaderView().getDisplayedView();
		// k converts PDF points to view pixels. The tap at 200 x 260 points, measured from the
		// page view's left and top, falls inside the link rectangle.
		float k = page.getWidth() / 595f; // the link's rect: 60..360 x 242..282 points from the top
		touch(a.getReaderView(), page.getLeft() + 200 * k, page.getTop() + 260 * k, page.getLeft() + 200 * k);
		// Robolectric records the link's ACTION_VIEW intent instead of starting the browser.
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://www.magazine-site.example"), browser.getData());

		// Back asks first. The negative button keeps the reader open, while back again with the
		// positive button finishes it.
		a.onBackPressed();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.run();
		assertFalse(a.isFinishing());
		a.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.run();
		assertTrue(a.isFinishing());
	}
}
