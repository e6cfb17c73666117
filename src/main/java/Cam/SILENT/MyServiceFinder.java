package Cam.SILENT;

/*******************************************************************************
   ファインダーウィジェット用サービス: DummyActivity をタッチ待ち ("10") で開く
/*******************************************************************************/
public class MyServiceFinder extends MyServiceMoe {
	@Override
	Class<?> widgetProvider() {
		return MyAppwidgetFinder.class;
	}

	/**
	 * "10" makes DummyActivity wait for a touch instead of starting the shot on its first tick.
	 */
	@Override
	String widgetSet() {
		return "10";
	}
}
