package Cam.SILENT;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here: CameraActivity runs through its lifecycle, the
 * host creates its surface and delivers orientation readings and camera frames, the shutter key
 * takes a photo, and a PNG of the screen is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostSensorManager.class, HostAppWidgetManager.class }, qualifiers = "w800dp-h480dp-land")
public class Start {
	// Runs the test class through JUnit from a plain main; the exit code is 0 only when every test
	// passed.
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Host.install();
		// setup() takes the activity through create, start and resume.
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		// The surface is created by hand, and that opens the camera.
		Host.createSurface(activity.preview);
		Thread.sleep(1200);	// the poll timer starts after 1 s
		// Each reading differs from the one before by one degree of roll.
		Host.reading(activity, 10, 2, 80);
		activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		Host.reading(activity, 10, 2, 81);	// the overlay draws the "shot" caption
		Thread.sleep(200);			// the poll starts the capture
		// The frame has the preview's own size, as onPreviewFrame expects.
		Host.frame(Host.camera(activity.preview), activity.preview.getPreviewWidth(), activity.preview.getPreviewHeight());
		Thread.sleep(200);			// the poll hands the photo to the overlay
		Bitmap screen = Host.reading(activity, 10, 2, 80);
		// target must already exist, or FileOutputStream throws.
		File png = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// list() gives null when the folder is missing, and that prints as "null".
		System.out.println("photos: " + java.util.Arrays.toString(new File(Environment.getExternalStorageDirectory(), "Uva_Camera").list()));
		System.out.println("screen: " + png);
	}
}
