package com.dalverex.nebesht.ui;

import android.app.Activity;
import android.content.Context;
import android.print.PrintManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalverex.nebesht.dashtestani.R;

/** Prints a title and its text through Android's print service (API 19+). */
public class HtmlPrinter {
	// Held until the page is handed to the print service, so the WebView is not collected first.
	private static WebView pendingView;

	public static void printHtml(Activity activity, String title, String text) {
		WebView webView = new WebView(activity);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
				// The print service takes no empty job name.
				String jobName = TextUtils.isEmpty(title) ? activity.getString(R.string.app_name) : title;
				// When no print service is returned, nothing is printed, but the view is still
				// released.
				if (printManager != null)
					printManager.print(jobName, view.createPrintDocumentAdapter(jobName), null);
				pendingView = null;
			}
		});
		// Title and text are HTML-escaped before they go into the page. Line breaks in the text
		// become <br>, and the page is laid out right to left.
		String html = "<html dir=\"rtl\"><head><meta charset=\"utf-8\"></head><body>"
				+ "<h3>" + TextUtils.htmlEncode(AppUtils.nullToEmpty(title)) + "</h3>"
				+ "<p>" + TextUtils.htmlEncode(text).replace("\n", "<br>") + "</p></body></html>";
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		// Only one view is held at a time, so a newer call replaces the one being held.
		pendingView = webView;
	}
}
