/*
 * Runnable that invalidates its ShutterView so that it is drawn again.
 */
package Cam.SILENT;

final class ViewRedrawTask implements Runnable {
    final ShutterView view;

    ViewRedrawTask(ShutterView view_) {
        this.view = view_;
    }

    public final void run() {
        view.invalidate();
    }
}
