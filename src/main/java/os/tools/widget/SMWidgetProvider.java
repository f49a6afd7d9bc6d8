package os.tools.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class SMWidgetProvider extends AppWidgetProvider {
	public static final String EXTRA_RESULT = "result";

	/** asks the widget to update itself with the exit code of its script (null: script removed) */
	public static void notifyResult(Context ctx, long widgetId, String result) {
		Intent intent = new Intent(ctx, SMWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { (int) widgetId });
		intent.putExtra(EXTRA_RESULT, result);
		ctx.sendBroadcast(intent);
	}
}
