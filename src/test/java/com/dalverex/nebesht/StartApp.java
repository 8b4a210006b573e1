package com.dalverex.nebesht;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would: `mvn test -Dtest=StartApp`. It launches the activity the
 * manifest gives for MAIN/LAUNCHER, lets the first-run work finish, saves target/start.png and
 * prints the texts on the screen. The tests use its launch and settle steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity activity = launch().get();
		settle();
		View root = activity.getWindow().getDecorView();
		save(root, new File("target/start.png"));
		printTexts(root);
		// Dialogs have their own window, so the walk over the activity's decor view misses them;
		// the latest one is printed apart.
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("-- dialog --");
			printTexts(dialog.getWindow().getDecorView());
		}
	}

	/** Resolves and starts the launcher activity through the manifest's MAIN/LAUNCHER intent. */
	public static ActivityController<? extends Activity> launch() throws Exception {
		// The workers of an earlier launch could still be running against the same app files when
		// the next activity starts.
		awaitIdleWorkers();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// resolveActivity gives null when no activity declares MAIN/LAUNCHER, and the field read
		// then throws NullPointerException.
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0).activityInfo;
		intent.setClassName(info.packageName, info.name);
		Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
		// setup() drives create, start, resume and visible, so the views are laid out when this
		// returns.
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Lets the app's worker threads left from an earlier test finish before the next start. */
	private static void awaitIdleWorkers() throws InterruptedException {
		// At most 100 rounds of 100 ms, about 10 s; after that the launch goes ahead anyway.
		for (int i = 0; i < 100; i++) {
			boolean busy = false;
			// A BackgroundTask thread whose stack shows getTask is parked in its pool waiting for
			// work; any other stack counts as busy.
			for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
				if (e.getKey().getName().equals("BackgroundTask")
						&& !java.util.Arrays.toString(e.getValue()).contains("getTask")) busy = true;
			if (!busy) return;
			Thread.sleep(100);
		}
	}

	/** Runs the main looper, with real time for worker threads, until nothing is left to do. */
	public static void settle() throws InterruptedException {
		// 20 rounds give workers 2 s of real time and the main looper 10 s of clock time for
		// delayed posts.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		}
	}

	public static void save(View root, File file) throws Exception {
		// Before layout the size can be 0, and createBitmap throws on 0, so each side is at least
		// 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless; the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + file);
	}

	public static void printTexts(View view) {
		// INVISIBLE and GONE subtrees are skipped alike.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
