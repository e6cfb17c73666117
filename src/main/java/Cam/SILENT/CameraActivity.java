package Cam.SILENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;

import app.ipc.DispatchListener;
import app.ipc.ServiceBinder;

/**
 * Activity for a silent camera: a preview with an overlay on top, a sensor-driven shake level, a
 * gallery view for picked photos, and app settings copied into SettingStore on every resume.
 */
public class CameraActivity extends Activity implements SensorEventListener {
	/**
	 * Returns the default display's scaledDensity, the factor that converts sp units to pixels for
	 * this device and its font-size setting.
	 */
	public static float getScaledDensity( Context c ) {
		WindowManager ws = (WindowManager) c.getSystemService(WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		ws.getDefaultDisplay().getMetrics(metrics);
		return( metrics.scaledDensity );
	}

	OverlayView overlay;				// オーバレイ用ビュー
	CameraView preview;					// カメラ用プレビュー画像
	private Bitmap photo = null;		// 写真
    private ImageView choiceImage;		// 写真選択用イメージ
    final Handler handler = new Handler();	// 送信ハンドラ
    private FrameLayout rootFrame;		// ルートフレーム
    private boolean photoPicked = false;// イメージが選択されている場合はTRUE
    private boolean showingPhoto = false;	// イメージが表示されている場合はTRUE
    private boolean alertShown = false;	// カメラアラートが表示された場合はTRUE
    private Timer timer = null;			// タイマー
    private boolean photoReady = false;	// 写真表示完了
    /**
     * Posted back onto handler when neither external camera app can be started, so the launch is
     * retried 100 ms later.
     */
    final Runnable retryLauncher;		// 再実行用オブジェクト
    SharedPreferences prefs;			// プリファレンス
    private int shakeLevel;				// 揺れレベル
    /**
     * When true, onPause finishes the activity and moves the task to the back. Menu, gallery and
     * market paths clear it so that leaving for another screen does not end the app.
     */
    boolean exitOnPause;
    /**
     * Set from the orientation sensor's third value or from the rot_key override. Decides whether
     * a landscape photo picked from the gallery is rotated upright.
     */
    boolean tateMode;
    
	// センサー情報管理用
	private float	lastX, lastY, lastZ;
	/**
	 * The sampling gate: nextSampleTime is lastSampleTime + 200, so the shake level is recomputed
	 * at most once every 200 ms.
	 */
	private long lastSampleTime;
	private long nextSampleTime;

	// ステートタイマー定義
	PreviewTimeoutHandler previewTimer;
	PreviewTimeoutHandler focusTimer;
	PreviewTimeoutHandler shutterTimer;
	PreviewTimeoutHandler captureDelay;

	public CameraActivity() {
		showingPhoto = false;
		shakeLevel = 0;
    	photoReady = false;

    	lastX = lastY = lastZ = 0;	// センサー値
		lastSampleTime = 0;
		nextSampleTime = 0;

	    // オーバーレイのタイムアウトハンドラ
		previewTimer = null;
		focusTimer = null;
		shutterTimer = null;
		captureDelay = null;

		// 動作モード
		exitOnPause = true;
		tateMode = false;

	    // レイアウトランナーのオブジェクト作成
		retryLauncher = new CameraActivityRunner(this);
	}

	/*******************************************************************************
	/* アプリ設定取得
	/*******************************************************************************/
	void applySettings() {
	    // 初期メッセージセット
		showingPhoto = false;
	    // New handlers are made on every apply, so the views built below never share timers with a
	    // previous preview.
	    previewTimer = new PreviewTimeoutHandler();
		focusTimer = new PreviewTimeoutHandler();
		shutterTimer = new PreviewTimeoutHandler();
		captureDelay = new PreviewTimeoutHandler();

	    // ルートフレーム(オーバレイ処理用)を宣言
	    rootFrame = new FrameLayout(this);

	    // オーバレイビュー作成・貼り付け
	    overlay = new OverlayView(this);
	    overlay.setTexts( getText(R.string.tebureLv).toString(), getText(R.string.shot).toString(), getText(R.string.PreviewText).toString() );

	    // カメラプレビュー作成
	    preview	= new CameraView(this);
	    // The preview takes the three timer handlers here; previewTimer is passed to the overlay with
	    // each sensor update instead.
	    preview.setFocusTimer( focusTimer );
	    preview.setCaptureDelay( captureDelay );
	    preview.setShutterTimer( shutterTimer );

	    // 取得したビューをレイアウトにセット
	    rootFrame.addView( preview );
		// The overlay is added after the preview, so it is drawn on top of the camera image.
		rootFrame.addView( overlay );

		// 画面表示
	    setContentView(rootFrame);

	    // 設定を確認
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);

	    // フラグを戻す
    	photoReady = false;
	    exitOnPause = true;
	    photoPicked = false;

	    // 最後の画像をリサイクルする
		if (photo != null) {
			// Recycling the old bitmap before building the new layout frees its pixel memory.
			// photo itself is left pointing at the recycled bitmap.
			photo.recycle();
		}

	    // 挙動に影響する設定を確認
		String sel = prefs.getString("list_key", "no select");
		if (sel.equals("1")) {
			SettingStore.writeSetting("1", 2 );
		} else if (sel.equals("2")) {
			SettingStore.writeSetting("2", 2 );
		} else if (sel.equals("3")) {
			SettingStore.writeSetting("3", 2 );
		} else if (sel.equals("4")) {
			SettingStore.writeSetting("4", 2 );
		}

		// 縦持ち対応モード
		if (prefs.getBoolean("checkboxTate_key", true)) {
		    SettingStore.writeSetting("tate", 3);
		} else {
			SettingStore.deleteSetting(3);
		}

		if (prefs.getBoolean("widpre_key", false)) {
		    SettingStore.writeSetting("1", 5);
		} else {
			SettingStore.deleteSetting(5);
		}

		// 保存をnomediaに
		if (prefs.getBoolean("nomedia_key", false)) {
		    SettingStore.writeSetting("1", 7);
		} else {
			SettingStore.deleteSetting(7);
		}

		// ストロボ
		String strb = prefs.getString("Strb_key", "0");
		if (strb.equals("0")) {
			SettingStore.writeSetting("0", 8 );
		} else if (strb.equals("1")) {
			SettingStore.writeSetting("1", 8 );
		} else if (strb.equals("2")) {
			SettingStore.writeSetting("2", 8 );
		}

		// 明るさ補正値
		String bright = prefs.getString("bright_key", "0");
		// A brightness of "0" deletes slot 13 instead of writing "0", so no stored value means no
		// correction.
		if (bright.equals("0")) {
			SettingStore.deleteSetting( 13 );
		} else if (bright.equals("1")) {
			SettingStore.writeSetting("1", 13 );
		} else if (bright.equals("2")) {
			SettingStore.writeSetting("2", 13 );
		} else if (bright.equals("3")) {
			SettingStore.writeSetting("3", 13 );
		} else if (bright.equals("-1")) {
			SettingStore.writeSetting("-1", 13 );
		} else if (bright.equals("-2")) {
			SettingStore.writeSetting("-2", 13 );
		} else if (bright.equals("-3")) {
			SettingStore.writeSetting("-3", 13 );
		}

		// 画像回転強制
		String swap = prefs.getString("rot_key", "1");
		// Rotation "1" is the default and clears slot 14. onSensorChanged then chooses the mode
		// from the sensor.
		if (swap.equals("1")) {
			SettingStore.deleteSetting( 14 );
		} else if (swap.equals("2")) {
			SettingStore.writeSetting("2", 14 );
		} else if (swap.equals("3")) {
			SettingStore.writeSetting("3", 14 );
		}

		// タイマー再起動
	    // 開始は1秒後 (50mS 間隔で行います)
		if ( timer != null ) {
			// Any earlier timer is cancelled first, because this method runs on every resume and
			// on every return to the camera.
			timer.cancel();
		}

		timer = new Timer();
		// The poll task first runs after 1000 ms and then every 50 ms.
		timer.schedule( new CameraPollTask(this), 1000, 50);

	}

