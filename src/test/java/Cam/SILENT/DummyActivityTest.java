package Cam.SILENT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The small screen that a widget opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostSensorManager.class, HostAppWidgetManager.class })
public class DummyActivityTest {
	private ActivityController<DummyActivity> controller;
	private DummyActivity activity;

	private void start(String widgetSet) {
		Host.install();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("WidgetSet", widgetSet).commit();
		controller = Robolectric.buildActivity(DummyActivity.class).setup();
		activity = controller.get();
		Host.createSurface(activity.preview);
	}

	/** The host runs: the UI thread, the display and the camera's frames, until done. */
	private boolean runUntil(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 160 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			Host.idle(50);
			Host.draw(activity);
			Camera camera = Host.camera(activity.preview);
			if (camera != null) {
				Host.frame(camera, activity.preview.getPreviewWidth(), activity.preview.getPreviewHeight());
			}
		}
		return done.getAsBoolean();
	}

	private void touch() {
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
	}

	private static int photos() {
		String[] names = new File(Environment.getExternalStorageDirectory(), "Uva_Camera").list((d, n) -> n.endsWith(".jpg"));
		return names == null ? 0 : names.length;
	}

	@Test
	public void widgetShotTakesShowsAndCloses() throws Exception {
		start("1");
		assertTrue(runUntil(() -> activity.shutterView.bitmapDrawn));
		assertEquals(1, photos());
		assertTrue(runUntil(activity::isFinishing));
		assertTrue(activity.preview.isPaused());
	}

	@Test
	public void finderWaitsForTouchThenFocusesAndShoots() throws Exception {
		start("10");
		assertTrue(runUntil(() -> activity.ready));
		int[] ticks = { 0 };
		runUntil(() -> ++ticks[0] > 10);
		assertEquals(0, photos());
		touch();
		Camera camera = Host.camera(activity.preview);
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertTrue(runUntil(activity::isFinishing));
		assertEquals(1, photos());
	}

	@Test
	public void touchBeforeReadyIsHandledWhenReady() throws Exception {
		start("1");
		touch();
		assertTrue(activity.pending);
		assertTrue(runUntil(activity::isFinishing));
		assertEquals(0, photos());
	}

	@Test
	public void touchAfterShotClosesScreen() throws Exception {
		start("1");
		assertTrue(runUntil(() -> photos() == 1));
		assertFalse(activity.isFinishing());
		touch();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void destroyStopsTheTick() throws Exception {
		start("10");
		controller.pause().stop().destroy();
		Thread.sleep(1800);
		Host.idle(100);
		assertFalse(activity.ready);
	}
}
