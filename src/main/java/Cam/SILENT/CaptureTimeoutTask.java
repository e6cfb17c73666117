package Cam.SILENT;

import java.util.TimerTask;

/**
 * The widget shot's 5-second timer: it runs only when no frame was taken (the preview callback
 * cancels it), frees the warm-up flag and shows the error on the widget.
 */
final class CaptureTimeoutTask extends TimerTask {

    final MyServiceMoe service;

    CaptureTimeoutTask(final MyServiceMoe service_) {
        this.service = service_;
    }

    @Override
    public final void run() {
    	PreviewTimeoutHandler.deactivate();
    	service.showError();
    }
}
