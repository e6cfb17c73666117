package Cam.SILENT;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in (a device's media library of the app's era): keeps the rows that are inserted,
 * the file path column included.
 */
public class HostMediaProvider extends ContentProvider {
	/**
	 * Static, so tests read the rows without the provider instance. onCreate empties it each time
	 * a provider is created.
	 */
	static final List<ContentValues> rows = new ArrayList<>();

	@Override
	public boolean onCreate() {
		rows.clear();
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		rows.add(values);
		// The returned Uri ends in the row count: the first insert gives ".../1".
		return Uri.withAppendedPath(uri, Integer.toString(rows.size()));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// Queries get no cursor.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		// Every Uri reports a JPEG type.
		return "image/jpeg";
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
