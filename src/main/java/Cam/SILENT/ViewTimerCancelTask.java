package Cam.SILENT;

import java.util.TimerTask;

/**
 * Timer task that cancels the ShutterView's draw timer and then posts a ViewRefreshRunnable to the
 * view's handler for one last invalidate.
 */
final class ViewTimerCancelTask extends TimerTask {
    final ShutterView view;

    ViewTimerCancelTask(ShutterView view_) {
        this.view = view_;
    }

    public final void run() {
        view.drawTimer.cancel();
        view.handler.post(new ViewRefreshRunnable(this));
    }
}
