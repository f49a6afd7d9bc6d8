/*
 * Finds an su binary and an sh-style shell once, when the class loads. Each instance then starts a
 * root or plain shell process. Callers send commands through `write` and `flush`, then read
 * replies line by line with `readLineOut`, while a background thread discards stderr. An "exit"
 * command is sent when the instance is finalized.
 */
package os.tools.manager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class androidSH {

	Process p;
	OutputStream stdin = null;
	InputStream stdout = null;
	String buff = "";
	byte[] toRead = new byte[1024];

	/**
	 * Set once by `testShells` in the static initializer.
	 */
	private static String SU_SHELL = null;
	private static String SH_SHELL = null;
	private static String SH_NAME = null;

	static {
		testShells();
	}

	public static String getShell(boolean root) {
		return root ? SU_SHELL : SH_SHELL;
	}

	static boolean[] suFile;
	private static void testShells() {
		String[] paths = new String[] { "/system/bin/", "/system/xbin/","/bin/", "/sbin/"};
		String[] shells = new String[] {"sh","bash","ash","csh"};
		int shellTries=10;
		suFile = new boolean[paths.length];
		boolean iSuFile=false;

		// The su search runs up to 10 times, sleeping one second between tries, so class loading
		// can take about 10 seconds when no su exists.
		for(int attempt=0;attempt<shellTries;attempt++){
			for (int i = 0; i < paths.length; i++) {
				File f = new File(paths[i] + "su");
				suFile[i]= f.exists();
				if (!iSuFile)
					iSuFile=suFile[i];
			}
			if(iSuFile){
				for (int i = 0; i < paths.length; ++i) {
					// The first path in list order wins, so /system/bin comes before /system/xbin.
					if (suFile[i]){
						SU_SHELL = paths[i] + "su";
						break;
					}
				}
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
		}

		// Shell names form the outer loop, so "sh" in any path is preferred over "bash" anywhere.
		for(int i=0;i < shells.length;++i){
			SH_NAME=shells[i];
			for (int j = 0; j < paths.length; ++j) {
				if (new File(paths[j] + SH_NAME).exists()) {
					SH_SHELL = paths[j] + SH_NAME;
					break;
				}
			}
			if (SH_SHELL != null)
				break;
		}

		if (SU_SHELL == null)
			SU_SHELL = "/system/bin/su";

		if (SH_SHELL == null) {
			SH_NAME=null;
			// Throwing from the static initializer makes any use of the class fail with an
			// ExceptionInInitializerError.
			throw new RuntimeException("sh not found");
		}
	}

	public static String getSuFile() {
		String r="";
		// Builds one flag per path in `paths` order, e.g. " true false false false".
		for(int i=0;i<suFile.length;++i){
			r+=" "+suFile[i];
		}
		return r;
	}

	public static String getShellName() {
		return SH_NAME;
	}

	public androidSH(boolean root) throws IOException {
		p = Runtime.getRuntime().exec(new String[] { getShell(root) });
		stdin = p.getOutputStream();
		final InputStream stderr = p.getErrorStream();
		stdout = p.getInputStream();

		// drain stderr so the shell never blocks on a full pipe
		new Thread() {
			public void run() {
				try {
					while (stderr.read() != -1) {
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					stderr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void write(String txt) throws IOException {
		// Nothing reaches the shell until `flush` is called.
		stdin.write(txt.getBytes());
	}

	public void write(int txt) throws IOException {
		stdin.write(txt);
	}

	public String readLineOut() throws IOException {
		// Reads 1024-byte chunks into `buff` until it holds a newline; a read returning 0 or -1 is
		// reported as an IOException.
		while (buff.indexOf('\n') < 0) {
			int space = toRead.length;
			int read = stdout.read(toRead);
			if (read <= 0)
				throw new IOException("EOF SM read=" + read + " space=" + space);
			buff += new String(toRead, 0, read);
		}
		// Text after the first newline stays in `buff` for the next call; the returned line has no
		// '\n'.
		String ret[] = buff.split("\n", 2);
		if (ret[1] == null)
			buff = "";
		else
			buff = ret[1];
		return ret[0];
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			stdin.write("exit\n".getBytes());
			stdin.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.finalize();
	}

	public void flush() throws IOException {
		stdin.flush();
	}
}
