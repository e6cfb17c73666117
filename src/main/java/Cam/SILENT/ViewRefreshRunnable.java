/*
 * Posted by ViewTimerCancelTask to invalidate that task's ShutterView once its draw timer has been
 * cancelled.
 */
package Cam.SILENT;

final class ViewRefreshRunnable implements Runnable {
    final ViewTimerCancelTask task;

    ViewRefreshRunnable(ViewTimerCancelTask task_) {
        this.task = task_;
    }

    public final void run() {
        task.view.invalidate();
    }
}
