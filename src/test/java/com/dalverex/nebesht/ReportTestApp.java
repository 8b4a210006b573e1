package com.dalverex.nebesht;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.dalverex.nebesht.dashtestani.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import reportserver.ReportServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the report tests run it (@Config(application = ReportTestApp.class)): its report URL
 * setting, R.string.report_url, points at the ReportServer stand-in that start() runs on a free
 * port. Also the taps and reads the tests share.
 */
public class ReportTestApp extends Nebesht {
	static ReportServer server;
	static File reports;
	private Resources resources;

	/** Starts the stand-in, keeping reports in a new folder, with the given latest build. */
	static void start(int latestBuild, String notes) throws Exception {
		// The "target" folder must already exist in the working directory, or createTempDirectory
		// throws.
		reports = Files.createTempDirectory(Paths.get("target"), "reports").toFile();
		// Port 0 lets the server take a free port. The real one is read through getPort().
		server = new ReportServer(0, reports, latestBuild, notes);
	}

	@Override
	public Resources getResources() {
		Resources base = super.getResources();
		// The wrapper is built once and then kept. The port is read on each getString call, not
		// when the wrapper is built.
		if (resources == null)
			resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
				@Override
				public String getString(int id) {
					// Only getString(int) for report_url is redirected. Every other id, and other
					// getters, go to the base resources.
					return id == R.string.report_url ? "http://127.0.0.1:" + server.getPort() + "/" : super.getString(id);
				}
			};
		return resources;
	}

	/** All reports the stand-in kept, one after the other. */
	static String reports() throws Exception {
		StringBuilder all = new StringBuilder();
		// listFiles gives no fixed order, so callers only search the joined text with contains.
		for (File file : reports.listFiles()) all.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		return all.toString();
	}

	/** The visible texts of every window on the screen (activities, dialogs, popups). */
	static String screen() {
		StringBuilder texts = new StringBuilder();
		// Dialogs and popups are separate windows, so every root is read, not just the activity's.
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames())
			texts.append(texts(WindowManagerGlobal.getInstance().getRootView(name)));
		return texts.toString();
	}

	static String texts(View view) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) return "";
		String text = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text += texts(((ViewGroup) view).getChildAt(i));
		return text;
	}

	/** Opens MainActivity's menu and taps the item with this title. */
	static void tapMenu(Activity activity, String title) throws Exception {
		// A short idle lets the popup open without letting a snackbar time out.
		activity.findViewById(R.id.ib_ma_Menu).performClick();
		shortIdle();
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
			View root = WindowManagerGlobal.getInstance().getRootView(name);
			// The popup menu is its own window, so every root is searched for the list.
			ListView list = root instanceof ViewGroup ? findList((ViewGroup) root) : null;
			for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
				if (title.equals(list.getAdapter().getItem(i).toString())) {
					// getChildAt(i) assumes item i is laid out as child i, which holds while the
					// list is unscrolled.
					list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
					StartApp.settle();
					return;
				}
		}
		// Fails the test if no window's list has an item with this title.
		throw new AssertionError("no menu item " + title);
	}

	private static ListView findList(ViewGroup group) {
		if (group instanceof ListView) return (ListView) group;
		for (int i = 0; i < group.getChildCount(); i++)
			if (group.getChildAt(i) instanceof ViewGroup) {
				ListView list = findList((ViewGroup) group.getChildAt(i));
				if (list != null) return list;
			}
		return null;
	}

	/** Runs the main looper briefly: long enough for a snackbar to show, not to go. */
	static void shortIdle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}
}
