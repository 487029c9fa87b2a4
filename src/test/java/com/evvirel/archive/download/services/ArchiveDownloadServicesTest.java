/*
 * Tests the issue download pipeline: zip download, unpacking, page caching and the broadcasts that
 * report each step. PublisherServer's static switches (offline, ignoreRange, chunked) shape the
 * server's answers. record stores every broadcast on INTENT_BROADCAST_RECEIVER, and types reads
 * their "type" extras in arrival order. ready polls for READY_FOR_READING, and assertReadyOnDisk
 * checks the finished files. Tests drive DownloadButtonFunctions, the service, or DownloadTask
 * directly.
 */
package com.evvirel.archive.download.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.evvirel.AppTestRunner;
import com.evvirel.Phone;
import com.evvirel.activities.ArchivePhoneActivity;
import com.evvirel.activities.BaseArchiveActivity;
import com.evvirel.archive.DownloadButtonFunctions;
import com.evvirel.archive.download.http.AndroidHttpClient;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.ConfigUtils;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.ExplicitFromImplicitIntent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.PublisherServer;

@RunWith(AppTestRunner.class)
public class ArchiveDownloadServicesTest {

	private static final String FREE = "a1b2c3d4e5f60718";
	/**
	 * The archive address for FREE. Its hashCode is also the key under which ConfigUtils stores an
	 * unfinished download.
	 */
	private static final String URL = "https://api.reader-service.example/v2/issues.api.php?code=" + FREE + "&type=zip";
	private static final String[] PAID = {"b2c3d4e5f6071829", "c3d4e5f60718293a"};

	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Passed wherever DownloadButtonFunctions takes a page map; the test never fills it.
	 */
	private final Map<String, Fragment> pages = new HashMap<>();
	private Application app;
	private IssueInfo issue;
	private String dir;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		app = RuntimeEnvironment.getApplication();
		dir = Dependence.BASE_DIR + Dependence.PUB_ID + "/" + FREE + "/";
	}

	/** The archive screen opened, with the download broadcasts recorded from then on. */
	private void openArchive() throws Exception {
		// The receiver is registered before the archive opens, so broadcasts sent while opening
		// are caught too.
		record(null);
		Phone.openArchive();
		issue = PublicationAPI.getInstance().getIssueById(FREE);
	}

	private void record(final Runnable also) {
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
				// Runs at each delivery, so a caller can sample state at every broadcast.
				if (also != null) {
					also.run();
				}
			}
		}, new IntentFilter(Dependence.INTENT_BROADCAST_RECEIVER));
	}

	private List<Integer> types() {
		List<Integer> types = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// A broadcast without a type extra is listed as -1.
			types.add(intent.getIntExtra("type", -1));
		}
		return types;
	}

	private boolean ready() throws Exception {
		return Phone.runUntil(() -> issue.getStatusOfIssue() == IssueInfo.READY_FOR_READING, 20000);
	}

	private void assertReadyOnDisk() {
		// The ready state has the PDF as .fty, three non-empty page previews and the media index.
		// The downloaded .zip must be gone after unpacking.
		assertTrue(new File(dir + FREE + ".fty").isFile());
		for (int i = 0; i < 3; i++) {
			assertTrue(new File(dir + "cache/page" + i + ".tmp").length() > 0);
		}
		assertTrue(new File(dir + "media/mmedia.xml").isFile());
		assertFalse(new File(dir + FREE + ".zip").exists());
	}

	@Test
	public void theArchiveDownloadsAnIssueThroughDecompressAndCachingToReadyAndReportsIt() throws Exception {
		// This test opens the archive itself and registers the receiver only once the issue
		// exists, because the sampler below reads issue.getStatusOfIssue and needs issue set.
		BaseArchiveActivity archive = Robolectric.buildActivity(ArchivePhoneActivity.class).setup().get();
		assertTrue(Phone.runUntil(() -> PublicationAPI.getInstance().getIssueById(FREE) != null, 10000));
		issue = PublicationAPI.getInstance().getIssueById(FREE);
		List<Integer> statuses = new ArrayList<>();
		record(() -> statuses.add(issue.getStatusOfIssue()));
		// Counts the completion reports PublisherServer already holds for FREE, so exactly one
		// more can be required.
		int reports = Collections.frequency(PublisherServer.contentDone, FREE);

		archive.onButtonLoad(issue);

		assertTrue(ready());
		int decompress = statuses.indexOf(IssueInfo.DECOMPRESS);
		// From the sampled statuses: the first is DOWNLOADING, DECOMPRESS comes later, and CACHING
		// comes after DECOMPRESS.
		assertTrue(statuses.indexOf(IssueInfo.DOWNLOADING) == 0 && decompress > 0);
		assertTrue(statuses.indexOf(IssueInfo.CACHING) > decompress);
		assertReadyOnDisk();
		assertEquals(reports + 1, Collections.frequency(PublisherServer.contentDone, FREE));
	}

	@Test
	public void aRunningDownloadPausesQuietlyAndResumes() throws Exception {
		openArchive();
		List<Runnable> held = new CopyOnWriteArrayList<>();
		// New AsyncTasks queue their work in held instead of running, so the download's transfer
		// is caught before it starts.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		DownloadButtonFunctions.downloadPdfArchive(app, issue, pages);
		assertTrue(Phone.runUntil(() -> !held.isEmpty(), 10000));

		DownloadButtonFunctions.pauseDownloading(app, issue, pages);
		Phone.run();
		// Restores the normal executor before the held transfer runs, so tasks it starts run
		// normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.get(0).run(); // the transfer the pause cut off
		Phone.run();

		// The transfer cut off by the pause ends with a type 9 broadcast whose error_info is empty
		// and with no toast. The issue stays paused, and its partial .zip.smartreader file is kept
		// for resuming.
		assertEquals("", broadcasts.get(types().indexOf(9)).getStringExtra("error_info"));
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertEquals(IssueInfo.PAUSE_OF_DOWNLOADING, issue.getStatusOfIssue());
		assertTrue(new File(dir + FREE + ".zip.smartreader").exists());

		DownloadButtonFunctions.continueProcess(app, issue);
		assertTrue(ready());
		assertReadyOnDisk();
	}

	/** The issue's archive as the server sends it. */
	private static byte[] archive() throws Exception {
		AndroidHttpClient client = AndroidHttpClient.newInstance("test");
		// Fetches the archive bytes the same way the app's HTTP client does, then closes the
		// client.
		byte[] zip = EntityUtils.toByteArray(client.execute(new HttpGet(URL)).getEntity());
		client.close();
		return zip;
	}

	/** Writes bytes to the issue's folder under name. */
	private File put(String name, byte[] bytes) throws Exception {
		File file = new File(dir + name);
		// Creates the issue folder before the first write into it.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}

	/** Asks the service to unpack the issue's archive (type 18), the media one when media is true. */
	private void unzip(boolean media) throws Exception {
		// ExplicitFromImplicitIntent turns the service action into an explicit intent. Phone.run
		// then lets the service pick it up.
		app.startService(ExplicitFromImplicitIntent.createExplicitFromImplicitIntent(app, new Intent(Dependence.INTENT_SERVICE)
				.putExtra("type", 18).putExtra("task_hash", FREE).putExtra("task_pubid", Dependence.PUB_ID).putExtra("unzip_type", media)));
		Phone.run();
	}

	@Test
	public void theServiceRestoresAnUnfinishedDownloadPausedAndResumesItWithRange() throws Exception {
		// a previous run got half of the archive (a Range request goes on from there) and stored its URL
		byte[] zip = archive();
		// Keeps the first half of the bytes under the partial-download name; for a 10000-byte
		// archive, that is 5000 bytes.
		File part = put(FREE + ".zip.smartreader", Arrays.copyOf(zip, zip.length / 2));
		ConfigUtils.storeURL(app, URL.hashCode(), URL);

		openArchive();
		// The condition is never true, so this only runs the app for 1500 ms to give the restore
		// its time. The result is ignored.
		Phone.runUntil(() -> false, 1500);

		// The first broadcast carries the stored URL. No type 0 broadcast arrives, and the partial
		// file keeps its half, so the restore waits paused.
		assertEquals(URL, broadcasts.get(0).getStringExtra("url"));
		assertFalse(types().contains(0));
		assertEquals(zip.length / 2, part.length());

		DownloadButtonFunctions.continueProcess(app, issue);
		assertTrue(ready());
		assertReadyOnDisk();
	}

	@Test
	public void aDownloadThatLosesTheServerEndsInTheErrorBroadcast() throws Exception {
		openArchive();
		// Going offline only after opening makes only the download fail.
		PublisherServer.offline = true;

		DownloadButtonFunctions.downloadPdfArchive(app, issue, pages);

		assertTrue(Phone.runUntil(() -> types().contains(9), 10000));
		String error = broadcasts.get(types().indexOf(9)).getStringExtra("error_info");
		// The error text is not empty, the toast shows it after "Error: ", and no .zip is left
		// behind.
		assertFalse(error.isEmpty());
		assertEquals("Error: " + error, ShadowToast.getTextOfLatestToast());
		assertFalse(new File(dir + FREE + ".zip").exists());
	}

	@Test
	public void aResumeFromAServerThatIgnoresRangeWritesTheArchiveAfresh() throws Exception {
		byte[] zip = archive();
		put(FREE + ".zip.smartreader", Arrays.copyOf(zip, zip.length / 2));
		// The server answers the Range request with the whole body. The ready files prove the
		// archive was written from the start rather than appended to the half already on disk.
		PublisherServer.ignoreRange = true;
		openArchive();

		DownloadButtonFunctions.downloadPdfArchive(app, issue, pages);

		assertTrue(ready());
		assertReadyOnDisk();
	}

	@Test
	public void aDownloadOfUnknownLengthEndsReadyWithNoErrorReport() throws Exception {
		// With chunked answers the server sends no length, yet the download must finish without a
		// type 9 error.
		PublisherServer.chunked = true;
		openArchive();

		DownloadButtonFunctions.downloadPdfArchive(app, issue, pages);

		assertTrue(ready());
		assertReadyOnDisk();
		assertFalse(types().contains(9));
	}

	@Test
	public void aCancelledDownloadStopsCopying() throws Exception {
		String media = "https://api.reader-service.example/v2/media.api.php?code=" + FREE + "&type=mmzip2";
		// the network check after the first chunk holds the transfer until the task is cancelled
		final AtomicInteger checks = new AtomicInteger();
		Context held = new ContextWrapper(app) {
			@Override
			public Object getSystemService(String name) {
				// The second getSystemService call blocks on a latch that nobody counts down. Only
				// an interrupt frees it.
				if (checks.incrementAndGet() == 2) {
					try {
						new CountDownLatch(1).await();
					} catch (InterruptedException e) {
						// cancel(true) interrupts the transfer's thread
					}
				}
				return super.getSystemService(name);
			}
		};
		// The task writes into dir through the blocking context, so it stalls after its first
		// chunk.
		DownloadTask task = new DownloadTask(held, media, dir, null, FREE, Dependence.PUB_ID, true);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Waits until the task is blocked mid-transfer before cancelling it.
		assertTrue(Phone.runUntil(() -> checks.get() == 2, 10000));

		task.cancel(true);

		assertTrue(Phone.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10000));
		// At most 2048 bytes reached the partial media file, so copying stopped after the cancel
		// instead of going on.
		assertTrue(new File(dir + FREE + "_media.zip.smartreader").length() <= 2048);
	}

	@Test
	public void downloadsLostOfflineFreeTheirSlotsAndWaitPausedToBeContinued() throws Exception {
		openArchive();
		PublisherServer.offline = true;
		// Three downloads all fail offline, each sending a type 9 broadcast. Resuming FREE then
		// succeeds, so the failed downloads did not keep their slots.
		DownloadButtonFunctions.downloadPdfArchive(app, issue, pages);
		for (String hash : PAID) {
			DownloadButtonFunctions.downloadPdfArchive(app, PublicationAPI.getInstance().getIssueById(hash), pages);
		}
		assertTrue(Phone.runUntil(() -> Collections.frequency(types(), 9) == 3, 20000));
		PublisherServer.offline = false;

		DownloadButtonFunctions.continueProcess(app, issue);

		assertTrue(ready());
	}

	@Test
	public void twoDownloadsAtOnceLeaveNoStoredURLBehind() throws Exception {
		openArchive();
		IssueInfo other = PublicationAPI.getInstance().getIssueById(PAID[0]);

		DownloadButtonFunctions.downloadPdfArchive(app, issue, pages);
		DownloadButtonFunctions.downloadPdfArchive(app, other, pages);

		assertTrue(ready());
		// Once both downloads are ready, the stored URL list is empty, so each finished download
		// removed its own entry.
		assertTrue(Phone.runUntil(() -> other.getStatusOfIssue() == IssueInfo.READY_FOR_READING
				&& ConfigUtils.getURLArray(app).isEmpty(), 20000));
	}

	@Test
	public void aBrokenArchiveIsKeptAndNotReportedUnpacked() throws Exception {
		byte[] zip = archive();
		// Half of the archive is placed where a finished download would be.
		File broken = put(FREE + ".zip", Arrays.copyOf(zip, zip.length / 2));
		record(null);

		unzip(false);

		// A type 17 broadcast arrives. The broken file still exists 3000 ms later, since runUntil
		// returns false, and no type 10 broadcast is sent.
		assertTrue(Phone.runUntil(() -> types().contains(17), 5000));
		assertFalse(Phone.runUntil(() -> !broken.exists(), 3000));
		assertFalse(types().contains(10));
	}

	@Test
	public void aMediaFileWithoutAnExtensionIsUnpackedAsAFile() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Builds in memory a media archive holding one entry with no extension, "notes/readme".
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("notes/readme"));
			zip.write("spring".getBytes("UTF-8"));
		}
		put(FREE + "_media.zip", bytes.toByteArray());

		unzip(true);

		// The entry must come out as a file at media/notes/readme, not as a folder.
		assertTrue(Phone.runUntil(() -> new File(dir + "media/notes/readme").isFile(), 5000));
	}
}
