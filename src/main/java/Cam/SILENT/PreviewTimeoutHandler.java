/*
 * Handler that flags a timeout when its delayed message arrives. startTimeout sets a class-wide
 * active flag shared by all instances and posts message 0. consumeTimeout reports the timeout once
 * and clears both flags, while deactivate clears only the shared flag.
 */
package Cam.SILENT;

import android.os.Handler;
import android.os.Message;

final class PreviewTimeoutHandler extends Handler {
    private static boolean active = false;
    private boolean timedOut = false;

    public static boolean isActive() {
        return active;
    }

    public static void deactivate() {
        active = false;
    }

    @Override
    public final void handleMessage(final Message msg) {
        timedOut = true;
        // This drops any other pending message 0 from this handler, so one timeout is flagged at
        // most once.
        removeMessages(0);
    }

    public final void startTimeout(final long delay) {
        active = true;
        sendMessageDelayed(obtainMessage(0), delay);
    }

    public final boolean consumeTimeout() {
        if (timedOut) {
            active = false;
            timedOut = false;
            return true;
        }
        return false;
    }
}
