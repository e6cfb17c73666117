package Cam.SILENT;

import android.graphics.Bitmap;
import android.hardware.Camera;

/**
 * Preview callback of the widget's direct shot: the first frame after the warm-up timeout
 * becomes the photo, and the callback stops.
 */
final class MoePreviewCallback implements Camera.PreviewCallback {

    final MyServiceMoe service;

    MoePreviewCallback(final MyServiceMoe service_) {
        this.service = service_;
    }

    public final void onPreviewFrame(final byte[] data, final Camera camera) {
    	// ウォームアップ (1.8秒) が終わるまでのフレームは捨てる
    	if (!service.handler.consumeTimeout()) {
    		return;
    	}
    	// Removed at once, so later frames do not take a second photo.
    	camera.setPreviewCallback(null);
    	// 撮影できたので 5秒のエラータイマーを止める
    	service.timer.cancel();
    	// Sized from the service's preview size, which must match the frame's size.
    	int[] rgb = new int[service.previewWidth * service.previewHeight];
    	MyServiceMoe.yuvToArgb(rgb, data, service.previewWidth, service.previewHeight);
    	service.capturedBitmap = Bitmap.createBitmap(rgb, service.previewWidth, service.previewHeight, Bitmap.Config.ARGB_8888);
    	service.savePhoto();
    }
}
