package Cam.SILENT;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Dialog click listener that sets the given CameraActivity's result to RESULT_OK on any button,
 * without reading the dialog.
 */
final class SaveClickListener implements DialogInterface.OnClickListener {

    final CameraActivity activity;

    /** 呼び出し元のアクティビティを受け取る */
    SaveClickListener(final CameraActivity activity_) {
        this.activity = activity_;
    }

    public final void onClick(final DialogInterface dialog, final int which) {
    	activity.setResult(Activity.RESULT_OK);
    	 }
}
