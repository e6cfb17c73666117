package Cam.SILENT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The three widgets, with Robolectric as the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostSensorManager.class, HostAppWidgetManager.class })
public class WidgetTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private AppWidgetManager manager;
	private MyServiceMoe service;

	@Before
	public void setUp() {
		Host.install();
		PreviewTimeoutHandler.deactivate();
		manager = AppWidgetManager.getInstance(app);
	}

	@After
	public void tearDown() {
		SettingStore.deleteSetting(5);
	}

	/** Runs the service that the last intent named, as the system does (one instance a class). */
	private void runStartedService() throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		Class<?> type = Class.forName(intent.getComponent().getClassName());
		if (service == null || service.getClass() != type) {
			service = (MyServiceMoe) Robolectric.buildService(type.asSubclass(MyServiceMoe.class), intent).create().get();
		}
		service.onStartCommand(intent, 0, 1);
	}

	private int add(Class<? extends AppWidgetProvider> provider) throws Exception {
		int id = shadowOf(manager).createWidget(provider, R.layout.mywidgetmoe);
		runStartedService();
		return id;
	}

	private Button button(int id) {
		return shadowOf(manager).getViewFor(id).findViewById(R.id.button1);
	}

	private void tap(int id) throws Exception {
		button(id).performClick();
		runStartedService();
	}

	private void directShot() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("checkboxW_key", true).commit();
	}

	/** The warm-up ends and the camera delivers a frame. */
	private void frame() {
		Host.idle(1800);
		Camera camera = ReflectionHelpers.getField(service, "camera");
		Host.frame(camera, service.previewWidth, service.previewHeight);
	}

	private static void assertPhoto() throws Exception {
		File[] files = new File(Environment.getExternalStorageDirectory(), "Uva_Camera").listFiles((d, n) -> n.endsWith(".jpg"));
		assertEquals(1, files.length);
		assertNotNull(new ExifInterface(files[0].getPath()).getAttribute(ExifInterface.TAG_DATETIME));
		assertEquals(files[0].getPath(), HostMediaProvider.rows.get(0).getAsString("_data"));
	}

	@Test
	public void moeWidgetTapTakesPhotoAndShowsThumbnail() throws Exception {
		directShot();
		int id = add(MyAppwidgetMoe.class);
		tap(id);
		assertEquals(app.getText(R.string.widgetshutter), button(id).getText().toString());
		View[] during = new View[1];
		Thread home = new Thread(() -> {
			try {
				Thread.sleep(1500);
				during[0] = shadowOf(manager).getViewFor(id).findViewById(R.id.ImageView01);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		home.start();
		frame();
		home.join();
		assertNotNull(during[0]);	// 縮小画像を 4秒表示
		assertPhoto();
		assertEquals("", button(id).getText().toString());
		tap(id);	// ボタンは再びサービスを呼ぶ
		assertEquals(app.getText(R.string.widgetshutter), button(id).getText().toString());
	}

	@Test
	public void widgetPreviewSettingSkipsThumbnail() throws Exception {
		SettingStore.writeSetting("1", 5);
		directShot();
		int id = add(MyAppwidgetMoe.class);
		tap(id);
		long start = System.nanoTime();
		frame();
		assertTrue((System.nanoTime() - start) / 1000000 < 3000);
		assertPhoto();
	}

	@Test
	public void noFrameShowsErrorAndNextTapWorks() throws Exception {
		directShot();
		int id = add(MyAppwidgetMoe.class);
		tap(id);
		Host.idle(1800);
		Thread.sleep(5300);
		assertEquals("Error!", button(id).getText().toString());
		tap(id);
		assertEquals(app.getText(R.string.widgetshutter), button(id).getText().toString());
	}

	@Test
	public void moeWidgetOpensDummyActivityByDefault() throws Exception {
		int id = add(MyAppwidgetMoe.class);
		tap(id);
		assertEquals(DummyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("WidgetSet", null));
	}

	@Test
	public void mainWidgetTakesPhotoOnItsOwnWidget() throws Exception {
		directShot();
		int moe = add(MyAppwidgetMoe.class);
		int main = add(MyAppwidget.class);
		tap(main);
		assertEquals(MyService.class, service.getClass());
		assertEquals(app.getText(R.string.widgetshutter), button(main).getText().toString());
		assertEquals(app.getText(R.string.app_name), button(moe).getText().toString());
		SettingStore.writeSetting("1", 5);
		frame();
		assertPhoto();
		assertEquals("", button(main).getText().toString());
	}

	@Test
	public void finderWidgetOpensDummyActivityWaitingForTouch() throws Exception {
		int id = add(MyAppwidgetFinder.class);
		tap(id);
		assertEquals(MyServiceFinder.class, service.getClass());
		assertEquals(DummyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("10", PreferenceManager.getDefaultSharedPreferences(app).getString("WidgetSet", null));
		assertNull(ReflectionHelpers.getField(service, "camera"));
	}
}
