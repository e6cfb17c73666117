package Cam.SILENT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** The camera screen, driven as its host would drive it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostSensorManager.class, HostAppWidgetManager.class }, qualifiers = "w800dp-h480dp-land")
public class CameraActivityTest {
	// アイコンの位置 (800x480 の画面、640x480 のプレビュー: 右端のずれ 160)
	static final int ICON_Y = 445;
	// Small icons start at 800 - 50 - 75*i - 160 = 590, 515, 440, 365, 290. Each x here is that
	// start + 15, the icon's centre; ICON_Y is the centre of the 430..460 row.
	static final int SHUTTER_X = 605, AF_X = 530, ZOOM_IN_X = 455, ZOOM_OUT_X = 380, LIGHT_X = 305;

	private ActivityController<CameraActivity> controller;
	private CameraActivity activity;
	// Alternates between 80 and 81, so every reading is new.
	private float z = 80;

	private void start() throws Exception {
		Host.install();
		controller = Robolectric.buildActivity(CameraActivity.class).setup();
		activity = controller.get();
		Host.createSurface(activity.preview);
		// The first draw gives the window its size before the first poll.
		Host.draw(activity);
		reading();
	}

	@After
	public void tearDown() {
		// Setting 2 is written by settingsReachSettingStoreAndCamera and would carry over to the
		// next test.
		SettingStore.deleteSetting(2);
		if (controller != null) {
			// Takes the activity down, so the camera is released between tests.
			controller.pause().stop().destroy();
		}
	}

	/** Waits until the poll task (on its Timer thread) has run twice. */
	private void poll() throws Exception {
		// The poll task writes viewWidth back. Waiting for that twice guarantees one full run
		// after the reset, since the first may already have been under way. Each wait lasts up to
		// 2000 * 5 ms = 10 s.
		for (int i = 0; i < 2; i++) {
			ReflectionHelpers.setField(activity.preview, "viewWidth", 0);
			for (int t = 0; t < 2000 && (int) ReflectionHelpers.<Integer>getField(activity.preview, "viewWidth") == 0; t++) {
				Thread.sleep(5);
			}
		}
	}

	/** A new reading (1 degree of tilt), after the poll has run. */
	private Bitmap reading() throws Exception {
		poll();
		z = z == 80 ? 81 : 80;
		return Host.reading(activity, 10, 2, z);
	}

	private void tap(int x, int y) throws Exception {
		// Goes through the activity's routing, not straight to the preview.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		reading();
	}

	private void key(int code) throws Exception {
		// A press is a down followed by an up.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private Camera camera() {
		return Host.camera(activity.preview);
	}

	private void frame() throws Exception {
		poll();
		Host.frame(camera(), activity.preview.getPreviewWidth(), activity.preview.getPreviewHeight());
		reading();
	}

	private Object overlay(String field) {
		return ReflectionHelpers.getField(activity.overlay, field);
	}

	private static File[] photos() {
		// Only .jpg files count; a missing folder gives an empty array.
		File[] files = new File(Environment.getExternalStorageDirectory(), "Uva_Camera").listFiles((d, n) -> n.endsWith(".jpg"));
		return files == null ? new File[0] : files;
	}

	private static void assertPhoto() throws Exception {
		File[] files = photos();
		assertEquals(1, files.length);
		// The name is yyyy_MM_dd_HH_mm_ss.jpg; its 19-character stem must equal the EXIF DateTime
		// "yyyy:MM:dd HH:mm:ss" with ':' and ' ' turned to '_'.
		assertTrue(files[0].getName().matches("\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.jpg"));
		String date = new ExifInterface(files[0].getPath()).getAttribute(ExifInterface.TAG_DATETIME);
		assertEquals(files[0].getName().substring(0, 19), date.replace(':', '_').replace(' ', '_'));
	}

	/** A pixel of a line drawn in that colour (lines cover the pixel partly). */
	private static void assertTint(int color, int pixel) {
		// Only which of blue, green and red are zero is compared, so partly covered edge pixels
		// still match. For 0xFFFF0000, green and blue must be 0 and red non-zero; alpha is not
		// checked.
		for (int shift = 0; shift < 24; shift += 8) {
			assertEquals(Integer.toHexString(pixel), (color >> shift & 0xFF) == 0, (pixel >> shift & 0xFF) == 0);
		}
	}

