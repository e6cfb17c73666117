package Cam.SILENT;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import java.util.Timer;

/**
 * DummyActivity's shutter view: shows the taken photo, and counts 20 ticks after it was drawn
 * before it reports done (finished).
 */
final class ShutterView extends View {
	final Handler handler = new Handler();	// 描画用ハンドラ
	final Timer drawTimer = new Timer();	// 初回描画タイマー
	final Timer widgetTimer = new Timer();	// 表示時間カウント用タイマー
	boolean bitmapDrawn = false;			// 写真を描画済み
	int counter = 0;						// 描画後のカウント
	boolean finished = false;				// 表示完了
	private Bitmap photo = null;			// 撮影した写真

	ShutterView(Context context) {
		super(context);
		// Both timers run on their own threads. Redraws go through the handler, which is bound to
		// the thread that built the view.
		drawTimer.schedule(new ViewTimerCancelTask(this), 100);
		widgetTimer.schedule(new ViewTickTask(this), 100, 100);
	}

	void setPhoto(Bitmap bitmap) {
		photo = bitmap;
		// May be called from any thread; the invalidate runs on the handler's thread.
		handler.post(new ViewInvalidateTask(this));
	}

	void setFinished() {
		finished = true;
		handler.post(new ViewRedrawTask(this));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Once finished, the photo is no longer drawn, so the next redraw clears the view.
		// bitmapDrawn is set only after a real draw.
		if (photo != null && !finished) {
			// A null source rectangle draws the whole photo, stretched over the view.
			canvas.drawBitmap(photo, null, new Rect(0, 0, getWidth(), getHeight()), null);
			bitmapDrawn = true;
		}
	}
}
