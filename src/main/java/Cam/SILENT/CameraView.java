package Cam.SILENT;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * Camera preview: opens the camera when its surface is created, takes one preview frame per shot
 * as the photo, and hit-tests taps against the icons that OverlayView draws. The poll task reads
 * its flags from the Timer thread; the timers are optional (DummyActivity has none).
 */
final class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback {
	private Camera camera = null;				// カメラ
	private int cameraId = 0;					// 使用中のカメラ番号
	private PreviewTimeoutHandler focusTimer;	// フォーカス完了待ちのタイムアウト
	private PreviewTimeoutHandler shutterTimer;	// フレーム待ちのタイムアウト
	private PreviewTimeoutHandler captureDelay;	// 次の撮影までの待ち
	private int previewWidth = 320;
	private int previewHeight = 240;
	private int viewWidth = 0;					// オーバレイの大きさ
	private int viewHeight = 0;
	private int zoomLevel = 0;
	private boolean flashOn = false;
	private boolean paused = false;
	private boolean cameraError = false;
	private boolean tateMode = false;			// 縦持ちなら保存画像を回転
	private boolean delayOn = false;			// 手ブレ防止撮影
	private boolean stable = false;
	private boolean capturePending = false;		// 撮影要求 (安定待ち)
	private boolean grabNext = false;			// 次のフレームを写真にする
	private boolean delaying = false;
	private boolean focusing = false;
	private boolean captureReady = false;		// フォーカス完了
	private boolean shootAfterFocus = false;
	private boolean photoTaken = false;			// サムネイル表示あり
	private Bitmap capturedBitmap = null;
	private boolean tapPending = false;
	private boolean focusRequest = false;
	private boolean tapFlag = false;
	private boolean zoomStarted = false;
	private boolean switching = false;
	boolean externalKeyPending = false;

	CameraView(Context context) {
		super(context);
		getHolder().addCallback(this);
		// The camera pushes its frames into this surface; older platforms need this type for a
		// preview.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	void setFocusTimer(PreviewTimeoutHandler timer) {
		focusTimer = timer;
	}

	void setShutterTimer(PreviewTimeoutHandler timer) {
		shutterTimer = timer;
	}

	void setCaptureDelay(PreviewTimeoutHandler timer) {
		captureDelay = timer;
	}

	/*******************************************************************************
	/* カメラ
	/*******************************************************************************/
	public void surfaceCreated(SurfaceHolder holder) {
		// The camera opens only once the surface exists, since setPreviewDisplay needs a holder
		// with a surface.
		openCamera();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Losing the surface releases the camera; the next surfaceCreated opens it again.
		stopPreview();
	}

	private void openCamera() {
		try {
			camera = Camera.open(cameraId);
			Camera.Parameters params = camera.getParameters();
			// The chosen size also sizes every frame buffer in onPreviewFrame.
			int[] size = MyServiceMoe.choosePreviewSize(params.getSupportedPreviewSizes());
			previewWidth = size[0];
			previewHeight = size[1];
			params.setPreviewSize(previewWidth, previewHeight);
			List<String> focusModes = params.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			// 明るさ補正 (設定13) はカメラの範囲内で
			int bright = Integer.parseInt(SettingStore.readSetting(13));
			// Clamped to the camera's range: with -3..3, a setting of 5 gives 3 and -5 gives -3. A
			// setting that is not a number throws and ends in the error branch.
			params.setExposureCompensation(Math.max(params.getMinExposureCompensation(), Math.min(params.getMaxExposureCompensation(), bright)));
			camera.setParameters(params);
			// A newly opened camera starts unzoomed and unlit, so the cached state is reset with
			// it.
			zoomLevel = 0;
			flashOn = false;
			camera.setPreviewDisplay(getHolder());
			// The callback is set before startPreview, so the first frame already reaches
			// onPreviewFrame.
			camera.setPreviewCallback(this);
			camera.startPreview();
			paused = false;
		} catch (Exception e) {
			// 開けない・設定できない場合はカメラエラー
			cameraError = true;
			// camera is still null when Camera.open itself threw.
			if (camera != null) {
				camera.release();
				camera = null;
			}
		}
	}

