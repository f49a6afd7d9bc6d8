package os.tools.utils;

import android.os.Bundle;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the commands a script writes to its GUI channel, one a line, and posts each to the
 * GUIHandler as DATA; at the end of the channel it posts CLOSE.
 */
class GuiThread extends Thread {

	private final GUIHandler handler;

	GuiThread(GUIHandler handler) {
		super("GuiThread");
		this.handler = handler;
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(handler.mGuiIn));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.length() == 0)
					continue;
				Message m = handler.obtainMessage(GUIHandler.DATA);
				Bundle b = new Bundle();
				b.putString(GUIHandler.DATA_KEY, line);
				m.setData(b);
				handler.sendMessage(m);
			}
		} catch (IOException e) {
			SMsg.w(GuiThread.class.getName(), e.toString());
		}
		handler.sendEmptyMessage(GUIHandler.CLOSE);
	}
}
