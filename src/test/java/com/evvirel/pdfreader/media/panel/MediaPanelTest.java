/*
 * Drives the reader activity under Robolectric over a sample issue written to disk, and checks
 * what each page offers. The checks cover which media buttons a page shows, what their popup rows
 * open, audio playback and its release on a page turn, and the gallery's paging and zoom. They
 * also cover the article screen's colour and font size, inline and full-screen video, and the
 * advertisers page. setUp builds a visible PDFActivity for the issue. The helpers turn pages, read
 * the panel's buttons, tap a button to get its popup rows, and take the next intent the reader
 * started.
 */
package com.evvirel.pdfreader.media.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evvirel.AppTestRunner;
import com.evvirel.Phone;
import com.evvirel.activities.AdvertisersActivity;
import com.evvirel.activities.GalleryActivity;
import com.evvirel.activities.HtmlActivity;
import com.evvirel.activities.PDFActivity;
import com.evvirel.activities.PlayerViewActivity;
import com.evvirel.pdfreader.LinkInfoExternal;
import com.evvirel.pdfreader.OpeningLink;
import com.evvirel.pdfreader.media.GalleryPagerAdapter;
import com.evvirel.pdfreader.media.YouTubeVideoView;
import com.evvirel.utils.Dependence;
import com.solteto.NstyleMan.R;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The media of the sample issue on the reader's pages, and the screens its items open. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class MediaPanelTest {

	/**
	 * Hash of the sample issue: it names the issue's folder, goes into the reader's intent, and
	 * comes back as the code parameter of the redirects and the advertisers URL.
	 */
	private static final String H = "a1b2c3d4e5f60718";
	/**
	 * Prefix expected for links opened from the media panel; the wrapped URL follows
	 * percent-encoded, then the session and code parameters.
	 */
	private static final String REDIRECT = "http://api.reader-service.example/v2/redirect.php?url=";

	private Application app;
	private String media;
	private PDFActivity reader;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		app = RuntimeEnvironment.getApplication();
		// The issue lives under the base directory, then the publication id, then the hash; media
		// keeps its media subfolder for the audio and article paths used below.
		String dir = Dependence.BASE_DIR + "nstyleman/" + H + "/";
		media = dir + "media/";
		// The issue is put on disk before the activity is built with its hash and publication id.
		Phone.issueOnDisk(H);
		Intent intent = new Intent(app, PDFActivity.class).putExtra("hash", H).putExtra("pub_id", "nstyleman");
		reader = Robolectric.buildActivity(PDFActivity.class, intent).setup().visible().get();
		Phone.run();
	}

	/**
	 * Sets the displayed page index and runs queued work, so the media panel is rebuilt for that
	 * page before buttons() reads it.
	 */
	private void turnTo(int page) throws Exception {
		reader.getReaderView().setDisplayedViewIndex(page);
		Phone.run();
	}

	/** The buttons shown for the displayed page, in their order. */
	private List<MediaButton> buttons() {
		// The panel's first child holds the page's MediaButtons; any other child view would fail
		// this cast.
		MediaGroup group = (MediaGroup) reader.mediaPanel.getChildAt(0);
		List<MediaButton> shown = new ArrayList<>();
		for (int i = 0; i < group.getChildCount(); i++) {
			shown.add((MediaButton) group.getChildAt(i));
		}
		return shown;
	}

	private List<String> buttonNames() {
		List<String> names = new ArrayList<>();
		for (MediaButton b : buttons()) {
			// Simple class names let a page's kinds and their order be compared as a list of
			// strings.
			names.add(b.getClass().getSimpleName());
		}
		return names;
	}

	/** Taps the page's button of that kind and returns the rows of the popup it shows. */
	private ViewGroup popup(Class<? extends MediaButton> kind) {
		// Clicks every button of the kind, not only the first; the popup read afterwards is the
		// latest one the application shadow recorded.
		for (MediaButton b : buttons()) {
			if (kind.isInstance(b)) {
				b.performClick();
			}
		}
		return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
	}

	private String openedUrl() {
		// Each call consumes the next activity started from the reader, so successive calls read
		// the intents in the order they were started.
		Intent browser = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		return browser.getDataString();
	}

	/** The open file behind a descriptor, so that the played file can be named. */
	private static String fileOf(FileDescriptor fd) {
		// Reads the descriptor's private int by reflection and resolves /proc/self/fd/<n>, which
		// links to the open file on Linux; on any failure the exception text is returned, so the
		// play assertion fails showing it.
		try {
			Field n = FileDescriptor.class.getDeclaredField("fd");
			n.setAccessible(true);
			return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + n.getInt(fd))).toString();
		} catch (Exception e) {
			return e.toString();
		}
	}

	@Test
	public void eachPageShowsItsMediaWhoseLinksVideosAndAudioOpen() throws Exception {
		// Index 0 has no media, so the panel's group is empty.
		assertEquals(Arrays.asList(), buttonNames());
		turnTo(1);
		assertEquals(Arrays.asList("UrlButton", "TextButton", "VideoButton", "AudioButton"), buttonNames());

		View row = popup(UrlButton.class).getChildAt(0);
		assertEquals("Magazine site", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
		row.performClick();
		// The site URL is percent-encoded as the url parameter, then the device id follows as
		// session and the issue hash as code.
		assertEquals(REDIRECT + "http%3A%2F%2Fwww.magazine-site.example&session=" + Dependence.DEVICE_ID + "&code=" + H, openedUrl());
		popup(VideoButton.class).getChildAt(0).performClick();
		assertEquals(REDIRECT + "https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3DsampleVid01&session=" + Dependence.DEVICE_ID
				+ "&code=" + H, openedUrl());

		// Makes a source given by descriptor compare by its file path, so it can match the media
		// info registered for the canonical path of the clip.
		DataSource.setFileDescriptorTransform((fd, offset) -> fileOf(fd));
		String page2 = new File(media + "audio/2.mp3").getCanonicalPath();
		// The shadow player needs registered info for a source; here the duration is 1000 ms and
		// the preparation delay 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(page2), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Records every player created, so the list index tells which tap made which player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		popup(AudioButton.class).getChildAt(0).performClick();
		Phone.run();
		MediaPlayer player = players.get(0);
		assertEquals("plays " + page2, DataSource.toDataSource(page2), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		View playPause = reader.mediaPanel.audioPlayer.findViewById(R.id.btnPlay);
		// The play button toggles: one tap pauses, the next resumes.
		playPause.performClick();
		assertFalse(player.isPlaying());
		playPause.performClick();
		assertTrue(player.isPlaying());

		// Leaving the page stops the clip and releases its player, which leaves the shadow in END.
		turnTo(2);
		assertFalse(player.isPlaying());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState()); // released
		assertEquals(Arrays.asList("GalleryButton"), buttonNames());

		// the clip tapped again starts anew; the earlier playing stops
		turnTo(1);
		// Two taps on the same row make players 2 and 3; only the newest keeps playing, so three
		// players exist in all.
		popup(AudioButton.class).getChildAt(0).performClick();
		popup(AudioButton.class).getChildAt(0).performClick();
		Phone.run();
		assertEquals(3, players.size());
		assertFalse(players.get(1).isPlaying());
		assertTrue(players.get(2).isPlaying());
	}

	@Test
	public void aLinkOrVideoWithItsOwnQueryReachesTheRedirectWhole() throws Exception {
		turnTo(1);
		// Both URLs carry their own query and one a fragment; getQueryParameter decodes, so the
		// test gets them back intact only if the reader encoded them whole.
		String link = "http://www.magazine-site.example/shop?item=7&size=m#top";
		String video = "https://www.youtube.com/watch?v=sampleVid01&t=30s";
		for (MediaButton b : buttons()) {
			if (b instanceof UrlButton) {
				((UrlButton) b).mediaAction(link);
				assertRedirectsTo(link);
			} else if (b instanceof VideoButton) {
				((VideoButton) b).mediaAction(video);
				assertRedirectsTo(video);
			}
		}
	}

	private void assertRedirectsTo(String url) {
		Uri redirect = Uri.parse(openedUrl());
		assertEquals(url, redirect.getQueryParameter("url"));
		assertEquals(Dependence.DEVICE_ID, redirect.getQueryParameter("session"));
		assertEquals(H, redirect.getQueryParameter("code"));
	}

	/**
	 * Reads the adapter's private pages list and takes the entry at the current item, which
	 * assumes one view per page in item order.
	 */
	private static View shownPage(ViewPager pager) throws Exception {
		Field pages = GalleryPagerAdapter.class.getDeclaredField("pages");
		pages.setAccessible(true);
		return (View) ((List<?>) pages.get(pager.getAdapter())).get(pager.getCurrentItem());
	}

	/** A field of a gallery page (its class is private to GalleryActivity). */
	private static Object field(View page, String name) throws Exception {
		// getField finds public fields only; setAccessible is still needed because the declaring
		// class is private.
		Field f = page.getClass().getField(name);
		f.setAccessible(true);
		return f.get(page);
	}

	private static Bitmap shownImage(ViewPager pager) throws Exception {
		return (Bitmap) field(shownPage(pager), "image");
	}

	/**
	 * Sends a down, five evenly spaced moves 20 ms apart, and an up at 120 ms, all at half the
	 * height; e.g. x0=900, x1=100 moves 160 px each step.
	 */
	private static void drag(View v, float x0, float x1) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y, 0));
	}

	/**
	 * Taps the image with that id in the first popup row, then builds the gallery from the intent
	 * the reader started.
	 */
	private ViewPager openGallery(int item) throws Exception {
		popup(GalleryButton.class).getChildAt(0).findViewById(item).performClick();
		Intent intent = shadowOf(reader).getNextStartedActivity();
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().visible().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
		// The pager is added to the layout later, so the test waits, with a limit of 10000, for
		// the first child to be a ViewPager; then it runs the queued work.
		assertTrue(Phone.runUntil(() -> layout.getChildAt(0) instanceof ViewPager, 10000));
		Phone.run();
		return (ViewPager) layout.getChildAt(0);
	}

	@Test
	public void anImageOpensTheGalleryOnItAndTheGalleryPages() throws Exception {
		turnTo(2);
		// Pages follow the folder's listing, so one of the two images is not the first page.
		ViewPager pager = openGallery(R.id.ivImage2);
		assertEquals(6, shownImage(pager).getWidth()); // look2.png is 6x8, look1.png 8x6
		pager = openGallery(R.id.ivImage1);
		// Two images give two pages.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(8, shownImage(pager).getWidth());

		int first = pager.getCurrentItem();
		int w = pager.getWidth();
		// From page 0 a drag from 90% to 10% of the width reaches page 1, and the reverse applies
		// from page 1; either way 1 - first is the other page.
		drag(pager, first == 0 ? w * 0.9f : w * 0.1f, first == 0 ? w * 0.1f : w * 0.9f);
		Phone.run();
		assertEquals(1 - first, pager.getCurrentItem());
		assertEquals(6, shownImage(pager).getWidth());

		// A double tap zooms in, and a zoomed image pans instead of paging. A page takes touches
		// once drawn; Robolectric draws no views, so the screen's draw is made here.
		View page = shownPage(pager);
		page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
		long t = SystemClock.uptimeMillis();
		// Two taps 150 ms apart at (50,50), each held 50 ms, form a double tap.
		for (long d : new long[] {0, 150}) {
			page.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d, MotionEvent.ACTION_DOWN, 50, 50, 0));
			page.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		}
		// A scale factor of 2 means the image is now shown at twice its size.
		assertEquals(2f, (float) field(page, "scaleFactor"), 0.01f);
		// Dragging back toward the first page leaves the pager where it was, because the zoomed
		// page takes the move as a pan.
		drag(pager, first == 0 ? w * 0.1f : w * 0.9f, first == 0 ? w * 0.9f : w * 0.1f);
		Phone.run();
		assertEquals(1 - first, pager.getCurrentItem());
	}

	/**
	 * The HTML last given to loadDataWithBaseURL, as the WebView shadow recorded it.
	 */
	private static String shownHtml(HtmlActivity html) {
		return shadowOf((WebView) html.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
	}

	private static int fontSize(HtmlActivity html) {
		return ((WebView) html.findViewById(R.id.webView)).getSettings().getDefaultFontSize();
	}

	@Test
	public void anArticleOpensAndKeepsItsTextColourAndSize() throws Exception {
		turnTo(1);
		for (MediaButton b : buttons()) {
			if (b instanceof TextButton) {
				b.performClick(); // a single article opens without a popup
			}
		}
		// The text button started the article screen directly; that intent is reused for both
		// builds below.
		Intent intent = shadowOf(reader).getNextStartedActivity();
		ActivityController<HtmlActivity> c = Robolectric.buildActivity(HtmlActivity.class, intent).setup();
		assertTrue(shownHtml(c.get()).contains("<h1>Spring colours</h1>"));

		shadowOf(c.get()).clickMenuItem(R.id.select_text_color);
		Dialog picker = ShadowDialog.getLatestDialog();
		ViewGroup swatches = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) swatches.getChildAt(2)).getChildAt(2).performClick(); // 0xFFD32F2F
		// Picking a swatch closes the dialog.
		assertFalse(picker.isShowing());
		// 0xFFD32F2F has red D3 = 211, green 2F = 47 and blue 2F = 47, so the page is reloaded
		// with that colour.
		assertTrue(shownHtml(c.get()).contains("color      = \"RGB(211,47,47)\""));

		// The size raised by the plus item must survive recreate().
		int size = fontSize(c.get());
		shadowOf(c.get()).clickMenuItem(R.id.plus);
		assertTrue(fontSize(c.get()) > size);
		size = fontSize(c.get());
		c.recreate();
		assertEquals(size, fontSize(c.get()));
		c.pause().stop().destroy();

		// A fresh activity for the same intent, built after the first is destroyed, still shows
		// the picked colour, so the colour outlives the instance.
		HtmlActivity again = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
		assertTrue(shownHtml(again).contains("color      = \"RGB(211,47,47)\""));
	}

	@Test
	public void anArticleWithAHashAndAPercentShowsWhole() throws Exception {
		String article = media + "html/sale.html";
		// The article holds a # and a %, which carry meaning in a URL; the shown HTML must start
		// with the markup unchanged and uncut.
		Files.write(Paths.get(article), "<p style=\"color:#336699\">50% off</p><p>coats</p>".getBytes("UTF-8"));
		Intent intent = new Intent(app, HtmlActivity.class).putExtra("url", article);
		String shown = shownHtml(Robolectric.buildActivity(HtmlActivity.class, intent).setup().get());
		assertTrue(shown.startsWith("<p style=\"color:#336699\">50% off</p><p>coats</p>"));
	}

	/**
	 * Presses at (5,5) and advances the main looper by one second without lifting, which is longer
	 * than the platform's long-press timeout.
	 */
	private static void longPress(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void aYouTubeLinkPlaysFullScreenAndHandsBackToTheReader() throws Exception {
		String video = "https://www.youtube.com/watch?v=sampleVid01";
		OpeningLink link = new OpeningLink(reader, reader.getReaderView());
		// A 300 by 40 link area counts as small, so the video opens in PlayerViewActivity with its
		// URL.
		link.open(new LinkInfoExternal(60, 560, 360, 600, video), new RectF(0, 0, 300, 40));
		Intent small = shadowOf(reader).getNextStartedActivity();
		assertEquals(PlayerViewActivity.class.getName(), small.getComponent().getClassName());
		assertEquals(video, small.getStringExtra("url"));

		// A large link area plays on the page; a long press takes it full screen.
		link.open(new LinkInfoExternal(60, 300, 360, 600, video), new RectF(0, 0, 300, 300));
		ViewGroup content = reader.getContentLayout();
		// The inline player is the view last added to the content layout.
		View inline = content.getChildAt(content.getChildCount() - 1);
		longPress(inline);
		// While full screen plays, the inline view is hidden, not removed.
		assertEquals(View.INVISIBLE, inline.getVisibility());
		// Full screen is started for a result, which is how the reader learns when it ends.
		ShadowActivity.IntentForResult full = shadowOf(reader).getNextStartedActivityForResult();
		assertEquals(PlayerViewActivity.class.getName(), full.intent.getComponent().getClassName());

		PlayerViewActivity player = Robolectric.buildActivity(PlayerViewActivity.class, full.intent).setup().get();
		ViewGroup frame = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		// A long press on the player's first view finishes the activity with the URL as its
		// result.
		longPress(frame.getChildAt(0));
		assertTrue(player.isFinishing());
		Intent result = shadowOf(player).getResultIntent();
		assertEquals(video, result.getStringExtra("url"));
		// Handing that result back to the reader shows the inline view again.
		shadowOf(reader).receiveResult(full.intent, shadowOf(player).getResultCode(), result);
		assertEquals(View.VISIBLE, inline.getVisibility());
	}

	@Test
	public void aVideoLinkCuesJustItsId() throws Exception {
		YouTubeVideoView view = new YouTubeVideoView(reader, 0, false);
		// The watch form with an extra t parameter and the short form both give the bare id.
		assertEquals("sampleVid01", view.getVideoId("https://www.youtube.com/watch?v=sampleVid01&t=30s"));
		assertEquals("sampleVid01", view.getVideoId("https://youtu.be/sampleVid01"));
	}

	@Test
	public void theAdvertisersPageOfTheIssueLoads() throws Exception {
		// The menu item starts AdvertisersActivity, which loads the page with the issue hash as
		// code and type advest.
		shadowOf(reader).clickMenuItem(R.id.btnCommercial);
		Intent intent = shadowOf(reader).getNextStartedActivity();
		AdvertisersActivity ads = Robolectric.buildActivity(AdvertisersActivity.class, intent).setup().get();
		WebView web = ads.findViewById(R.id.web_advertisers);
		assertEquals("http://api.magazine-service.example/v2/reader.api.php?code=" + H + "&type=advest",
				shadowOf(web).getLastLoadedUrl());
	}
}
