/*
 * Launches the app under Robolectric as a device would and saves a PNG of each screen it reaches.
 * The single test sets phone or tablet qualifiers, launches the package's launch intent, then
 * loops on Phone.run. Whenever the app starts an activity, the current one is photographed,
 * finished activities are torn down, and the new one is built. The running list holds every live
 * controller for that teardown. The loop stops once no activity has started for SETTLE_SECONDS.
 */
package com.evvirel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does: the Application of the manifest, then its MAIN/LAUNCHER
 * activity, then each activity that the app starts, with the main looper running. A PNG of every
 * screen reached goes to target/screens/. -Dscreen=tablet gives a tablet-sized screen.
 * Run with: mvn test -Dtest=StartApp [-Dscreen=tablet]
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Robolectric qualifiers: a 360 by 640 dp portrait phone at xhdpi. The tablet below is a 1024
	 * by 768 dp landscape screen at mdpi.
	 */
	private static final String PHONE = "w360dp-h640dp-normal-port-xhdpi";
	private static final String TABLET = "sw768dp-w1024dp-h768dp-xlarge-land-mdpi";

	/** How long the app runs after the last screen it opened, in seconds. */
	private static final int SETTLE_SECONDS = 8;

	private final List<ActivityController<? extends Activity>> running = new ArrayList<>();

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "phone");
		RuntimeEnvironment.setQualifiers("tablet".equals(screen) ? TABLET : PHONE);
		Application app = RuntimeEnvironment.getApplication();
		// Phone.start is not called, so the server flags and the files under BASE_DIR stay as they
		// are.
		Phone.holdServices();
		File screens = new File("target/screens");
		screens.mkdirs();

		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity current = launch(intent);
		long quietSince = System.currentTimeMillis();
		int shot = 0;
		// quietSince is reset at each new activity, so the app gets SETTLE_SECONDS after the
		// latest one to do its work.
		while (System.currentTimeMillis() - quietSince < SETTLE_SECONDS * 1000L) {
			Phone.run();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				// The screen being left is saved before the switch and numbered in order, for
				// example phone-1-<simple class name>.png.
				save(current, new File(screens, screen + "-" + (++shot) + "-" + name(current) + ".png"));
				finishDone();
				current = launch(next);
				quietSince = System.currentTimeMillis();
			}
		}
		save(current, new File(screens, screen + "-" + (++shot) + "-" + name(current) + ".png"));
		System.out.println("Screens saved in " + screens.getAbsolutePath());
	}

	private Activity launch(Intent intent) throws ClassNotFoundException {
		String className;
		if (intent.getComponent() != null) {
			className = intent.getComponent().getClassName();
		} else {
			// An intent without a component is resolved through the manifest, as Android does for
			// implicit launches.
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
					.resolveActivity(intent, 0);
			className = info.activityInfo.name;
		}
		Class<? extends Activity> type = Class.forName(className).asSubclass(Activity.class);
		// setup runs create, start and resume and makes the window visible, so the screen can be
		// drawn.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		running.add(controller);
		return controller.get();
	}

	/** Takes down the activities that finished, as Android does. */
	private void finishDone() {
		// Iterates over a copy because matching controllers are removed from running inside the
		// loop.
		for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
			if (controller.get().isFinishing()) {
				controller.pause().stop().destroy();
				running.remove(controller);
			}
		}
	}

	private static String name(Activity activity) {
		return activity.getClass().getSimpleName();
	}

	private static void save(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView().getRootView();
		// createBitmap rejects a zero width or height, so a view with no layout yet gets a 1 by 1
		// bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen " + file.getName());
	}
}
