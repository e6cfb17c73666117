/*
 * Timer task that passes each tick to the ShutterView's handler as a ViewAutoStopRunnable, so
 * counting and stopping run on that handler's thread.
 */
package Cam.SILENT;

import java.util.TimerTask;

final class ViewTickTask extends TimerTask {
    final ShutterView view;

    ViewTickTask(ShutterView view_) {
        this.view = view_;
    }

    public final void run() {
        view.handler.post(new ViewAutoStopRunnable(this));
    }
}
