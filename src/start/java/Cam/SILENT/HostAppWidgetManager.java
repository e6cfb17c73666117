package Cam.SILENT;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Host stand-in (the home screen under Robolectric): an update for a provider reaches each of
 * its widgets, as a launcher shows it.
 */
@Implements(AppWidgetManager.class)
public class HostAppWidgetManager extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// Forwards to the id form with every id bound to the provider; with none bound, no widget
		// is updated.
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
