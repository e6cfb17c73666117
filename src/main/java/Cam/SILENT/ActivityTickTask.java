package Cam.SILENT;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.TimerTask;

/**
 * DummyActivity's 100 ms tick (from 1.6 s on), run on the UI thread: marks it ready, handles a
 * touch that came earlier, starts the shot once (unless it waits for a touch, WidgetSet "10"),
 * hands the photo to the shutter view, and closes the screen when that view is done.
 */
final class ActivityTickTask extends TimerTask {

    final DummyActivity activity;

    ActivityTickTask(final DummyActivity activity_) {
        this.activity = activity_;
    }

    @Override
    public final void run() {
    	// TimerTask runs on the Timer thread, while the activity and its views are touched on the
    	// UI thread, so each tick is posted there.
    	activity.runOnUiThread(new Runnable() {
    		public void run() {
    			tick();
    		}
    	});
    }

    private void tick() {
    	activity.ready = true;
    	if (activity.pending) {
    		activity.pending = false;
    		long now = SystemClock.uptimeMillis();
    		// A touch that came before the ready flag was set is replayed now, as a DOWN at (0,
    		// 0).
    		activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
    	}
    	// state moves from 0 to 1 here, so startCapture runs on one tick at most.
    	if (activity.state == 0 && !activity.prefs.getString("WidgetSet", "0").equals("10")) {
    		activity.state = 1;
    		activity.preview.startCapture();
    	}
    	Bitmap photo = activity.preview.getCapturedBitmap();
    	if (photo != null) {
    		// Cleared first, so the next tick does not hand the same bitmap over again.
    		activity.preview.clearCapturedBitmap();
    		activity.shutterView.setPhoto(photo);
    	}
    	if (activity.shutterView.finished) {
    		activity.preview.stopPreview();
    		// Cancelling the timer stops further ticks once finish() is called.
    		activity.refreshTimer.cancel();
    		activity.finish();
    	}
    }
}
