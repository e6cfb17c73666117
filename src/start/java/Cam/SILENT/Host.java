package Cam.SILENT;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The device's part under Robolectric, for the start and the tests: an orientation sensor and
 * its readings, the preview surface, camera frames and a media library.
 */
public final class Host {
	private static Sensor orientation;

	private Host() {
	}

	/** Adds the orientation sensor and the media library; call before the app starts. */
	public static void install() {
		// The app reads the orientation sensor type, so that type is added.
		orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensorManager()).addSensor(orientation);
		// The "media" authority routes MediaStore inserts to HostMediaProvider.
		Robolectric.setupContentProvider(HostMediaProvider.class, "media");
	}

	static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	private static Bitmap screen;

	/** One orientation reading (azimuth, pitch, roll); the UI thread runs and the screen is drawn. */
	public static Bitmap reading(Activity activity, float x, float y, float z) {
		shadowOf(sensorManager()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { x, y, z }).build());
		// 50 ms lets the listener's posts run before the screen is drawn.
		idle(50);
		return draw(activity);
	}

	/** The display draws the activity's window when a view in it was invalidated, as a device does. */
	public static Bitmap draw(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// Redrawn only on the first call, a width change or a dirty root. A redraw makes a new
		// bitmap, so a bitmap returned earlier keeps its old picture.
		if (screen == null || screen.getWidth() != root.getWidth() || root.isDirty()) {
			screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(screen));
		}
		return screen;
	}

	/** The surface of a preview is created, as the window system does. */
	public static void createSurface(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			// Each callback is called directly; CameraView's surfaceCreated opens the camera.
			callback.surfaceCreated(holder);
		}
	}

	/** The camera that a preview opened (the app's own field). */
	public static Camera camera(Object preview) {
		// Read by name, so the field must stay named "camera".
		return ReflectionHelpers.getField(preview, "camera");
	}

	/** Delivers one NV21 frame of the given size: a brightness ramp from left to right. */
	public static void frame(Camera camera, int width, int height) {
		// An NV21 frame is a w*h luma plane plus interleaved chroma at half that size: 640x480
		// gives 307200 + 153600 = 460800 bytes.
		byte[] nv21 = new byte[width * height * 3 / 2];
		for (int i = 0; i < width * height; i++) {
			// Luma runs over 16..234: column 0 gives 16, and column 639 of 640 gives 16 +
			// 219*639/640 = 234.
			nv21[i] = (byte) (16 + 219 * (i % width) / width);
		}
		// A chroma of 128 carries no colour, so the frame is a grey ramp.
		java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
		shadowOf(camera).invokePreviewCallback(nv21);
	}

	/** Lets the UI thread run its posts and delays for the given time. */
	public static void idle(long millis) {
		// This advances the main looper's clock only; Timer threads keep real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