	/*******************************************************************************
	/* 外部アプリが無い場合はエラー表示してマーケットを開く
	/*******************************************************************************/
	static void openMarket(CameraActivity activity) {
		Toast.makeText(activity, activity.getText(R.string.external_err).toString(), Toast.LENGTH_LONG).show();
		activity.exitOnPause = false;
		Uri uri = Uri.parse("market://details?id=jp.moviecam");
		activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/*******************************************************************************
	/* 外部カメラアプリを起動 (どちらも起動できない場合は再試行)
	/*******************************************************************************/
	static void launchMovieCam(CameraActivity activity) {
		// The jp.moviecam_p package is tried first and jp.moviecam second; startActivity throws if
		// the named activity is missing.
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName("jp.moviecam_p", "jp.moviecam_p.Cam");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} catch (Exception e) {
			try {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClassName("jp.moviecam", "jp.moviecam.Cam");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			} catch (Exception e2) {
				// No attempt is counted here, so the retry keeps repeating every 100 ms while both
				// launches fail.
				activity.handler.postDelayed(activity.retryLauncher, 100);
			}
		}
	}

	/*******************************************************************************
	/* 外部カメラキー: 外部アプリがあれば起動し、無ければマーケットを開く (UIスレッドで)
	/*******************************************************************************/
	static void handleExternalKey(final CameraActivity activity) {
		activity.preview.externalKeyPending = false;
		activity.handler.post(new Runnable() {
			public void run() {
				for (String name : new String[] { "jp.moviecam_p", "jp.moviecam" }) {
					try {
						activity.getPackageManager().getPackageInfo(name, 0);
						launchMovieCam(activity);
						return;
					} catch (Exception e) {
						// インストールされていない
					}
				}
				openMarket(activity);
			}
		});
	}