	private static void pref(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		(value instanceof Boolean ? e.putBoolean(key, (Boolean) value) : e.putString(key, (String) value)).commit();
	}

	@Test
	public void startShowsPreviewUnderOverlayAndPollJoinsThem() throws Exception {
		start();
		assertFalse(activity.preview.isPaused());
		// With no sizes added, the preview is 640 wide.
		assertEquals(640, overlay("mCamWidth"));
		Bitmap screen = reading();
		assertTint(0xFF00FF00, screen.getPixel(300, 240));	// 十字線
		assertTint(0xFFFF0000, screen.getPixel(SHUTTER_X, ICON_Y));	// シャッターアイコン
	}

	@Test
	public void controlsStayAtRightEdgeForPreviewWiderThanScreen() throws Exception {
		// The parameters are changed before start(), so the app's own open sees 960x480. That is
		// wider than the 800x480 screen, so dX is 0 and the shutter's centre is 800 - 50 + 15 =
		// 765.
		shadowOf(Camera.open(0).getParameters()).addSupportedPreviewSize(960, 480);
		start();
		assertEquals(960, overlay("mCamWidth"));
		assertTint(0xFFFF0000, reading().getPixel(765, ICON_Y));	// 右端のずれ 0
		tap(765, ICON_Y);
		assertTrue((Boolean) overlay("mSaving"));
	}

	@Test
	public void shutterKeySavesFrameAndShowsThumbnail() throws Exception {
		start();
		key(KeyEvent.KEYCODE_CAMERA);
		reading();
		frame();
		assertPhoto();
		assertEquals(1, HostMediaProvider.rows.size());
		assertEquals(photos()[0].getPath(), HostMediaProvider.rows.get(0).getAsString("_data"));
		Bitmap screen = reading();
		assertNotNull(overlay("mPreview"));
		assertTint(0xFFFF00FF, screen.getPixel(340, 100));	// 中央のサムネイル枠
		// 3 s on the looper clock moves the thumbnail to the lower left.
		Host.idle(3000);
		screen = reading();
		assertTint(0xFFFF00FF, screen.getPixel(150, 420));	// 3秒後は左下
	}

	@Test
	public void trackballAndShutterIconRequestTheShot() throws Exception {
		start();
		activity.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue((Boolean) overlay("mSavePending"));
		reading();
		frame();
		tap(SHUTTER_X, ICON_Y);
		assertTrue((Boolean) overlay("mSaving"));
	}

	@Test
	public void steadyShotWaitsUntilStable() throws Exception {
		pref("checkbox_key", true);
		start();
		activity.overlay.requestSave();
		for (int i = 0; i < 3; i++) {
			// 200 ms apart, so each reading is part of a new shake calculation.
			Thread.sleep(200);
			// The azimuth jumps by 10 each time, so the frame below comes while unstable and saves
			// nothing.
			Host.reading(activity, 10 * i, 2, 80);	// 揺れ
		}
		frame();
		assertEquals(0, photos().length);
		for (int i = 0; i < 6; i++) {
			Thread.sleep(200);
			// Only the fractions change (20.1 to 20.6), so the shake is 0 and the next frame is
			// saved.
			Host.reading(activity, 20.1f + i / 10f, 2, 80);	// 整数部が同じ: 揺れ 0
		}
		frame();
		assertPhoto();
	}

	@Test
	public void focusBeforeShotFocusesOnceThenShoots() throws Exception {
		pref("checkbox2_key", true);
		start();
		activity.overlay.requestSave();
		reading();
		reading();
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
		frame();
		// The shot waits for the focus callback, so a frame before it saves nothing.
		assertEquals(0, photos().length);
		// The focus callback starts the capture, and the next frame becomes the photo.
		shadowOf(camera()).invokeAutoFocusCallback(true, camera());
		frame();
		assertPhoto();
	}

	@Test
	public void autofocusFromMenuAndIconAnimatesOverlay() throws Exception {
		start();
		shadowOf(activity).clickMenuItem(2);
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
		shadowOf(camera()).invokeAutoFocusCallback(true, camera());
		assertTrue(activity.preview.isCaptureReady());
		tap(AF_X, ICON_Y);
		// The AF icon calls prepareAutoFocus, which clears captureReady.
		assertFalse(activity.preview.isCaptureReady());
		assertTrue((Boolean) overlay("mStartFocusing"));
	}

