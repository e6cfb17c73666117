/*
 * Posted by ViewTickTask on every tick. Once the ShutterView has drawn its bitmap, it counts
 * ticks, and on the 20th it marks the view finished and cancels both of its timers.
 */
package Cam.SILENT;

final class ViewAutoStopRunnable implements Runnable {
    final ViewTickTask task;

    ViewAutoStopRunnable(ViewTickTask task_) {
        this.task = task_;
    }

    //描画済みなら回数を数え、20回に達したら停止する
    public final void run() {
		// Ticks before the bitmap is drawn are not counted.
		if (task.view.bitmapDrawn) {
			 task.view.counter++;
			 if (task.view.counter>=20) {
					task.view.setFinished();
					//Timerストップさせて放棄
					task.view.drawTimer.cancel();
					task.view.widgetTimer.cancel();
			 }
		 }
    }
}
