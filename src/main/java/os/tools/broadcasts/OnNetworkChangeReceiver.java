package os.tools.broadcasts;

import os.tools.batch.onBroadcastReceiver;

/** Enabled by SManagerApp only when needed; connectivity change: runs the network scripts */
public class OnNetworkChangeReceiver extends onBroadcastReceiver {
}
