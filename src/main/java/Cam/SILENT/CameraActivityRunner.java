/*
 * Runnable that, when run, calls applySettings on the CameraActivity passed to its constructor.
 */
package Cam.SILENT;

final class CameraActivityRunner implements Runnable {

    final CameraActivity activity;

    CameraActivityRunner(CameraActivity activity_) {
        this.activity = activity_;
    }

    public final void run() {
    	activity.applySettings();
    }
}
