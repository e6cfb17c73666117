package Cam.SILENT;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// 設定画面用のActivity
public class MyPreferenceActivity extends PreferenceActivity {
	/**
	 * Fills the screen from R.xml.pref. Its keys are the ones CameraActivity reads.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.pref);
	}
}
