package os.tools.broadcasts;

import os.tools.batch.onBroadcastReceiver;

/** Enabled by SManagerApp only when needed; apps on external storage available: sets the schedules' alarms again */
public class OnExternalAppsAvailableReceiver extends onBroadcastReceiver {
}
