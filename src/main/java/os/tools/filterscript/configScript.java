/*
 * Models one stored script entry: its path, alias, argument string, parent, favorite position and
 * flag bits, and launches it in a pseudo-terminal shell. The public constructors funnel into one
 * private constructor, which rejects non-positive ids supplied by a caller or read from the
 * database; the path-only and no-id forms start at id 0. getCmdLine builds quoted shell command
 * text. runAsync appends the alias to the environment and keeps the created shell in the shell
 * field. compareTo orders entries by favorite index, then by alias.
 */
package os.tools.filterscript;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import os.tools.manager.androidSH;
import os.tools.manager.androidShellPty;

public class configScript extends configScriptFlags implements Comparable {
	private static final int FIRST_ID=0;
	final private String myname;
	private String args;
	private String alias;
	private final String parent;
	private final boolean isDirectory;
	private final int favoriteIndex;
	private long id = -1;
	@Override
	public int compareTo(Object scriptob) {
		return compareTo((configScript)scriptob);
	}
	androidShellPty shell;
	/**
	 * checkid is true only for ids supplied by a caller or read back from the database, so an
	 * unsaved entry may carry FIRST_ID. The flags replace the default zero mask through set.
	 */
	private configScript(long id,String realPath,String alias,int flags,String args,String parent,int favoriteIndex,boolean isDir,boolean checkid) {
		if (checkid && id<=0) throw new RuntimeException("Invalid id");
		this.id=id;
		set(flags);
		this.args = args;
		myname = realPath;
		this.alias = alias;
		this.parent=parent;
		this.favoriteIndex=favoriteIndex;
		isDirectory=isDir;
		selected=false;
	}
	public 
	configScript(String path) {
		id=FIRST_ID;
		args = "";
		myname = path;
		parent="/";
		// MAX_VALUE makes a bare path entry sort after every entry with a smaller favorite index.
		favoriteIndex=Integer.MAX_VALUE;
		isDirectory=false;
		// The alias defaults to the last path component, e.g. /sdcard/run.sh gives run.sh.
		alias = new File(path).getName();
		selected=false;
	}
	public configScript(String realPath,String alias,int flags,String args,String parent,int favoriteIndex,boolean isDir) {
		this(FIRST_ID,realPath,alias,flags,args,parent,favoriteIndex,isDir,false);
	}	
	public configScript(long id,String realPath,String alias,int flags,String args,String parent,int favoriteIndex,boolean isDir) {
		this(id,realPath,alias,flags,args,parent,favoriteIndex,isDir,true);
	}	
	/** The stored script with this id; throws when there is none. */
	public configScript(long id,Context context) {
		this(configScriptDB.getRecord(context,id));
	}
	private configScript(configScript stored) {
		// This goes through the checking constructor, so a stored record whose id is not positive
		// throws here too.
		this(stored.id,stored.myname,stored.alias,stored.getFlags(),stored.args,stored.parent,stored.favoriteIndex,stored.isDirectory,true);
	}
	public String toString() {
		return "configScript: name:"+myname+" alias:"+alias+" flags 0x"+Integer.toHexString(getFlags())+" Arglist:"+args+" parent="+parent+" favoriteIndex="+favoriteIndex+" isDIr="+isDirectory+"\n";
	}
	public void setArgs(String args) {
		this.args = args;
	}
	public String getArgs() {
		// Null and empty arguments both read back as an empty string.
		return ((args==null || args.length()==0)?"":args);
	}
	public String getCmdLine() {
		String ret;
		if (getIsExecutable()) {
			// Single quotes are escaped as '\'' so the path survives inside a single-quoted shell
			// word; path /x/a'b with args -v gives -c '/x/a'\''b -v'.
			ret="-c '"+myname.replace("'", "'\\''");
			if (args!=null) ret+=" "+args;
			ret+="'";
		} else {
			// Here only the path is quoted, and the arguments are appended outside the quotes.
			ret="'"+myname.replace("'", "'\\''")+"'";
			if (args!=null) ret+=" "+args;
		}
		return ret;
	}
	public androidShellPty runAsync(Context context,int width,int height,String[] envext, RandomAccessFile fin) {
		return runAsync(context,width,height,false,envext,fin);
	}
	public androidShellPty runAsync(Context context,int width,int height,boolean closeStdin,String[] envext, RandomAccessFile fin) {
		synchronized (this) {
			getCmdLine();
			try {
				String[] envxActual;
				// With no extra entries the array holds just the alias slot; otherwise the
				// caller's entries are copied ahead of it, and the input array is left unchanged.
				if (envext==null || envext.length==0) {
					envxActual=new String[1];
				} else {
					envxActual=new String[envext.length+1];
					System.arraycopy(envext,0,envxActual,0,envext.length);
				}
				// the script alias is always passed as the last environment entry
				envxActual[envxActual.length-1]="SM_ALIAS="+alias;
				shell=new androidShellPty(context,this,width,height,closeStdin,envxActual,fin);
				return shell;
			} catch(IOException e) {
				// A failure to start the pty surfaces as an unchecked exception naming the su
				// binary.
				throw new RuntimeException("su not found "+androidSH.getSuFile(),e);
			}
		}
	}
	public String getRealpath() {
		return myname;
	}
	public String getBaseName() {
		// split drops trailing empty strings, so /a/b.sh gives b.sh and dir/ gives dir, while "/"
		// yields no parts and throws.
		String[] parts=myname.split("/");
		if (parts.length>0) {
			return parts[parts.length-1];
		} else {
			throw new RuntimeException("Strange name X"+myname+"X");
		}	
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		// A null alias is ignored and the previous one is kept.
		if (alias!=null) this.alias=alias;
	}
	public boolean equals(Object scriptob) {
		configScript script=(configScript)scriptob;
		// The base class compares the flags first; id and the selected mark take no part in
		// equality.
		boolean ret=super.equals(script);
		if (ret) {
			return (script.alias.equals(alias) && script.myname.equals(myname) && script.args.equals(args) && script.parent.equals(parent) && script.favoriteIndex==favoriteIndex && script.isDirectory==isDirectory);	
		}
		return ret;
	}
	public int compareTo(configScript scriptob) {
		if (favoriteIndex<scriptob.favoriteIndex) {
			return -1;
		} else {
			if (favoriteIndex>scriptob.favoriteIndex) {
				return 1;
			} else {
				// Equal favorite indexes fall back to the alias order, e.g. two entries at index 2
				// named b and a put a first.
				return alias.compareTo(scriptob.alias);
			} 
		}
	}
	public String getParent() {
		return parent;
	}

	public int getFavoriteIndex() {
		return favoriteIndex;
	}
	public boolean getIsDirectory() {
		return isDirectory;
	}
	public long getId() {
		return id;
	}
	public long setId(long id) {
		this.id=id;
		return id;
	}
	protected boolean selected;
}
