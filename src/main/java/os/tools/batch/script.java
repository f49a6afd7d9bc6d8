/*
 * Holds one executed script's log entry: alias, command line, real path, exit code and output. It
 * is built either from a configured script record with a given output and code, or by reading one
 * entry from a binary log. That entry holds three UTF strings, an int exit code, a long output
 * length, then the output bytes.
 */
package os.tools.batch;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.filterscript.configScriptFlags;
import os.tools.main.SManagerApp;

public class script implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * 2 * 1024 * 1024 = 2,097,152 bytes; longer stored outputs are never loaded into memory.
	 */
	static private final int MAX_OUT_SIZE = 2 * 1024 * 1024;
	private String alias;
	private String output;
	private String cmdLine;
	private String file;
	private int eCode;
	
	//based on DB record
	public script(configScript script, String output, int ecode) {
		alias = script.getAlias();
		this.output = output;
		this.eCode = ecode;
		this.cmdLine = script.getCmdLine();
		this.file = script.getRealpath();
	}
	
	//based on binary file
	public script(RandomAccessFile is) throws IOException {
		alias = is.readUTF();
		cmdLine = is.readUTF();
		file = is.readUTF();
		eCode = is.readInt();
		long s = is.readLong();
		// E.g. s = 3,000,000 exceeds the cap, so a message replaces the output and the bytes are
		// skipped, leaving the pointer at the next entry.
		if(s  > MAX_OUT_SIZE) {
			output = "Comand output too long " + s;
			while (s > 0) {
				int toSkip = (int) Math.min(Integer.MAX_VALUE, s);
				is.skipBytes(toSkip);
				s -= toSkip;
			}
			return;
		}
		byte[] b = new byte[(int) s];
		is.read(b);
		output = new String(b);
	}
	
	public String getAlias(){
		return alias;
	}

	public int getExitCode(){
		return eCode;
	}
	
	public String getOutput(){
		return output;
	}
	
	public String getCmdLine() {
		return cmdLine;
	}

	public String getFile() {
		return file;
	}

	//flags of a privileged re-run of this entry
	public int getFilterFlags() {
		return configScriptFlags.RUN_AS_ROOT;
	}

	//id of the configured script of this entry, -1 if it is no longer configured
	public long getTransactionId() {
		// Matched by real path, so renaming the alias still finds the record.
		configScript config = configScriptDB.getRecord(SManagerApp.getContext(), file);
		return config == null ? -1 : config.getId();
	}
}
