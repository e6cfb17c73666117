package Cam.SILENT;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/*******************************************************************************
	MyServiceMoe を起動するウィジェット
/*******************************************************************************/
public class MyAppwidgetMoe extends AppWidgetProvider {
	/**
	 * Each widget update starts MyServiceMoe. Starting an already-running service only delivers
	 * the intent again.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		Intent serviceIntent = new Intent(context, MyServiceMoe.class);
        context.startService(serviceIntent);
	}
}
