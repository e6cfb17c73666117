package Cam.SILENT;

/*******************************************************************************
   メインウィジェット用サービス (撮影処理は MyServiceMoe と共通)
/*******************************************************************************/
public class MyService extends MyServiceMoe {
	/**
	 * Only the widget class differs from MyServiceMoe.
	 */
	@Override
	Class<?> widgetProvider() {
		return MyAppwidget.class;
	}
}
