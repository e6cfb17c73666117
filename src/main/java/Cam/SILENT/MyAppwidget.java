package Cam.SILENT;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/*******************************************************************************
   メインAPPウィジェット 
/*******************************************************************************/
public class MyAppwidget extends AppWidgetProvider {
	/**
	 * Each widget update starts MyService. Starting an already-running service only delivers the
	 * intent again.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		Intent serviceIntent = new Intent(context, MyService.class);
        context.startService(serviceIntent);
	}
}
