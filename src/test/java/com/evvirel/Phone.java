package com.evvirel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.android.vending.billing.BillingServiceStandIn;
import com.evvirel.activities.BaseArchiveActivity;
import com.evvirel.archive.DownloadButtonFunctions;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.ExplicitFromImplicitIntent;
import com.solteto.NstyleMan.R;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.PublisherServer;

/**
 * The phone's part under Robolectric: the services it holds, and running the app's services as
 * Android does. start() begins each test as a first start: no saved files, no catalogue in
 * memory, the server online and unpaid.
 */
public final class Phone {

	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	/** Issues as the download chain left them, each downloaded once for the run. */
	private static final Map<String, Path> downloaded = new HashMap<>();

	private Phone() {
	}

	public static void start() throws Exception {
		PublisherServer.offline = false;
		PublisherServer.paid = false;
		PublisherServer.ignoreRange = false;
		PublisherServer.chunked = false;
		BillingServiceStandIn.paid = false;
		services.clear();
		holdServices();
		Field instance = PublicationAPI.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ContentManager.deleteFile(Dependence.BASE_DIR);
		ContentManager.checkDir(Dependence.BASE_DIR);
		Dependence.changePubId("nstyleman");
	}

	/** What a phone holds: Play's billing service and the push service's package. */
	public static void holdServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending");
		IBinder binder = Robolectric.setupService(BillingServiceStandIn.class).onBind(bind);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), binder);
		PackageInfo push = new PackageInfo();
		push.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(push);
	}

	/** Runs the main looper and the started services until the condition holds; false on timeout. */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			run();
		}
		return true;
	}

	/** One turn: the main looper runs what is due, each started service gets its intent. */
	public static void run() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() == null) {
				continue; // Android starts no service from an implicit intent
			}
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, services.size());
		}
		Thread.sleep(20);
	}

	/** Taps a group of the archive's side menu, or with a child (>= 0) an entry it lists. */
	public static void tapMenu(BaseArchiveActivity archive, int group, int child) {
		ExpandableListView list = (ExpandableListView) ((ViewGroup) archive.findViewById(R.id.LinearLayout1)).getChildAt(0);
		list.expandGroup(group);
		long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
				: ExpandableListView.getPackedPositionForChild(group, child);
		list.performItemClick(null, list.getFlatListPosition(packed), 0);
	}

	/** What the archive screen does before a download: the catalogue loaded, the download service started (type 2). */
	public static void openArchive() throws Exception {
		PublicationAPI api = PublicationAPI.getInstance();
		api.getPublicationList();
		api.loadIssuesByPublication(Dependence.PUB_ID, null);
		Application app = RuntimeEnvironment.getApplication();
		app.startService(ExplicitFromImplicitIntent.createExplicitFromImplicitIntent(app,
				new Intent(Dependence.INTENT_SERVICE).putExtra("type", 2)));
		run();
	}

	/**
	 * Puts the issue on disk, ready to read, as the archive downloads it (openArchive, then the
	 * issue's download). Done once for the run; later
	 * calls put back a copy.
	 */
	public static void issueOnDisk(final String hash) throws Exception {
		Path dir = Paths.get(Dependence.BASE_DIR, Dependence.PUB_ID, hash);
		if (downloaded.containsKey(hash)) {
			copy(downloaded.get(hash), dir);
			return;
		}
		openArchive();
		final IssueInfo issue = PublicationAPI.getInstance().getIssueById(hash);
		DownloadButtonFunctions.downloadPdfArchive(RuntimeEnvironment.getApplication(), issue, new HashMap<>());
		if (!runUntil(() -> issue.getStatusOfIssue() == IssueInfo.READY_FOR_READING, 20000)) {
			throw new AssertionError("issue " + hash + " did not download");
		}
		Path copy = Files.createTempDirectory("issue");
		copy(dir, copy);
		downloaded.put(hash, copy);
	}

	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path q = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(q);
				} else {
					Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
