/*
 * Opens the about screen from the main menu and checks its version and credit labels, then clicks
 * the news, email and feedback buttons in turn, reading the newest dialog or started activity
 * after each click.
 */
package com.dalverex.nebesht;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.dialog.FeedbackDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutJobsTest {

	/**
	 * Casts to TextView, so a lookup that finds another kind of view fails the test with a
	 * ClassCastException.
	 */
	private static String text(Object view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void aboutShowsVersionCreditsNewsEmailAndFeedback() throws Exception {
		MainActivity main = ScreenSteps.start();
		ScreenSteps.menu(main, R.id.mnu_about);
		// Robolectric records started activities without launching them, so the about screen is
		// built by hand from the intent the menu item started.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// The expected labels carry Persian digits, so they are checked after the screen has
		// localized its numbers.
		assertEquals("نگارش ۴.۱ (۳۲۶۹۳)", text(about.findViewById(R.id.tv_aa_Version)));
		assertEquals("برنامه‌نویس : گروه نوشت", text(about.findViewById(R.id.tv_aa_Developer)));
		assertEquals("گرافیک : استودیوی طراحی (www)", text(about.findViewById(R.id.tv_aa_Graphic)));
		assertEquals("آزمایندگان : کاربران برنامه", text(about.findViewById(R.id.tv_aa_Testers)));

		about.findViewById(R.id.btn_aa_News).performClick();
		Dialog news = ShadowDialog.getLatestDialog();
		assertTrue(text(news.findViewById(R.id.tv_dn_News)).startsWith("تازه‌های نگارش ۴.۱\n- ساخت تصویر"));
		news.dismiss();

		about.findViewById(R.id.btn_aa_Email).performClick();
		// The started intent wraps the send intent in its EXTRA_INTENT extra, as a chooser does,
		// so the action and mail extras are read from the inner intent.
		Intent email = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[]{"contact@app.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("دشتستانی (نگارش ۴.۱ (۳۲۶۹۳))", email.getStringExtra(Intent.EXTRA_SUBJECT));

		about.findViewById(R.id.btn_aa_Feedback).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof FeedbackDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
