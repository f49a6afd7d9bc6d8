package os.tools.broadcasts;

import os.tools.batch.onBroadcastReceiver;

/** Enabled by SManagerApp only when needed; boot completed (and the sdexternalapps relay after boot): runs the boot scripts */
public class OnBootUpReceiver extends onBroadcastReceiver {
}
