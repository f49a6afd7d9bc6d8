package os.tools.widget;

import android.content.Context;

import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;

/**
 * Script of each in-app widget: widget id -> id of the configured script.
 */
public class SMWidgetDB {
	private static final String PREFS = "SMWidgetDB";

	public static class configScriptWidget {
		public final configScript script;

		configScriptWidget(configScript script) {
			this.script = script;
		}
	}

	/** null when the widget is unknown or its script is no longer configured */
	public static configScriptWidget getWidget(Context ctx, long widgetId) {
		long scriptId = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("" + widgetId, -1);
		if (scriptId < 0)
			return null;
		configScript script = configScriptDB.getRecord(ctx, scriptId);
		if (script == null)
			return null;
		return new configScriptWidget(script);
	}
}
