/*
 * Timer task that, on each tick, moves state between the activity's preview and its overlay. It
 * hands over a captured bitmap and zoom and tap state, then copies preview size, zoom, flash mode
 * and orientation to the overlay. It sends the overlay's canvas size and the flash setting back to
 * the preview. When the overlay reports a save, it either asks for focus or starts capture, and it
 * passes any pending external key to the activity. Preview flags that are read once are taken in a
 * fixed order within a tick.
 */
package Cam.SILENT;

import java.util.TimerTask;

final class CameraPollTask extends TimerTask {

    final CameraActivity activity;

    CameraPollTask(final CameraActivity activity_) {
        this.activity = activity_;
    }

    @Override
    public final void run() {
    	//Bitmapが有効化されていたら取り出す
    	if (activity.preview.getCapturedBitmap() != null) {
    		activity.overlay.setCapture(activity.preview.getCapturedBitmap());
    		// Cleared right after being handed over, so the next tick does not set the same bitmap
    		// on the overlay again.
    		activity.preview.clearCapturedBitmap();
    	}

		//フルプレビュー切り替え
		if (activity.preview.consumeZoomStarted()) {
			activity.overlay.toggleFullPreview();
		}

		if (activity.preview.isSwitching()) {
			activity.preview.clearSwitching();
			activity.overlay.clearPreview();
		}

		activity.overlay.cycleDisplay(activity.preview.consumeTapFlag(), activity.preview.getCameraCount());
		activity.overlay.setPreviewSize(activity.preview.getPreviewWidth(), activity.preview.getPreviewHeight());
		activity.overlay.setZoom(activity.preview.getZoomLevel());
		activity.overlay.setMode(SettingStore.readSetting(8), activity.preview.isFlashOn());
		activity.overlay.setRotated(activity.tateMode);

		// Both values are taken before pollShutterState runs and are then passed to the overlay
		// together.
		Boolean tapPending = activity.preview.consumeTapPending();
		Boolean focusRequest = activity.preview.consumeFocusRequest();
		activity.preview.pollShutterState();
		activity.overlay.triggerShutter(tapPending, focusRequest);

		// Setting slot 8 is read from storage again on every tick; when its file is missing the
		// slot reads as "0".
		activity.preview.setFlashMode(SettingStore.readSetting(8));
		activity.preview.setEnabled(activity.tateMode);
		activity.preview.tryCapture();
		// The overlay's current canvas size is fed back to the preview after the capture attempt.
		activity.preview.setViewSize(activity.overlay.getCanvasWidth(), activity.overlay.getCanvasHeight());

		if (activity.overlay.consumeSaved()) {
			//checkbox2_keyが有効かつ準備未完了ならフォーカス要求、それ以外は撮影開始
			if (activity.prefs.getBoolean("checkbox2_key" , false) && !activity.preview.isCaptureReady()) {
				// With checkbox2_key on and the preview not ready, this tick only asks for focus
				// and starts no capture. With the key off or unset, capture starts at once.
				activity.preview.requestFocus();
				activity.preview.focusOnce();
			} else {
				activity.preview.startCapture();
			}
	      }
		if (activity.preview.isExternalKeyPending()) {
			CameraActivity.handleExternalKey(activity);
		}

    }
}
