package com.dalverex.nebesht;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.PoemDatabaseHelper;

/**
 * Home-screen widget: the first line of a random poem, which opens that poem, and buttons that open
 * the app and its search. MainActivity.onCreate reads the actions and the extras action, from and
 * nameId.
 */
public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			// -1 means no poem. Any failure below also leaves the widget showing the app name and
			// opening the app.
			long nameId = -1;
			String line = "";
			// Before the first run has copied the database there is no poem to show; the helper
			// would otherwise create an empty main.db.
			if (context.getDatabasePath("main.db").exists()) {
				try {
					final PoemDatabaseHelper db = new PoemDatabaseHelper(context);
					nameId = db.getRandomNameIdAny();
					line = nameId > 0 ? db.getFirstLine((int) nameId) : "";
					db.close();
				} catch (Exception ignored) {
				}
			}
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_poem);
			views.setTextViewText(R.id.tv_wp_Line, line.isEmpty() ? context.getString(R.string.app_name) : line);
			views.setOnClickPendingIntent(R.id.tv_wp_Line, line.isEmpty()
					? openApp(context, "com.dalverex.nebesht.action.gotoapp", "gotoApp", -1, appWidgetId)
					: openApp(context, "com.dalverex.nebesht.action.gotopoem", "gotoPoem", nameId, appWidgetId));
			views.setOnClickPendingIntent(R.id.tv_wp_App,
					openApp(context, "com.dalverex.nebesht.action.gotoapp", "gotoApp", -1, appWidgetId));
			views.setOnClickPendingIntent(R.id.tv_wp_Search,
					openApp(context, "com.dalverex.nebesht.action.search", "gotoSearch", -1, appWidgetId));
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/** The request code keeps each widget's intents apart; the task is started afresh so onCreate reads them. */
	private static PendingIntent openApp(Context context, String action, String extraAction, long nameId, int requestCode) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(action);
		intent.putExtra("action", extraAction);
		intent.putExtra("from", "appWidget");
		intent.putExtra("nameId", nameId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// All three intents share one request code, but their actions differ, so they stay
		// separate PendingIntents. FLAG_UPDATE_CURRENT replaces the extras, so the line opens the
		// newest nameId. FLAG_IMMUTABLE only exists from API 23 and is required from Android 12.
		return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT
				| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
	}
}
