/*
 * Holds a script's option switches as bits in one int, each constant a distinct bit, with a
 * boolean setter and getter per switch. Every single-switch setter goes through setFlag, which
 * sets or clears only the named bit and leaves the others as they were.
 */
package os.tools.filterscript;

public class configScriptFlags {
	private int flags;
	public final static int RUN_AS_ROOT=0x01;
	public final static int RUN_AT_NETWORK=0x02;
	public final static int FAVORITE=0x04;
	public final static int RUN_AT_BOOT=0x08;
	public final static int IS_EXECUTABLE=0x10;
	public final static int RUN_WAKE_LOCK=0x20;
	public final static int NOTIFY=0x40;
	public final static int DONT_NOTIFY_OK=0x80;
	/**
	 * Replaces the whole mask at once, unlike the single-bit setters.
	 */
	public void set(int flags) {
		this.flags=flags;
	}
	public configScriptFlags(configScriptFlags script) {
		flags = script.flags;
	}
	private void setFlag(boolean set,int val) {
		// For example, flags 0x05 (RUN_AS_ROOT and FAVORITE) with setFavorite(false) become 0x05 &
		// ~0x04 = 0x01.
		if (set) flags |= val;
		else flags &= ~val;
	}
	public void setRunAsRoot(boolean set) { setFlag(set,RUN_AS_ROOT); }
	public void setRunAtBoot(boolean set) { setFlag(set,RUN_AT_BOOT); }
	public void setRunAtNetwork(boolean set) { setFlag( set, RUN_AT_NETWORK); }
	public void setRunWakeLock(boolean set) { setFlag( set, RUN_WAKE_LOCK); }
	public void setNotify(boolean set) { setFlag( set, NOTIFY);	}
	public void setDontNotifyOK(boolean set) { setFlag( set, DONT_NOTIFY_OK); }
	public void setIsExecutable(boolean set) { setFlag( set, IS_EXECUTABLE); }
	public boolean getIsExecutable() { return ((flags & IS_EXECUTABLE)!=0); }
	public void setFavorite(boolean favorite) { setFlag( favorite, FAVORITE); }
	public configScriptFlags(int flags) { this.flags=flags; }
	public boolean getRunAsRoot() { return ((flags & RUN_AS_ROOT)!=0); }
	public boolean getRunWakeLock() { return ((flags & RUN_WAKE_LOCK)!=0); }
	public boolean getRunAtBoot() { return ((flags & RUN_AT_BOOT)!=0); }
	public boolean getRunAtNetwork() { return ((flags & RUN_AT_NETWORK)!=0); }
	public boolean getNotify() { return ((flags & NOTIFY)!=0); }
	public boolean getDontNotifyOK() { return ((flags & DONT_NOTIFY_OK)!=0); }
	public boolean getFavorite() { return ((flags & FAVORITE)!=0); }
	/**
	 * Equality looks only at the bit mask.
	 */
	public boolean equals(Object scriptob) { return ((configScriptFlags)scriptob).flags ==flags; }
	public int getFlags() { return flags; }
	/**
	 * A new instance starts with every switch off.
	 */
	public configScriptFlags() { flags=0; }
}
