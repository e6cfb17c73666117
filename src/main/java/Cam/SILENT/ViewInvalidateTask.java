/*
 * Runnable that makes the given ShutterView redraw by invalidating it.
 */
package Cam.SILENT;

final class ViewInvalidateTask implements Runnable {
    final ShutterView view;

    ViewInvalidateTask(ShutterView view_) {
        this.view = view_;
    }

    public final void run() {
        view.invalidate();
    }
}
