package Cam.SILENT;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Timer;

/**
 * Camera activity with a 1x1 preview and a shutter view. Touches are queued until the timer task
 * marks it ready.
 */
public class DummyActivity extends Activity {
	//
	// フィールド
	//
	CameraView preview;				// カメラ用プレビュー画像
	ShutterView shutterView;			// オーバーレイ画像
    Timer refreshTimer;					// リフレッシュタイマー
    int state;							// 状態保持
    boolean touched;					// タッチセンシング
    boolean ready;						// タイマーセットとプレビュー貼り付け完了
    boolean pending;					// 準備完了前に貼り付け要求があった場合TRUE
    boolean started;					// タッチ処理が行われている場合はTRUE
    SharedPreferences prefs = null;		// プリファレンス
    private LinearLayout rootLayout;	// ルートフレーム
	
	public DummyActivity() {
		state = 0;
		touched = false;
	    ready = false;
	    pending = false;	
	    started = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    requestWindowFeature(Window.FEATURE_NO_TITLE);

	    // 準備完了前に貼り付け要求があった場合 TRUE
    	ready = false;
    	pending = false;

    	// 状態リセット
	    state = 0;
	    
	    // ルートフレームを宣言
	    rootLayout = new LinearLayout( this );
	    
	    // オーバレイビュー作成・貼り付け
	    preview	= new CameraView( this );
	    shutterView	= new ShutterView( this );
	    
		// ダミービューをレイアウトにセット
	    preview.setLayoutParams(new FrameLayout.LayoutParams(1, 1) );
		rootLayout.addView(preview);
		
		// シャッタ表示ビューをレイアウトにセット
		rootLayout.addView(shutterView);
		
		// レイアウトセット
	    setContentView( rootLayout );
	    
	    prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

	    // タイマーセット & 描画開始
	    refreshTimer = new Timer();
		// The tick task first runs after 1600 ms and then every 100 ms. It is expected to set
		// ready and deal with pending.
		refreshTimer.schedule( new ActivityTickTask(this), 1600, 100);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// タイマー停止
		refreshTimer.cancel();
		shutterView.widgetTimer.cancel();
		// 終了
		finish();
        moveTaskToBack(true);
	}

    @Override
    public void onPause() {
    	super.onPause();
    }

    @Override
    public void onRestart() {
    	super.onRestart();
    }

    @Override
    public void onResume() {
    	super.onResume();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
		try {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    		// 準備完了前に貼り付け要求があった場合 TRUE
		    	if (ready == false ) {
		    		pending = true;
		    	} else if ((started == false ) && ( prefs.getString("WidgetSet", "0").equals("10") )) {
		    		// タッチ関係処理を行っていない && WidgetSet が "10" の場合
		    		preview.focusOnce();
		    		state = 1;
		    		started = true;
		    	} else {
		    		// カメラを解放する
		    		preview.stopPreview();
		    		finish();
		    	}
			}
		} catch (Exception e) {
			// 例外が出た場合は無視する...
		}
		// 常に true
    	return true;
	}
}
