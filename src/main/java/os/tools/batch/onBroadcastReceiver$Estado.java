package os.tools.batch;

enum onBroadcastReceiver$Estado {
	UNKNOWN,
	CONNECTED,
	NOT_CONNECTED
}