	@Test
	public void focusAnimationEndsAfterRequestNearItsEnd() {
		OverlayView overlay = new OverlayView(RuntimeEnvironment.getApplication());
		Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
		overlay.triggerShutter(false, true);
		for (int i = 0; i < 19; i++) {
			overlay.draw(canvas);
		}
		// A request on the last frame of the animation must still let it end within the later
		// draws.
		overlay.triggerShutter(false, true);	// アニメーションの最後の1枚で再要求
		for (int i = 0; i < 60; i++) {
			overlay.draw(canvas);
		}
		assertEquals(0, (int) ReflectionHelpers.<Integer>getField(overlay, "mAfIconCount"));
		assertFalse(ReflectionHelpers.<Boolean>getField(overlay, "mStartFocusing"));
	}

	@Test
	public void zoomIconsStepWithinMaximum() throws Exception {
		Camera.Parameters params = Camera.open(0).getParameters();
		params.set("zoom-supported", "true");
		// With max-zoom 1, the second zoom-in stays at 1.
		params.set("max-zoom", "1");
		start();
		tap(ZOOM_IN_X, ICON_Y);
		tap(ZOOM_IN_X, ICON_Y);
		assertEquals(1, camera().getParameters().getZoom());
		reading();
		assertEquals(1, overlay("mZoomRatio"));
		tap(ZOOM_OUT_X, ICON_Y);
		assertEquals(0, activity.preview.getZoomLevel());
	}

	@Test
	public void lightIconTogglesLightAndPauseTurnsItOff() throws Exception {
		pref("Strb_key", "1");
		start();
		tap(LIGHT_X, ICON_Y);
		// No torch mode is listed, so the light uses FLASH_MODE_ON.
		assertEquals("on", camera().getParameters().getFlashMode());
		reading();
		assertTrue((Boolean) overlay("mLightState"));
		Camera camera = camera();
		activity.exitOnPause = false;
		controller.pause();
		assertEquals("off", camera.getParameters().getFlashMode());
	}

	@Test
	public void tapElsewhereCyclesDisplayModesUnlessPinned() throws Exception {
		start();
		// (400, 200) lies outside every icon and area, so it counts as a plain tap.
		tap(400, 200);
		assertEquals(1, overlay("dispMode"));
		tap(400, 200);
		assertEquals(0, overlay("dispMode"));
		tap(400, 200);
		assertEquals(2, overlay("dispMode"));
		pref("alldisp_key", true);
		// With alldisp_key on, the mode stays as it is.
		tap(400, 200);
		assertEquals(2, overlay("dispMode"));
	}

	@Test
	public void thumbnailTapTogglesFullScreenView() throws Exception {
		start();
		// Inside the thumbnail area, but with no photo taken yet it counts as a plain tap.
		tap(50, 450);
		assertFalse((Boolean) overlay("displTouch"));	// 写真がまだ無い: 表示切替
		activity.overlay.requestSave();
		reading();
		frame();
		reading();
		tap(50, 450);
		assertTrue((Boolean) overlay("displTouch"));
		tap(50, 450);
		assertFalse((Boolean) overlay("displTouch"));
	}

