package Cam.SILENT;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/*******************************************************************************
	ファインダー用サービスを起動
/*******************************************************************************/
public class MyAppwidgetFinder extends AppWidgetProvider {
	/**
	 * Each widget update starts MyServiceFinder. Starting an already-running service only delivers
	 * the intent again.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		Intent serviceIntent = new Intent(context, MyServiceFinder.class);
        context.startService(serviceIntent);
	}
}
