/*
 * Widget service that takes a photo when the widget button is tapped. onStart either starts
 * DummyActivity or calls startCapture. startCapture opens the camera, picks preview size, focus,
 * white balance and scene modes, arms a 1.8 s PreviewTimeoutHandler, schedules a repeating
 * CaptureTimeoutTask and attaches a MoePreviewCallback. The ready flag blocks a second capture
 * until savePhoto or showError releases the camera and resets the widget button. savePhoto can
 * show a shrunken, rotated thumbnail for four seconds, then storePhoto writes the JPEG under
 * Uva_Camera and registers it in the media library.
 */
package Cam.SILENT;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;

public class MyServiceMoe extends Service {

	private static SharedPreferences prefs = null; //起動時SharedPreferenceの指定
    /**
     * storePhoto sets this to "" before writing and to the saved file name after. Media
     * registration only happens while it is not empty.
     */
    private static String lastSavedName = ""; //保存した画像名格納用

	private Camera camera;
	/**
	 * True while no capture is running. startCapture sets it false, and savePhoto, showError and
	 * every failure path set it back to true.
	 */
	boolean ready = true;
	PreviewTimeoutHandler handler;
	/**
	 * The size from choosePreviewSize that startCapture sets as the camera's preview size.
	 */
	int previewWidth = 0;
	int previewHeight = 0;
	/**
	 * The picture savePhoto thumbnails and saves; savePhoto reads its width and height, so it must
	 * be set before savePhoto runs.
	 */
	Bitmap capturedBitmap = null;
	/**
	 * Set true when the camera lists night scene mode. Nothing here resets it, so it stays true
	 * for later captures by this service instance.
	 */
	private boolean nightMode = false;
	private boolean autoScene = false;
	/**
	 * Created anew by each startCapture; showError cancels it.
	 */
	Timer timer;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service unbindable, so it is only driven by start intents.
		return null;
	}

	/**
	 * Ends the whole process, so static state such as prefs and the PreviewTimeoutHandler active
	 * flag starts fresh on the next launch.
	 */
	@Override
    public void onDestroy() {
        // 終了時に強制的にプロセスを終了する
        System.exit(0);
    }

	/** イベントハンドラ（開始時） */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Any exception in onStart is swallowed, which can leave the widget without its update.
		try {
			// A null intent, as after a system restart of the service, does nothing.
			if (intent != null) {
				AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
				//Shared Preference取得
	            prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

				// RemoteViewsオブジェクトが指すレイアウトは別のプロセスで実行される
				RemoteViews remoteViews = new RemoteViews(getPackageName(),R.layout.mywidgetmoe);

				// Only button-tap intents take a picture; any other intent just re-attaches the
				// click handler and refreshes the widget below.
				if (MyServiceMoe.ACTION_BTNCLICK.equals(intent.getAction())) {
					//起動時SharedPreference取得
		            prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		            //チェック無効かつAPI14以上ならダミーActivityを起動し、それ以外は直接撮影
			    	if (prefs.getBoolean("checkboxW_key" , false) == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			    		// With checkboxW_key off on API 14 or later, the widgetSet value is stored
			    		// under WidgetSet for DummyActivity and the activity takes over. Otherwise
			    		// the service captures by itself.
			    		SharedPreferences.Editor editor = prefs.edit();
			    		editor.putString("WidgetSet", widgetSet());
				    	editor.commit();
			    		//--------------ACTIVITY起動部分-------------------
			    		Intent playIntent = new Intent(getApplicationContext(),DummyActivity.class);
			    		// NEW_TASK is required because the activity is started from a service
			    		// context, outside any task.
			    		playIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            startActivity(playIntent);
			    		//--------------------------------------------
			    	} else {
			    		// startCapture only edits remoteViews; the updateAppWidget call below is
			    		// what pushes its button text to the widget.
			    		startCapture(remoteViews);

			    	}
				}

				// ボタンにServiceを起動させるPendingIntentをクリックリスナーとして設定する
				Intent launchIntent = new Intent(this, getClass());
				// The intent targets this service's runtime class with ACTION_BTNCLICK, so a later
				// tap comes back to the capture branch of onStart, including for subclasses.
				launchIntent.setAction(MyServiceMoe.ACTION_BTNCLICK);
				PendingIntent pendingIntent = PendingIntent.getService(this, 0, launchIntent, 0);
				remoteViews.setOnClickPendingIntent(R.id.button1, pendingIntent);

				// Appwidgetの取得
				ComponentName thisWidget = new ComponentName(this,
						widgetProvider());
		        // RemoteViewsのUI更新を指示する
		        widgetManager.updateAppWidget(thisWidget, remoteViews);
		}
		} catch (Exception e) {
		}
	}

	/**
	 * Does nothing unless ready is true. Any exception during camera setup cancels the timeout
	 * flag, restores ready and goes through savePhoto to release the camera.
	 */
	private void startCapture(RemoteViews remoteViews) {

		//撮影準備完了後にのみ起動スタート
		if (ready) {
			//Timeoutハンドラ
			handler = new PreviewTimeoutHandler();
			//ハンドラが有効のまま残っている場合は起動しない
    		if (PreviewTimeoutHandler.isActive()) {
    			// The check reads the class-wide active flag, so a timeout armed by an earlier
    			// capture still blocks this one even though a new handler was just created; ready
    			// stays true on this return.
    			return;
    		}
			//撮影未準備扱いとする
			ready = false;
			//ボタンの文字を変更
			remoteViews.setTextColor(R.id.button1, 0xffff00ff);
			// The button is set to the shutter text in opaque magenta while the capture runs.
			remoteViews.setTextViewText(R.id.button1, getText(R.string.widgetshutter).toString());
			try {
		        // Camera.open opens the first back-facing camera. If it is busy or absent, the
		        // exception or a null camera lands in the catch below.
		        camera = Camera.open();
		        Camera.Parameters params = camera.getParameters();

		        //対応プレビューサイズの最大値を求める
		        int[] size = choosePreviewSize(params.getSupportedPreviewSizes());
		        previewWidth = size[0];
		        previewHeight = size[1];

		        //Timeoutハンドラ起動
				handler.startTimeout(1800L);
		        //プレビュー（キャプチャ）サイズの設定
		        params.setPreviewSize(previewWidth, previewHeight);
				//AF
                List<String> sFocus = params.getSupportedFocusModes();
                // A null list means the camera reports no focus modes, and the focus mode is then
                // left as it was.
                if(sFocus != null){
                    for( String focus : sFocus ){
                        if( focus.equals( "auto" ) ) {
                            params.setFocusMode( "auto" );
                        }
                    }
                }
				//オート・ホワイトバランス
				List<String> sWhiteB = params.getSupportedWhiteBalance();
				if(sWhiteB != null){
                    for( String wb : sWhiteB ){
                        if( wb.equals( Camera.Parameters.WHITE_BALANCE_AUTO ) ) {
                            params.setWhiteBalance( Camera.Parameters.WHITE_BALANCE_AUTO );
                        }
                    }
                }
				//非対応シーンモードもあるので一旦検索してからセット
				List<String> sSceneMode = params.getSupportedSceneModes();
				// The scan only records which of the two modes exist; the choice is made after the
				// loop.
				if(sSceneMode != null){
                    for( String mode : sSceneMode ){
                        if( mode.equals( Camera.Parameters.SCENE_MODE_NIGHT ) ) {
                            nightMode = true;
                        }
                        if ( mode.equals( Camera.Parameters.SCENE_MODE_AUTO ) ) {
                            autoScene = true;
                        }
                    }
                }
				// Night mode wins when both are supported, and auto is used only when night is not
				// listed. With neither, the scene mode is untouched.
				if (nightMode) {
					params.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
				} else {

					if (autoScene) {
						params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
					}
				}
				// Parameters are applied before the preview starts; if the camera rejects the
				// combination, setParameters throws into the catch.
				camera.setParameters(params);
                camera.startPreview();

		       // CaptureTimeoutTask, given this service, first runs after 5 s and then every 5 s
		       // until the timer is cancelled.
		       timer = new Timer();
		       //タイマー起動（5秒後から5秒間隔）
		       timer.schedule(new CaptureTimeoutTask(this), 5000, 5000);

		        //プレビューコールバック開始
		        camera.setPreviewCallback(new MoePreviewCallback(this));
		    } catch (Exception e) {
		    	//失敗時はタイムアウトを解除して後処理へ
				PreviewTimeoutHandler.deactivate();
				// savePhoto then releases whatever camera was opened; if there is none, its catch
				// still leaves ready true.
				ready = true;
		    	savePhoto();
		    }
		}
}

	/**
	 * The preview size for the camera: the largest supported size, at least 320x240,
	 * overridden by the camera type setting (slot 2). CameraView picks its size the same way.
	 */
	static int[] choosePreviewSize(List<Camera.Size> previewSizes) {
		int previewWidth;
		int previewHeight;
				// Start at 320x240 so that only sizes with a larger area replace it.
				previewWidth = 320;
				previewHeight = 240;
				// The largest supported size (by area) is taken as a whole, so the pair is one that
				// the camera supports.
				for (Camera.Size sz : previewSizes) {
					// Width and height are replaced as a pair. For example, from 640x480 (307200)
					// and 1280x720 (921600) the loop keeps 1280x720.
					if (previewWidth*previewHeight<sz.width*sz.height) {
						previewWidth = sz.width;
						previewHeight = sz.height;
					}
				}

		        //カメラタイプ設定によるサイズ上書き
		        if (SettingStore.readSetting(2).equals("2")) {
					// Slot 2 values "2", "3" and "4" force 854x480, 800x480 and 640x480 whatever
					// the camera lists. Any other value, including "" when the file is missing,
					// keeps the largest size.
					previewWidth = 854;
					previewHeight = 480;
		        } else if (SettingStore.readSetting(2).equals("3")) {
		        	previewWidth = 800;
					previewHeight = 480;
		        } else if (SettingStore.readSetting(2).equals("4")) {
		        	previewWidth = 640;
					previewHeight = 480;
		        }
		return new int[] {previewWidth, previewHeight};
	}

	//YUV→ARGB変換
	 public static final void yuvToArgb(int[] rgb, byte[] yuv, int width, int height) {
	        // The input is read as a Y plane of frameSize bytes followed by interleaved V,U pairs
	        // at half resolution in both directions, as in NV21. rgb needs width*height entries
	        // and yuv 1.5 times frameSize bytes.
	        final int frameSize = width * height;
	        for (int j = 0, yp = 0; j < height; j++) {
	            // Each chroma row serves two image rows. For example, rows 2 and 3 both start at
	            // frameSize + width.
	            int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
	            for (int i = 0; i < width; i++, yp++) {
	                int y = (0xff & yuv[yp]) - 16;
	                if (y < 0)
	                    y = 0;
	                // A new V,U pair is read on each even column and reused for the odd column
	                // next to it.
	                if ((i & 1) == 0) {
	                    v = (0xff & yuv[uvp++]) - 128;
	                    u = (0xff & yuv[uvp++]) - 128;
	                }

	                // The BT.601 coefficients are scaled by 1024, so each channel carries 10
	                // fraction bits.
	                int y1192 = 1192 * y;
	                int r = (y1192 + 1634 * v);
	                int g = (y1192 - 833 * v - 400 * u);
	                int b = (y1192 + 2066 * u);

	                // The clamp to 262143 (2^18 − 1) keeps each channel within 8 integer bits plus
	                // the 10 fraction bits.
	                r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
	                g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
	                b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);

	                // The shifts drop the 10 fraction bits and place r, g and b in bits 16–23,
	                // 8–15 and 0–7 under an opaque alpha. For example, Y=235 with neutral chroma
	                // gives 1192*219 = 261048, and 261048 >> 10 = 254 in each channel.
	                rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000)
	                        | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
	            }
	        }
	    }

		//エラー表示
		public final void showError() {

			// Any exception, such as a null timer or camera, skips the rest of the reset, but the
			// catch still restores ready so the next tap can start.
			try {
				//タイマーストップ
				timer.cancel();
				//停止＆開放
				camera.stopPreview();
				camera.release();
				//グローバル変数nullクリア→再起動時に正常に再初期化されるように
				camera = null;
				// The widget is rebuilt with the normal layout, the "Error!" text and a fresh tap
				// handler.
				AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
	            // Appwidgetの取得
	            ComponentName thisWidget = new ComponentName(this,
	                    widgetProvider());
	            // ボタンにServiceを起動させるPendingIntentをクリックリスナーとして設定する
	            Intent intent = new Intent(this, getClass());
	    		intent.setAction(MyServiceMoe.ACTION_BTNCLICK);
	            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
	            // 通常のウィジェットに戻す
	            RemoteViews remoteViews = new RemoteViews(getPackageName(),R.layout.mywidgetmoe);
	            // テキストを「Error!」に変更
				remoteViews.setTextColor(R.id.button1, 0xffff00ff);
				remoteViews.setTextViewText(R.id.button1, "Error!");
	            remoteViews.setOnClickPendingIntent(R.id.button1, pendingIntent);
	            // RemoteViewsのUI更新を指示する
	            widgetManager.updateAppWidget(thisWidget, remoteViews);
	            ready = true; //再起動のため準備完了に戻す
			} catch (Exception e1) {
				ready = true;
			}
		}

		//画像保存
		public final void savePhoto() {
			// Stops and releases the camera first, so the camera is freed even if the thumbnail or
			// the file write fails afterwards.
			try {
				//停止＆開放
				camera.stopPreview();
				camera.release();
				//グローバル変数nullクリア→再起動時に正常に再初期化されるように
				camera = null;
				AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
	            // Appwidgetの取得
	            ComponentName thisWidget = new ComponentName(this,
	                    widgetProvider());
	            //縮小・回転用Matrix
				Matrix mat = new Matrix();
				// Rotating 90° and then scaling to a tenth turns a 640x480 frame into a 48x64
				// thumbnail.
				mat.postRotate(90);
				mat.postScale(0.1f, 0.1f);
				int bw = capturedBitmap.getWidth();
				int bh = capturedBitmap.getHeight();
				// ボタンにServiceを起動させるPendingIntentをクリックリスナーとして設定する
				Intent intent = new Intent(this, getClass());
				RemoteViews remoteViews;
				// 設定5が"1"以外なら縮小画像を4秒間表示する
	            if (SettingStore.readSetting(5).equals("1")) {
	            	// Slot 5 set to "1" skips the thumbnail. Any other value, including "" when
	            	// its file is missing, shows it.
	            	remoteViews = new RemoteViews(getPackageName(),R.layout.mywidgetmoe);
	            } else {
	            	remoteViews = new RemoteViews(getPackageName(),R.layout.mywidgetnull);
			            //縦向き設定なら回転を追加
		            	if (SettingStore.readSetting(3).equals("tate")) {
		            		// Slot 3 reads "tate" when its file is missing. The extra 270° makes
		            		// 360° in total, so the thumbnail keeps the frame's own orientation.
		            		mat.postRotate(270);
		            	}
						// With filter true, the bitmap is smoothed while the matrix shrinks it.
						Bitmap bitmap = Bitmap.createBitmap(capturedBitmap, 0, 0, bw, bh, mat, true);
			            //Bitmap描画
						remoteViews.setImageViewBitmap(R.id.ImageView01, bitmap);
						// RemoteViewsのUI更新を指示する
			            widgetManager.updateAppWidget(thisWidget, remoteViews);
		            	//Wait挿入
						Thread.sleep(4000);
	            	// After the 4 s sleep, which blocks the calling thread, the normal layout is
	            	// rebuilt so the button reset below applies to it.
	            	remoteViews = new RemoteViews(getPackageName(),R.layout.mywidgetmoe);
	            }

				//------------------ここから写真保存処理-------------------------
				storePhoto(this, capturedBitmap);

				//--------------------ここまで写真保存処理-------------------------

				//写真撮影前の表示に戻す
				intent.setAction(MyServiceMoe.ACTION_BTNCLICK);
				PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
				// Clearing the text replaces the shutter text set by startCapture.
				remoteViews.setTextViewText(R.id.button1, "");
				remoteViews.setOnClickPendingIntent(R.id.button1, pendingIntent);
					widgetManager.updateAppWidget(thisWidget, remoteViews);
				//次回撮影時に撮影準備完了としてセット
		        ready = true;
			} catch (Exception e1) {
				// Any failure, including a null bitmap or a failed write, still restores ready.
				// The widget may then keep whatever layout it last showed.
				ready = true;
			}
		}

	/**
	 * Saves a photo as Uva_Camera/yyyy_MM_dd_HH_mm_ss.jpg with the EXIF date and registers it in the
	 * media library. CameraView saves its photos the same way.
	 */
	static void storePhoto(Context context, Bitmap capturedBitmap) throws Exception {
				//圧縮形式決定
				Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
				//JPEG品質100で圧縮
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				// JPEG at quality 100; the whole file is built in memory before anything is
				// written.
				capturedBitmap.compress(format, 100, bo);
				byte[] bs = bo.toByteArray();
				//一応正常保存チェック用
				lastSavedName = "";

		        //ファイル名は保存時の現在時刻 yyyy_MM_dd_HH_mm_ss.jpg の形式
		        FileOutputStream fileoutput = null;
		        try {
		        	//Uva_Cameraフォルダを自動作成
		        	File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Uva_Camera/");
		        	// The result of mkdirs is not checked; if the folder cannot be made, opening
		        	// the stream below fails instead.
		        	if (!file.exists()) {
						file.mkdirs();
					}

		        	Calendar calendar = Calendar.getInstance();
		        	int year = calendar.get(Calendar.YEAR);
		        	// Calendar.MONTH is zero-based, hence the +1.
		        	int month = calendar.get(Calendar.MONTH) + 1;
		        	int day = calendar.get(Calendar.DATE);
		        	int hour = calendar.get(Calendar.HOUR_OF_DAY);
		        	int minute = calendar.get(Calendar.MINUTE);
		        	int second = calendar.get(Calendar.SECOND);
		        	String yyyy = Integer.toString(year);
		        	String MM = Integer.toString(month);
		        	String dd = Integer.toString(day);
		        	String HH = Integer.toString(hour);
		        	String mm = Integer.toString(minute);
		        	String ss = Integer.toString(second);
		        	// Each single-digit field gets a leading zero. For example, 7:05:03 becomes
		        	// 07_05_03.jpg.
		        	if (MM.length()==1) {MM="0"+MM;}
		        	if (dd.length()==1) {dd="0"+dd;}
		        	if (HH.length()==1) {HH="0"+HH;}
		        	if (mm.length()==1) {mm="0"+mm;}
		        	if (ss.length()==1) {ss="0"+ss;}
		        	//ファイル保存用
		        	String fileFolder = yyyy+"_"+MM+"_"+dd;
		        	// The EXIF string below uses the "YYYY:MM:DD HH:MM:SS" form that TAG_DATETIME
		        	// expects.
		        	String fileName = HH+"_"+mm+"_"+ss+".jpg";
		        	//Exif情報表示用
		        	String showDateTime = yyyy+":"+MM+":"+dd+" "+HH+":"+mm+":"+ss;

		        	//保存したファイル名を保持
		        	lastSavedName = fileFolder+"_"+fileName;

		        	// The date and time parts are joined with "_" into one flat file name directly
		        	// inside Uva_Camera, with no date subfolder.
		        	fileoutput = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/Uva_Camera/" + fileFolder + "_" + fileName);
		        	fileoutput.write(bs);
		            fileoutput.close();
		            //Exif作成
		            ExifInterface exif = new ExifInterface(Environment.getExternalStorageDirectory().getPath() + "/Uva_Camera/" + fileFolder + "_" + fileName);
		    		// The EXIF date is written after the stream is closed, by reopening the saved
		    		// JPEG.
		    		exif.setAttribute(ExifInterface.TAG_DATETIME, showDateTime);
		    		exif.saveAttributes();

		        } catch (Exception e) {
		            // The stream is closed on failure and the exception rethrown, so savePhoto's
		            // catch restores ready.
		            if (fileoutput != null) {
		                fileoutput.close();
		            }
		            throw e;
		        }

		        //画像登録処理
			if (lastSavedName != "") {
				String name = lastSavedName;
		        //Mediaライブラリ登録用
		        ContentValues values;
		        ContentResolver resolver;
		        // This path must match the one the JPEG was written to, because the media entry's
		        // DATA and SIZE come from it.
		        File saveFile = new File (Environment.getExternalStorageDirectory().getPath() + "/Uva_Camera/" + name);

		        //Mediaライブラリを開く
		        resolver = context.getContentResolver();
		        //content valuesに登録
		        values = new ContentValues(7);
		        values.put(MediaStore.Images.Media.TITLE, name);
		        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		        // The date taken is the time of registration, in milliseconds.
		        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		        values.put(MediaStore.Images.Media.MIME_TYPE,"image/jpeg");
		        values.put(MediaStore.Images.Media.ORIENTATION, 0);
		        values.put(MediaStore.Images.Media.DATA, saveFile.getPath());
		        // SIZE is the length of the file on disk, read after the EXIF write.
		        values.put(MediaStore.Images.Media.SIZE, saveFile.length());

		        //Mediaライブラリに追加
		        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			}
	}

	/** 更新するウィジェット (MyService・MyServiceFinder は自分のウィジェットを返す) */
	Class<?> widgetProvider() {
		return MyAppwidgetMoe.class;
	}

	/** DummyActivity に渡す WidgetSet の値 */
	String widgetSet() {
		return "1";
	}

	/**
	 * The action that onStart checks to tell a button tap from other start intents.
	 */
	public static final String ACTION_BTNCLICK = "Cam.SILENT.MyServiceMoe.ACTION_BTNCLICK";

}