	@Test
	public void switchIconChangesCameraOrStartsExternalApp() throws Exception {
		// Two cameras make the top-right switch area live.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
		start();
		// (700, 30) is inside the switch area: x >= 565 and y <= 75.
		tap(700, 30);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertFalse(activity.preview.isSwitching());

		pref("external_key", true);
		tap(700, 30);
		// idle(0) runs the posted toast and the activity start.
		Host.idle(0);
		assertEquals(activity.getText(R.string.external_err), ShadowToast.getTextOfLatestToast());
		assertEquals(Uri.parse("market://details?id=jp.moviecam"), shadowOf(activity).getNextStartedActivity().getData());

		PackageInfo movieCam = new PackageInfo();
		movieCam.packageName = "jp.moviecam_p";
		shadowOf(activity.getPackageManager()).installPackage(movieCam);
		tap(700, 30);
		Host.idle(0);
		assertEquals("jp.moviecam_p.Cam", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void galleryShowsPickedPhotoTurnedAndPicksAgain() throws Exception {
		start();
		shadowOf(activity).clickMenuItem(3);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		controller.pause();
		File picked = new File(activity.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(20, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		controller.resume();
		ImageView image = activity.findViewById(R.id.choise_image);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// A 20x40 portrait picture turned by 270 degrees shows as 40x20.
		assertEquals(40, shown.getWidth());		// 縦長は 270度回転
		assertEquals(20, shown.getHeight());

		activity.onChoiceButton(null);
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		key(KeyEvent.KEYCODE_BACK);
		assertNotNull(activity.overlay.getParent());	// 写真表示中の戻るはカメラへ
	}

	@Test
	public void galleryFailureShowsErrorDialog() throws Exception {
		start();
		// With this on, startActivity fails when no activity matches the intent.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);	// 画像選択アプリが無い
		shadowOf(activity).clickMenuItem(3);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getText(R.string.GalleryErrT), dialog.getTitle());
	}

	@Test
	public void helpMenuShowsHelp() throws Exception {
		start();
		shadowOf(activity).clickMenuItem(4);
		assertEquals(activity.getText(R.string.helpmess), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(activity.exitOnPause);
	}

	@Test
	public void settingsReachSettingStoreAndCamera() throws Exception {
		Camera.Parameters params = Camera.open(0).getParameters();
		params.set("max-exposure-compensation", "3");
		params.set("min-exposure-compensation", "-3");
		start();
		shadowOf(activity).clickMenuItem(5);
		assertEquals(MyPreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		pref("list_key", "3");
		pref("bright_key", "2");
		pref("Strb_key", "2");
		pref("rot_key", "3");
		pref("nomedia_key", true);
		pref("widpre_key", true);
		// Resuming reads the settings back; the surface is created again because the pause
		// released the camera.
		controller.pause().resume();
		Host.createSurface(activity.preview);
		assertEquals("3", SettingStore.readSetting(2));
		assertEquals("2", SettingStore.readSetting(13));
		assertEquals("2", SettingStore.readSetting(8));
		assertEquals("3", SettingStore.readSetting(14));
		assertEquals("1", SettingStore.readSetting(7));
		assertEquals("1", SettingStore.readSetting(5));
		assertEquals(800, camera().getParameters().getPreviewSize().width);
		// 2 lies within -3..3, so the clamp keeps it.
		assertEquals(2, camera().getParameters().getExposureCompensation());
	}

	@Test
	public void settingsScreenHasEveryKey() {
		MyPreferenceActivity settings = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
		for (String key : new String[] { "list_key", "checkboxTate_key", "rot_key", "bright_key", "Strb_key", "nomedia_key",
				"widpre_key", "checkbox_key", "checkbox2_key", "checkboxW_key", "alldisp_key", "external_key" }) {
			assertNotNull(key, settings.findPreference(key));
		}
	}

	/** A device whose camera is held by another app. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		@Implementation
		protected static Camera open(int id) {
			// Every open throws, so openCamera's catch sets cameraError.
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void cameraErrorShowsDialogOnce() throws Exception {
		start();
		assertTrue(activity.preview.hasCameraError());
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getText(R.string.CameraErr), dialog.getTitle());
		// After a reset, a later poll must not show the dialog again.
		ShadowAlertDialog.reset();
		reading();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backLeavesAndPauseReleasesCamera() throws Exception {
		start();
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
		controller.pause();
		assertTrue(activity.preview.isPaused());
	}

	@Test
	public void menuPathKeepsAppOnPause() throws Exception {
		start();
		shadowOf(activity).clickMenuItem(5);
		controller.pause();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void shakeLevelFollowsSumOfAxisChanges() throws Exception {
		start();
		// 3軸の整数差の合計: 92 (4以上), 1, 2, 3, 5, 0 (小数だけの変化)
		float[][] values = { { 0, 0, 0 }, { 1, 0, 0 }, { 2, 1, 0 }, { 3, 2, 1 }, { 5, 4, 2 }, { 5, 4, 2.5f } };
		// The level is the sum of integer changes, capped at 4: (3,2,1) to (5,4,2) gives 2 + 2 + 1
		// = 5, so 4.
		int[] levels = { 4, 1, 2, 3, 4, 0 };
		for (int i = 0; i < values.length; i++) {
			Thread.sleep(200);	// 200ms ごとに 1回だけ計算
			Host.reading(activity, values[i][0], values[i][1], values[i][2]);
			assertEquals(levels[i], (int) ReflectionHelpers.<Integer>getField(activity, "shakeLevel"));
		}
	}
}