	void stopPreview() {
		if (camera != null) {
			// The callback is removed before stopping, so no frame arrives for a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		// Set even without a camera, so isPaused is true after any stop.
		paused = true;
	}

	boolean isPaused() {
		return paused;
	}

	boolean hasCameraError() {
		return cameraError;
	}

	int getCameraCount() {
		return Camera.getNumberOfCameras();
	}

	int getPreviewWidth() {
		return previewWidth;
	}

	int getPreviewHeight() {
		return previewHeight;
	}

	/*******************************************************************************
	/* 撮影
	/*******************************************************************************/
	void setDelayFlags(boolean delayOn, boolean stable) {
		this.delayOn = delayOn;
		this.stable = stable;
	}

	/** Keeps the portrait flag only: the poll task calls this from its Timer thread. */
	@Override
	public void setEnabled(boolean tateMode) {
		// super is not called, so the view's own enabled state never changes here.
		this.tateMode = tateMode;
	}

	void startCapture() {
		// The request stays pending until tryCapture allows it; with steady-shot on, that waits
		// for setDelayFlags to report stable and tryCapture to run again.
		capturePending = true;
		tryCapture();
	}

	/** The shot takes the next frame once the steady-shot option, when on, reports stable. */
	void tryCapture() {
		if (capturePending && (!delayOn || stable)) {
			capturePending = false;
			grabNext = true;
			if (shutterTimer != null) {
				// If no frame is taken within 5 s, pollShutterState drops grabNext.
				shutterTimer.startTimeout(5000L);
			}
		}
	}

	/** Consumes the timers' timeouts, so that none is left pending. */
	void pollShutterState() {
		// The focusing check makes a timeout after a real callback do nothing; otherwise the wait
		// ends as a failed focus, which still shoots if shootAfterFocus is set.
		if (focusTimer != null && focusTimer.consumeTimeout() && focusing) {
			// フォーカスが返らない場合は終了扱い
			onAutoFocus(false, camera);
		}
		if (shutterTimer != null && shutterTimer.consumeTimeout()) {
			// フレームが来ないまま時間切れ
			grabNext = false;
		}
		if (captureDelay != null && captureDelay.consumeTimeout()) {
			delaying = false;
		}
	}

	public void onPreviewFrame(byte[] data, Camera cam) {
		// For 1 s after a shot, delaying drops every frame, so shots are spaced and one request
		// gives one photo.
		if (!grabNext || delaying) {
			return;
		}
		// Cleared before the slow conversion, so later frames do not repeat the shot.
		grabNext = false;
		captureReady = false;
		if (captureDelay != null) {
			delaying = true;
			captureDelay.startTimeout(1000L);
		}
		// One int per pixel: a 640x480 preview needs 307200. data must be in the size that
		// openCamera set.
		int[] rgb = new int[previewWidth * previewHeight];
		MyServiceMoe.yuvToArgb(rgb, data, previewWidth, previewHeight);
		Bitmap frame = Bitmap.createBitmap(rgb, previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
		try {
			// 縦持ちなら正立させて保存
			Matrix m = new Matrix();
			if (tateMode) {
				// With filtering on, a 640x480 frame is saved as 480x640.
				m.postRotate(270);
			}
			MyServiceMoe.storePhoto(getContext(), Bitmap.createBitmap(frame, 0, 0, previewWidth, previewHeight, m, true));
		} catch (Exception e) {
			// 保存失敗は無視してプレビューを続ける
		}
		// The unrotated frame is kept for display even when saving failed.
		capturedBitmap = frame;
		photoTaken = true;
	}

	Bitmap getCapturedBitmap() {
		return capturedBitmap;
	}

	void clearCapturedBitmap() {
		capturedBitmap = null;
	}

	/*******************************************************************************
	/* フォーカス
	/*******************************************************************************/
	void prepareAutoFocus() {
		captureReady = false;
		shootAfterFocus = false;
	}

	void triggerAutoFocus() {
		if (camera == null) {
			return;
		}
		// Both flags are set before autoFocus, so its callback or the 3 s timeout finds them set.
		focusing = true;
		focusRequest = true;
		if (focusTimer != null) {
			focusTimer.startTimeout(3000L);
		}
		camera.autoFocus(this);
	}

	/** Autofocuses once, then takes the shot. */
	void focusOnce() {
		// prepareAutoFocus clears shootAfterFocus, so it has to run before the flag is set.
		prepareAutoFocus();
		shootAfterFocus = true;
		triggerAutoFocus();
	}

	public void onAutoFocus(boolean success, Camera cam) {
		focusing = false;
		// Set on failure too: a failed focus still lets the shot go ahead.
		captureReady = true;
		if (shootAfterFocus) {
			shootAfterFocus = false;
			startCapture();
		}
	}

	boolean isCaptureReady() {
		return captureReady;
	}

	/*******************************************************************************
	/* ズーム・ライト
	/*******************************************************************************/
	int getZoomLevel() {
		return zoomLevel;
	}

	private void zoom(int step) {
		if (camera == null) {
			return;
		}
		Camera.Parameters params = camera.getParameters();
		if (params.isZoomSupported()) {
			// Kept within 0..max: with max 1, zooming in at 1 stays at 1, and zooming out at 0
			// stays at 0. Without zoom support the level stays unchanged.
			zoomLevel = Math.max(0, Math.min(params.getMaxZoom(), zoomLevel + step));
			params.setZoom(zoomLevel);
			camera.setParameters(params);
		}
	}

	boolean isFlashOn() {
		return flashOn;
	}

	/** "0" keeps the light off; "1" and "2" leave it as the light icon set it. */
	void setFlashMode(String strb) {
		if (strb.equals("0") && flashOn) {
			turnOffFlash();
		}
	}

	void turnOffFlash() {
		setLight(false);
	}

	private void setLight(boolean on) {
		if (camera == null) {
			// Without a camera the cached state falls back to off.
			flashOn = false;
			return;
		}
		Camera.Parameters params = camera.getParameters();
		List<String> modes = params.getSupportedFlashModes();
		if (!on) {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		} else if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		} else {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
		}
		camera.setParameters(params);
		flashOn = on;
	}

	/*******************************************************************************
	/* タッチ: OverlayView がアイコンを描く位置で判定する
	/*******************************************************************************/
	void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a press acts. Until setViewSize has run, the layout is unknown and taps are
		// ignored. Every event returns true.
		if (event.getAction() != MotionEvent.ACTION_DOWN || viewWidth == 0 || viewHeight == 0) {
			return true;
		}
		int x = (int) event.getX();
		int y = (int) event.getY();
		// Density 2.0 or more uses 80 px icons 100 px apart; below that, 30 px icons 75 px apart.
		boolean large = CameraActivity.getScaledDensity(getContext()) >= 2.0F;
		// OverlayView と同じ右端のずれ (プレビューが画面より横長なら 0)
		int dX = Math.max((int) (viewWidth - viewHeight * ((float) previewWidth / previewHeight)), 0);
		// 下段のアイコン: 0 シャッター, 1 AF, 2 ズームイン, 3 ズームアウト, 4 ライト
		int size = large ? 80 : 30;
		// Example, 800x480 view and 640x480 preview: dX = 800 - 480 * 4/3 = 160. A 960x480 preview
		// gives a negative value, so 0.
		int top = viewHeight - (large ? 75 : 50);
		int icon = -1;
		// The y test is in the loop condition, so a tap outside the row matches no icon. Icons
		// never overlap, since the spacing exceeds the size.
		for (int i = 0; i < 5 && y >= top && y <= top + size; i++) {
			// Small layout on that view: top = 430, and icon i starts at 590 - 75 * i, so the
			// shutter covers 590..620 and the light 290..320.
			int left = viewWidth - (large ? 75 + 100 * i : 50 + 75 * i) - dX;
			if (x >= left && x <= left + size) {
				icon = i;
			}
		}
		boolean external = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("external_key", false);
		if (icon == 0) {
			tapPending = true;
		} else if (icon == 1) {
			prepareAutoFocus();
			triggerAutoFocus();
		} else if (icon == 2 || icon == 3) {
			zoom(icon == 2 ? 1 : -1);
		} else if (icon == 4) {
			String strb = SettingStore.readSetting(8);
			if (strb.equals("1") || strb.equals("2")) {
				setLight(!flashOn);
			}
		} else if (x >= viewWidth - (large ? 100 : 75) - dX && y <= (large ? 150 : 75) && (external || getCameraCount() > 1)) {
			if (external) {
				externalKeyPending = true;
			} else {
				// 次のカメラに切り替える
				stopPreview();
				// Wraps back to camera 0 after the last one.
				cameraId = (cameraId + 1) % getCameraCount();
				openCamera();
				switching = true;
			}
		} else if (photoTaken && x <= 150 && y >= viewHeight - 150 * previewHeight / previewWidth) {
			zoomStarted = true;
		} else {
			tapFlag = true;
		}
		return true;
	}

	/**
	 * The consume methods read a flag and clear it, so each tap acts once.
	 */
	boolean consumeTapPending() {
		boolean result = tapPending;
		tapPending = false;
		return result;
	}

	boolean consumeFocusRequest() {
		boolean result = focusRequest;
		focusRequest = false;
		return result;
	}

	boolean consumeTapFlag() {
		boolean result = tapFlag;
		tapFlag = false;
		return result;
	}

	boolean consumeZoomStarted() {
		boolean result = zoomStarted;
		zoomStarted = false;
		return result;
	}

	boolean isSwitching() {
		return switching;
	}

	void clearSwitching() {
		switching = false;
	}

	boolean isExternalKeyPending() {
		return externalKeyPending;
	}
}
