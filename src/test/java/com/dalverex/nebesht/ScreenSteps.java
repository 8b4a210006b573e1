package com.dalverex.nebesht;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalverex.nebesht.dashtestani.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Steps a person takes on the screens: menu items, dialog buttons, Back, and the snackbar shown. */
class ScreenSteps {

	/** Launches the app the README's way and closes the what's-new dialog. */
	static MainActivity start() throws Exception {
		MainActivity activity = (MainActivity) StartApp.launch().get();
		StartApp.settle();
		// The first launch shows a what's-new dialog over the start screen.
		closeDialog();
		return activity;
	}

	static void closeDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may be null or already dismissed. Checking isShowing keeps this a
		// no-op in both cases.
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
	}

	/** Taps a button (AlertDialog.BUTTON_POSITIVE, ...) of the open dialog. */
	static void answer(int button) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		StartApp.settle();
	}

	/** Presses Back (closing dialogs and the floating toolbar on the way) until the view shows. */
	static void backTo(Activity activity, int id) throws Exception {
		// At most 4 presses, so a view that never appears ends the loop instead of hanging.
		// Callers must check the result.
		for (int i = 0; i < 4 && activity.findViewById(id) == null; i++) {
			closeDialog();
			activity.onBackPressed();
			StartApp.settle();
		}
	}

	/** Taps an item of MainActivity's popup menu. */
	static void menu(Activity activity, int itemId) {
		activity.findViewById(R.id.ib_ma_Menu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The popup's content is a ListView whose items are MenuItems.
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId)
				list.performItemClick(list.getChildAt(i), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the snackbar shown now (read before it times out), or null. */
	static String snackbar(Activity activity) {
		// 800 ms is long enough for the snackbar to show but shorter than its timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
		return text == null ? null : text.getText().toString();
	}
}
