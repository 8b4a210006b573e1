package com.dalverex.nebesht.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalverex.nebesht.dashtestani.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Requests to the report server (base URL R.string.report_url). Each request starts when it is
 * built, posts its fields form-encoded to base URL + its path, and hands the callback, on the main
 * thread, "NOT_CONNECTED" when there is no network, else the server's reply ("SUCCESS" for a
 * stored report, the update notes for the update check), or the error text of a failure.
 */
public class ReportApi {

	public interface Callback {
		void onResult(String result);
	}

	/**
	 * Each instance runs once, because its constructor calls execute. Subclasses only choose the
	 * path and the fields.
	 */
	private static class Request extends BackgroundTask<Void, Void, String> {
		private final String path;
		private final String[] fields;
		private final Callback callback;

		/** fields: name, value, name, value, ... */
		Request(String path, Callback callback, String... fields) {
			this.path = path;
			this.callback = callback;
			this.fields = fields;
			// Started from the constructor, so subclasses must pass everything to super. The
			// fields are read later, off the main thread.
			execute();
		}

		@Override
		protected String doInBackground(Void... voids) {
			HttpURLConnection connection = null;
			try {
				Context context = applicationContext();
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
				// Checked before anything is encoded, so without a network no request is built.
				if (network == null || !network.isConnected()) return "NOT_CONNECTED";

				StringBuilder form = new StringBuilder();
				// Fields are read in pairs, and a trailing name without a value is dropped. A null
				// value is sent as empty: "app","x","version",null becomes app=x&version=.
				for (int i = 0; i + 1 < fields.length; i += 2) {
					if (form.length() > 0) form.append('&');
					form.append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
							.append(URLEncoder.encode(AppUtils.nullToEmpty(fields[i + 1]), "UTF-8"));
				}
				byte[] body = form.toString().getBytes("UTF-8");
				// The path is appended to the base URL string as is; no separator is added.
				connection = (HttpURLConnection) new URL(context.getString(R.string.report_url) + path).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// The body's byte count is fixed in advance, so it is sent with that length
				// instead of being buffered.
				connection.setFixedLengthStreamingMode(body.length);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
				int code = connection.getResponseCode();
				// Any status but 200 gives the callback text such as "HTTP 500 Internal Server
				// Error" instead of a reply.
				if (code != HttpURLConnection.HTTP_OK) return "HTTP " + code + " " + connection.getResponseMessage();
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) > 0) reply.write(buffer, 0, n);
				}
				// Trimmed, so a reply with a trailing newline still equals "SUCCESS".
				return reply.toString("UTF-8").trim();
			} catch (Exception e) {
				// Falls back to toString when there is no message, so the callback always gets a
				// non-null string.
				return e.getMessage() == null ? e.toString() : e.getMessage();
			} finally {
				// Runs on every path, including the NOT_CONNECTED return, where connection is
				// still null.
				if (connection != null) connection.disconnect();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (callback != null) callback.onResult(result);
		}
	}

	// The requests are built without a Context, so the running application is asked for one.
	@SuppressLint("PrivateApi")
	private static Context applicationContext() throws Exception {
		// Reflective call on a framework class. Any failure throws, is caught in doInBackground
		// and reaches the callback as error text.
		return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
	}

	/** Reply: empty when up to date, else text starting "NEWVERSION" with the notes (lines split by <br>). */
	public static class UpdateCheckTask extends Request {
		public UpdateCheckTask(String appName, String versionName, String versionCode, String packageName,
							   Callback callback) {
			// These names are the form keys the server receives; renaming one changes the request.
			super("update", callback, "app", appName, "version", versionName, "build", versionCode,
					"package", packageName);
		}
	}

	/** A bug report from the report form. */
	public static class SendReportTask extends Request {
		public SendReportTask(String appName, String versionName, String versionCode, String packageName,
							  String type, String section, String errorMessage, String description,
							  String userName, String userEmail, Callback callback) {
			super("bug", callback, "app", appName, "version", versionName, "build", versionCode,
					"package", packageName, "type", type, "section", section, "error", errorMessage,
					"description", description, "name", userName, "email", userEmail);
		}
	}

	/** An error found in a poem; nameId is the poem's id. */
	public static class BugReportRequest extends Request {
		public BugReportRequest(String appName, String versionName, String versionCode, String packageName,
								String type, String title, String nameId, String description,
								String userName, String userEmail, Callback callback) {
			super("poem", callback, "app", appName, "version", versionName, "build", versionCode,
					"package", packageName, "type", type, "title", title, "name_id", nameId,
					"description", description, "name", userName, "email", userEmail);
		}
	}

	public static class FeedbackRequest extends Request {
		public FeedbackRequest(String appName, String versionName, String versionCode, String packageName,
							   String type, String feedback, String userName, String userEmail,
							   Callback callback) {
			super("feedback", callback, "app", appName, "version", versionName, "build", versionCode,
					"package", packageName, "type", type, "feedback", feedback, "name", userName,
					"email", userEmail);
		}
	}
}