	/*******************************************************************************
	/* activity events
	/*******************************************************************************/
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// センサー精度の変化
	}

	/**
	 * Handles the gallery pick made with request code 1. The picked image is rotated and shown in
	 * choiceImage; a failure goes back to the camera.
	 */
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				photoPicked = true;
				if ( photo != null ) {
					photo.recycle();
				}
				try {
					Uri uri = data.getData();
					InputStream in = getContentResolver().openInputStream(uri);
					photo = BitmapFactory.decodeStream(in);
					in.close();

					// 画像を格納する
					Matrix m = new Matrix();
					// 回転を行う
					int width = photo.getWidth();
					int height = photo.getHeight();
					// Portrait images are always turned 270 degrees. Landscape ones are turned
					// only in tateMode; 0 leaves them as they are.
					if (width > height) {
						// 横長画像も縦持ちモード有効の場合のみ縦にする
						if (tateMode ) {
							m.postRotate(270);
						} else {
							m.postRotate(0);
						}
					} else {
						m.postRotate(270);
					}
					// Builds the rotated copy at full size (width by height) with filtering on.
					// The decoded original is not recycled.
					photo = Bitmap.createBitmap(photo, 0, 0, width, height, m, true);

					// ImageViewにBitmapを設定する
					choiceImage.setImageBitmap(photo);
					showingPhoto = true;
					photoReady = true;
				} catch (Exception e) {
					// エラーの場合はカメラに戻る
					applySettings();
				}
			}
		}
	}

	public void onChoiceButton(View v) {
		Intent i = new Intent();
		i.setType("image/*");
		i.setAction(Intent.ACTION_GET_CONTENT);
		// Request code 1 is the value onActivityResult checks for.
		startActivityForResult(i, 1);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// フルスクリーン・画面常時点灯
		getWindow().addFlags(
		    WindowManager.LayoutParams.FLAG_FULLSCREEN |
		    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// タイトルバーを非表示にします
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 保存用ディレクトリを作成
		File baseDir = new File(Environment.getExternalStorageDirectory().getPath()+"/Uva_Camera/");
		// mkdirs returns false on failure, and that result is ignored here.
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		// Menu ids 2–5 must match the cases in onOptionsItemSelected: 2 focus, 3 gallery, 4 help,
		// 5 settings.
		menu.add(0, 5, 0, getText(R.string.menu4).toString()).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, 2, 0, getText(R.string.menu1).toString()).setIcon(android.R.drawable.ic_menu_search);
		menu.add(0, 3, 0, getText(R.string.menu2).toString()).setIcon(android.R.drawable.ic_menu_gallery);
		menu.add(0, 4, 0, getText(R.string.menu3).toString()).setIcon(android.R.drawable.ic_menu_help);

		return( result );
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		// 戻るキーは画像が写っていればカメラに返る
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A picked photo is on screen, so Back reopens the picker instead of leaving the app.
			if (photoPicked) {
				try {
					// 画像が選択された状態なので画像選択ウィンドウを開く
					exitOnPause = false;
					showingPhoto = true;
					photoPicked = false;
			        setContentView(R.layout.main);
			        choiceImage = (ImageView)findViewById(R.id.choise_image);
					// 画像選択ウィンドウの表示
					Intent i = new Intent(Intent.ACTION_PICK);
					i.setType("image/*");
					startActivityForResult(i, 1);
				} catch (Exception e) {
					// 失敗は無視してカメラに戻る
					applySettings();
				}
			} else if (photoReady) {
				// 写真表示中はカメラに戻る
				applySettings();
			} else {
				// 戻るキーでアプリ停止
				if (exitOnPause) {
					result = super.onKeyDown(keyCode, event);
				} else {
					// カメラに戻る
					applySettings();
				}
			}
		} else if ((keyCode == KeyEvent.KEYCODE_FOCUS) || (keyCode == KeyEvent.KEYCODE_CAMERA) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
			// Shutter keys save only while the camera view is showing, not while a photo is
			// displayed.
			if (!showingPhoto) {
				overlay.requestSave();
			}
		} else {
			// 通常キーイベント
			result = super.onKeyDown(keyCode, event);
		}

		return( result );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// センサマネージャオブジェクトの宣言
		SensorManager manager;

	    switch (item.getItemId()) {
	    case 2:
	    	preview.prepareAutoFocus();
	    	preview.triggerAutoFocus();
	    	result = true;
	        break;
    	//ギャラリー
	    case 3:
	    	try {
	    		// ストロボが有効な場合は消灯
	    		if (!SettingStore.readSetting(8).equals("0")) {
	    			if( Build.MODEL.equals( "SO-01B" ) ) {
	    				ServiceBinder.getService();
						DispatchListener listener = null;
						listener.dispatch();
	    			}
	    			preview.turnOffFlash();
	    		}
	    		// タイマー停止
		    	timer.cancel();
				// センサーが有るか確認
				manager = (SensorManager) getSystemService(SENSOR_SERVICE);
				// Checks the deprecated orientation bit in the sensor mask before unregistering.
				if ((manager.getSensors() & SensorManager.SENSOR_ORIENTATION) != 0) {
					// 方位センサーの登録を解除
					Sensor sensor = manager.getSensorList(Sensor.TYPE_ORIENTATION).get(0);
					manager.unregisterListener(this, sensor);
				}
				// 画像選択に戻る
				exitOnPause = false;
				showingPhoto = true;
				preview.stopPreview();	// カメラプレビュー停止
		        setContentView(R.layout.main);
		        choiceImage = (ImageView)findViewById(R.id.choise_image);
				// 画像選択ウィンドウの表示
				Intent i = new Intent(Intent.ACTION_PICK);
				i.setType("image/*");
				startActivityForResult(i, 1);
	    	} catch (Exception e) {
		    	// エラーの場合はプレビューに戻す...
	    		timer.cancel();
	    		// 失敗は無視してカメラに戻る
				applySettings();
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setTitle(getText(R.string.GalleryErrT).toString());
				alertDialog.setMessage(getText(R.string.GalleryErr).toString());
				alertDialog.setPositiveButton("OK", new OkClickListener(this));
				// アラート作成＆表示
				alertDialog.create();
				alertDialog.show();
	    	}
	    	result = true;
	        break;
	    // ヘルプ
	    case 4:
	    	// アプリ終了防止
	    	exitOnPause = false;

	    	// アラート表示
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(getText(R.string.menu3).toString());
			alertDialog.setMessage(getText(R.string.helpmess).toString());
			alertDialog.setPositiveButton("OK", new ConfirmClickListener(this));
			// アラート作成＆表示
			alertDialog.create();
			alertDialog.show();
			// 終了可能に戻す
			exitOnPause = true;
	    	result = true;
	        break;
	    // 設定
	    case 5:
	    	try {
	    		// ストロボが有効な場合は消灯
	    		if (!SettingStore.readSetting(8).equals("0")) {
	    			if( Build.MODEL.equals( "SO-01B" ) ) {
	    				ServiceBinder.getService();
						DispatchListener listener = null;
						listener.dispatch();
	    			}
	    			preview.turnOffFlash();
	    		}

	    		// タイマー停止
		    	timer.cancel();
				// センサーが有るか確認
				manager = (SensorManager) getSystemService(SENSOR_SERVICE);
				if ((manager.getSensors() & SensorManager.SENSOR_ORIENTATION) != 0) {
					// 方位センサーの登録を解除
					Sensor sensor = manager.getSensorList(Sensor.TYPE_ORIENTATION).get(0);
					manager.unregisterListener(this, sensor);
				}
		    	// アプリ終了防止
		    	exitOnPause = false;
		    	// showingPhotoも...
				showingPhoto = true;

				// メインウィンドウ消去
				preview.stopPreview();	// カメラプレビュー停止

		    	// 設定ウィンドウの呼び出しを行う
				Intent k = new Intent(CameraActivity.this,MyPreferenceActivity.class);
				startActivity(k);

	    	} catch (Exception e) {
	    		timer.cancel();
				// センサーが有るか確認
				manager = (SensorManager) getSystemService(SENSOR_SERVICE);
				if ((manager.getSensors() & SensorManager.SENSOR_ORIENTATION) != 0) {
					// 方位センサーの登録を解除
					Sensor sensor = manager.getSensorList(Sensor.TYPE_ORIENTATION).get(0);
					manager.unregisterListener(this, sensor);
				}
				// アプリ終了防止
				exitOnPause = false;
	    		// showingPhotoも...
				showingPhoto = true;

				// メインウィンドウ消去
				preview.stopPreview();	// カメラプレビュー停止

				// 設定ウィンドウの呼び出しを行う
				Intent k = new Intent(CameraActivity.this,MyPreferenceActivity.class);
				startActivity(k);
	    	}
	    	result = true;
	        break;
	    }
	    return( result );
	}

	@Override
	public void onDestroy() {
		try {
			// センサーが有るか確認
			SensorManager manager = (SensorManager) getSystemService(SENSOR_SERVICE);
			if ((manager.getSensors() & SensorManager.SENSOR_ORIENTATION) != 0) {
				// 方位センサーの登録を解除
				Sensor sensor = manager.getSensorList(Sensor.TYPE_ORIENTATION).get(0);
				manager.unregisterListener(this, sensor);
			}
			// ストロボが有効な場合は消灯
			if (!SettingStore.readSetting(8).equals("0")) {
    			if( Build.MODEL.equals( "SO-01B" ) ) {
    				ServiceBinder.getService();
					DispatchListener listener = null;
					listener.dispatch();
    			}
    			preview.turnOffFlash();
			}
			preview.stopPreview();
			// タイマー停止
			timer.cancel();
		} catch (Exception e) {
			// 例外が出た場合はエラー
			Toast.makeText(this, getText(R.string.MemErr).toString(), Toast.LENGTH_LONG).show();
		}

		super.onDestroy();

		// 全部終わったらアプリも消す
		finish();

		// バックアプリ化...
        moveTaskToBack(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// センサーが有るか確認
			SensorManager manager = (SensorManager) getSystemService(SENSOR_SERVICE);
			if ((manager.getSensors() & SensorManager.SENSOR_ORIENTATION) != 0) {
				// 方位センサーの登録を解除
				Sensor sensor = manager.getSensorList(Sensor.TYPE_ORIENTATION).get(0);
				manager.unregisterListener(this, sensor);
			}
			// ストロボが有効な場合は消灯
			if (!SettingStore.readSetting(8).equals("0")) {
    			if( Build.MODEL.equals( "SO-01B" ) ) {
    				ServiceBinder.getService();
					DispatchListener listener = null;
					listener.dispatch();
    			}
    			preview.turnOffFlash();
			}
			preview.stopPreview();
			// タイマー停止
			timer.cancel();
		} catch (Exception e) {
			// 例外が出た場合はエラー
			Toast.makeText(this, getText(R.string.MemErr).toString(), Toast.LENGTH_LONG).show();
		}

		// アプリ終了領域
		if (exitOnPause) {
			// 全部終わったらアプリも消す
			finish();
			// バックアプリ化...
	        moveTaskToBack(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// アプリ設定を適用する (選択した写真を表示中はそのまま)
		if (!photoReady) {
			applySettings();
		}

		// 復活したら機能を復帰させる
		SensorManager manager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if ((manager.getSensors() & SensorManager.SENSOR_ORIENTATION) != 0) {
			// The orientation listener is registered only when the preview is not paused and at
			// least one orientation sensor exists.
			if ( !preview.isPaused() ) {
				List<Sensor> sensors = manager.getSensorList(Sensor.TYPE_ORIENTATION);
				if (sensors.size() > 0) {
					// 方位センサーの登録を開始
					manager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
				}
			}
		}

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// A local shakeLevel that hides the field; it is copied into the field only when a 200 ms
		// sample is taken.
		int shakeLevel = 0;
		// センサーが有るか確認
		SensorManager manager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if ((manager.getSensors() & SensorManager.SENSOR_ORIENTATION) != 0) {
			if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			    // Readings identical to the last ones are ignored, so the overlay is not redrawn
			    // for nothing.
			    if ( lastX != event.values[0] || lastY != event.values[1] || lastZ != event.values[2] ) {
					prefs = PreferenceManager.getDefaultSharedPreferences(this);
					// alertShown makes the camera-error dialog appear once per activity instance.
					if (preview.hasCameraError() && !alertShown) {
					    // カメラオープンエラーが発生していた場合、設定リセットを促す
						alertShown = true;
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
						alertDialog.setTitle(getText(R.string.CameraErr).toString());
						alertDialog.setMessage(getText(R.string.CameraErr_t).toString());
						alertDialog.setPositiveButton("OK", new SaveClickListener(this));
						// アラート作成＆表示
						alertDialog.create();
						alertDialog.show();
					}

			    	long curTime = System.currentTimeMillis();
			        // only allow one update every 200ms.
			        if ( curTime >= nextSampleTime ) {
			        	// diff is the sum of the absolute integer changes of the three axes. For
			        	// example, 10→12, 5→4 and 0→0 gives 2+1+0 = 3, which is level 3. Any diff
			        	// of 4 or more is level 4, and 0 is level 0.
			        	int diff = (int)event.values[0] - (int)lastX;
			        	if (diff < 0 ) {
			        		diff *= -1;
			        	}
			        	if (((int)event.values[1] - (int)lastY) >= 0) {
			        		diff += ((int)event.values[1] - (int)lastY);
			        	} else {
			        		diff += ((int)event.values[1] - (int)lastY) * -1;
			        	}

			        	if (((int)event.values[2] - (int)lastZ) >= 0) {
			        		diff += ((int)event.values[2] - (int)lastZ);
			        	} else {
			        		diff += ((int)event.values[2] - (int)lastZ) * -1;
			        	}

			        	if ( diff >= 4 ) {
			        		shakeLevel = 4;
			        	} else if ( diff >= 3 ) {
			        		shakeLevel = 3;
			        	} else if ( diff >= 2 ) {
			        		shakeLevel = 2;
			        	} else if ( diff > 0 ) {
			        		shakeLevel = 1;
			            }
			        	// 差分高速化
						this.shakeLevel = shakeLevel;
		        		lastSampleTime = System.currentTimeMillis();
			            nextSampleTime = lastSampleTime + 200;
			        }
					if (prefs.getBoolean("checkbox_key",false)) {

						preview.setDelayFlags(true, overlay.isStable() );
					} else {
						preview.setDelayFlags(false, false);
					}
					if (event.sensor.getType() != Sensor.TYPE_ORIENTATION) {
						lastX = event.values[0];
			            lastY = event.values[1];
			            lastZ = event.values[2];
			        } else {
			            // センサー情報を記録する
			            lastX = event.values[0];
			            lastY = event.values[1];
			            lastZ = event.values[2];

			            // 縦持ちモード
			                String swap = SettingStore.readSetting(14);
			                if (swap.equals("2")) {
			                	// 回転強制「2」の場合
			                    tateMode = false;
			                } else if (swap.equals("3") || (( lastZ < 35.0f ) && ( lastZ > -35.0f ))) {
			                	// 回転強制「3」または自動判定
			                	tateMode = true;
			                } else {
			                    // 縦持ちモード無効の場合
			                	tateMode = false;
			                }

			                overlay.updateSensors(event.values[0], event.values[1], event.values[2], this.shakeLevel, previewTimer, prefs.getBoolean("checkbox_key", false), tateMode );
			        }
			    }
			}
		}
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (!showingPhoto) {
				overlay.requestSave();
			}
        }
    	return true;
	}

}
