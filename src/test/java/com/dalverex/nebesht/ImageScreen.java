package com.dalverex.nebesht;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalverex.nebesht.dashtestani.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Steps the image-creator tests share: open the sample poem, start the image screen, wait for its render. */
final class ImageScreen {
	static final long POEM = 2384;

	/** Starts the app the README's way, closes the what's-new dialog and opens the sample poem. */
	static MainActivity poem() throws Exception {
		MainActivity main = (MainActivity) StartApp.launch().get();
		StartApp.settle();
		Dialog news = ShadowDialog.getLatestDialog();
		// getLatestDialog is null when no dialog has been shown.
		if (news != null) news.dismiss();
		main.navigateTo("AP_GOTO_LINES", null, LinesFragment.createArguments(POEM, "", false, false, false));
		StartApp.settle();
		return main;
	}

	/** Taps the poem's image button and starts the image screen with the intent it sends. */
	static ImageActivity image(MainActivity main) throws Exception {
		main.findViewById(R.id.ib_fl_Image).performClick();
		// The real intent from the button is used, so tests check what it sends.
		return start(shadowOf(main).getNextStartedActivity());
	}

	static ImageActivity start(Intent intent) throws Exception {
		ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
		awaitRender(activity);
		return activity;
	}

	/** Lets a render start (it is posted after shortAnimTime), runs the main looper until it has put its size in the label, then lets the preview fade in. */
	static void awaitRender(ImageActivity activity) throws InterruptedException {
		TextView size = activity.findViewById(R.id.tv_ia_BitmapSize);
		// The render is posted shortAnimTime later, and a plain idle would not reach it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.shortAnimTime));
		// The render finishes off the main thread, so real time must pass between idles. After 500
		// × 20 ms = 10 s it stops waiting, and the callers' asserts fail instead.
		for (int i = 0; i < 500 && size.getText().length() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// This gives the preview one more second to fade in.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** A copy of the image the preview shows. */
	static Bitmap shown(ImageActivity activity) {
		ImageView preview = activity.findViewById(R.id.iv_ia_Preview);
		// The bitmap is copied so later renders cannot change one a test keeps for sameAs.
		return ((BitmapDrawable) preview.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
	}

	/** Taps a view and returns the dialog it opens. */
	static Dialog tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// The dialog opens from a posted message, so the looper must run before reading it.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Checks a radio button of a group, or moves a seek bar as a user does (accessibility set-progress). */
	static void set(Dialog dialog, int id, int value) {
		View view = dialog.findViewById(id);
		if (view instanceof RadioGroup) {
			((RadioGroup) view).check(value);
			return;
		}
		Bundle args = new Bundle();
		args.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, value);
		// This reaches the change listeners with fromUser true, as a drag would.
		view.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), args);
	}
}
