/*
 * Describes local files by running a bundled myls helper through one long-lived shell, which may
 * run as root, and parsing its tab-separated output into type, permission, owner, size, date and
 * mime fields. initFilerrot must run first: it unpacks the myls build for the CPU ABI, sets
 * DATA_FILE_PATH and launches the shell, and every constructor calls testInit and throws until
 * then. Each instance comes from one myls line, parsed by parseLSout, and symbolic links are
 * followed by building further instances. All shell traffic goes through run, which serializes
 * commands and reads output until a '*'-prefixed exit status line. Streams use java.io directly
 * when possible, otherwise a FIFO served by myls in the shell.
 */
package os.tools.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

import os.tools.manager.Preferences;
import os.tools.manager.androidSH;
import os.tools.plugins.PluginFileroot;
import os.tools.plugins.PluginInterface;
import os.tools.plugins.PluginManager;
import os.tools.scriptmanager.R;
import os.tools.utils.Exec;
import os.tools.utils.Misc;
import os.tools.utils.MountInfo;
import os.tools.utils.SMsg;
import os.tools.utils.SystemTools;
import os.tools.utils.Unpacker;

public class FilerootAux extends Fileroot implements Comparable{


	private static final long serialVersionUID = 1L;
	private static final String LOG_TAG=FilerootAux.class.getName();
	/**
	 * Chosen root mode of the shared shell; launchShell resets it to false when a root shell fails
	 * its startup test, so it reflects the shell actually running.
	 */
	private static boolean runingAsRoot=false;

	/**
	 * Parent of the app's files directory, holding bin/myls; null until initFilerrot copies myls
	 * successfully, and testInit treats null as not initialized.
	 */
	private static String DATA_FILE_PATH=null;
	private static androidSH shell=null;

	/**
	 * Process id of the shared shell, read with echo $$ in setRootMode; cancelSubprocesses refuses
	 * to run while it is still -1.
	 */
	private static int shellPid=-1;
	private static String SH_NEEDED_COMMANDS[]={"rm","mkdir","chmod","ln"};
	/**
	 * Resolved command for each entry of SH_NEEDED_COMMANDS, indexed by the *_IDX constants, so
	 * both arrays must keep the same order; an entry is either an absolute path or the busybox
	 * path followed by a space and the applet name.
	 */
	private static String []shellCommands;
	private static boolean installedOnExternalSDCARD;

	private static final int rm_IDX=0;
	private static final int mkdir_IDX=1;
	public static final int chmod_IDX=2;
	private static final int ln_IDX=3;



	private String name;
	private String baseDir;
	private long size;
	private boolean exists;

	private String link;
	private boolean isLink;
	private boolean deadlink;

	/**
	 * Set only for character and block devices; -1 for every other type.
	 */
	private int major=-1,minor=-1;


	private String perms;
	private String lsInfo;
	private String uid,gid;
	private String date;
	private boolean isFifo,isSocket,isBlock,isChar;
	private boolean isDirectory;
	/**
	 * Cache for getResolvedRealpath; cleared by clearThis so reload recomputes it.
	 */
	private String resolvedRealpath;
	private static Bitmap bitmap;
	private static Bitmap rootFolderBitmap;

	static{
		// Locate each needed command, falling back to busybox when it is not installed standalone
		String busyboxPath=findExecutable("busybox");
		// If a command is in none of the searched directories and busybox is also missing, the
		// exception aborts class initialization, so the class cannot be used at all.
		shellCommands = new String[SH_NEEDED_COMMANDS.length];
		for(int n=0;n<SH_NEEDED_COMMANDS.length;n++){
			shellCommands[n] = findExecutable(SH_NEEDED_COMMANDS[n]);
			if(shellCommands[n]==null){
				if(busyboxPath!=null)
					shellCommands[n] = busyboxPath + " " + SH_NEEDED_COMMANDS[n] ;
				else
					throw(new RuntimeException("Command not found"+SH_NEEDED_COMMANDS[n]));
			}
		}
	}


	/**
	 * Checks the four directories in order and returns the first existing match; only existence is
	 * tested, not whether the file is executable.
	 */
	private static String findExecutable(String command) {
		String paths[] = {"/system/bin/","/system/xbin/","/bin/","/sbin/"};
		for(int n=0;n<paths.length;n++){
			File F=new File(paths[n]+command);
			if(F.exists())
				return(F.getAbsolutePath());
		}
		return(null);
	}


	/**
	 * Processes started outside the shared shell, such as the copy in copyToSameClass, kept so
	 * cancelSubprocesses can also kill their children.
	 */
	private static Vector<Exec.Command> commands=new Vector<Exec.Command>();
	/**
	 * Serializes run so one command's output and status line are never mixed with another's.
	 */
	private static final Object syncLock= new Object();


	private static final String UP="..";


	@Override
	public int compareTo(Object o) {
		return compareTo((Fileroot)o);
	}


	/**
	 * Resets every field to its unknown state, so re-parsing during init or reload never keeps a
	 * stale flag such as isLink from an earlier result.
	 */
	private void clearThis(){
		isFifo=false;
		isSocket = false;
		isBlock = false;
		isChar = false;
		isLink=false;
		isDirectory=false;
		exists=false;
		deadlink=false;
		clearMime();
		perms=null;
		gid=null;
		uid=null;
		link=null;
		date =null;
		baseDir = null;
		name = null;
		lsInfo = null;
		resolvedRealpath=null;
		minor=-1;
		major=-1;
		size=-1;
	}

	/**
	 * Lists the entry itself (-d) and parses it only when myls exits with 0 and printed exactly
	 * one nonblank line; otherwise the fields stay as clearThis left them, so exists stays false.
	 */
	private void initFileroot(int depth){
		ArrayList sz=new ArrayList();
		int res=run("myls -l -d '"+validNameForShell(getPath())+"'",sz);
		if(res==0){
			String[] suspect=null;
			int nro=0;
			for(String s:(ArrayList<String>)sz){
				if(s.length()!=0){
					suspect=new String[1];
					suspect[0]=s;
					nro++;
				}
			}
			if(nro==1){
				String linea = suspect[0];
				if(getPath().equals("/") && !linea.substring(linea.length()-2).equals("/"))
					linea=linea+"/";
				parseLSout(linea,depth);
			}
		}
	}


	/**
	 * The first character is the ls -l type letter; 'd' deliberately falls through to the
	 * regular-file case, so a directory also gets size 0 before parseStandard reads the real size
	 * column. Any letter not listed throws.
	 */
	private void parseLSout(String linea, int depth) {
		if(linea==null || linea.length()==0){
			return;
		}
		byte tipo;

		tipo = linea.getBytes()[0];
		exists=true;
		switch(tipo){
		case 'd':
			isDirectory=true;
		case '-':
		case 'S':
			size=0;

			break;
		case 's':
			size=0;
			isSocket=true;
			break;
		case 'b':
			isBlock=true;
			size=0;
			break;
		case 'c':
			isChar=true;
			size=0;
			break;

		case 'p':
			size=0;
			isFifo=true;
			break;
		case 'l':
			size=0;
			isLink=true;
			break;
		default:



			throw(new RuntimeException("Unknown file "+linea));

		}
		// Device lines carry major and minor numbers instead of a size, and link lines carry a
		// target, so each form has its own column layout.
		if(isChar || isBlock){
			parseDevice(linea);
		}else if (isLink){
			parseLink(linea,depth);
		}else{
			parseStandard(linea,depth);
		}
		updateLsInfo();

	}


	/**
	 * Expects eight tab-separated columns: perms, uid, gid, major, minor, date, mime and name; a
	 * shorter line fails with an index exception.
	 */
	private void parseDevice(String linea) {
		String[]tokens=linea.split("\t");
		perms=tokens[0];
		uid=tokens[1];
		gid=tokens[2];
		major=Integer.parseInt(tokens[3]);
		minor=Integer.parseInt(tokens[4]);
		date=tokens[5];
		setMime(tokens[6]);
		name=unEsc(tokens[7]);
	}


	/**
	 * Expects seven columns: perms, uid, gid, date, mime, name and link target; size is forced to
	 * 0 and the target is then resolved for its type.
	 */
	private void parseLink(String linea, int depth) {
		String [] tokens=linea.split("\t");
		perms=tokens[0];
		uid=tokens[1];
		gid=tokens[2];
		date=tokens[3];
		setMime(tokens[4]);
		name=unEsc(tokens[5]);
		link=unEsc(tokens[6]);
		size=0;


		followlink(link,depth);

	}


	/**
	 * A link whose target does not exist, or a chain deeper than 10 hops, is marked dead. Each hop builds a new FilerootAux, and so runs
	 * another shell command. At depth 0, isLink is kept true so the top entry still reports itself
	 * as a link.
	 */
	private void followlink(String target, int depth) {
		if(depth>10){
			deadlink=true;
			SMsg.e(LOG_TAG,"deadLink Depth="+depth);
			return;
		}
		// Strips trailing slashes but keeps a lone "/": "/sdcard//" becomes "/sdcard", while "/"
		// stays "/".
		String trimmed=target;
		while(trimmed.endsWith("/")){
			int len=trimmed.length();
			if(len<=1)
				break;
			trimmed=trimmed.substring(0,len-1);
		}
		FilerootAux toFollow;
		// An absolute target is used as is, and a relative one is joined to this entry's
		// directory: baseDir "/system" with target "bin/sh" gives "/system/bin/sh".
		if(link.startsWith("/")){
			toFollow = new FilerootAux(trimmed,depth+1);
		}else{

			toFollow = new FilerootAux(baseDir+"/"+trimmed,depth+1);
		}
		// The link counts as dead when its target is missing or is itself dead; copying the type
		// flags lets a link to a directory be browsed as a directory.
		this.deadlink=toFollow.deadlink || !toFollow.exists;
		this.isDirectory=toFollow.isDirectory;
		if(depth!=0)
			this.isLink=toFollow.isLink;
		this.isChar=toFollow.isChar;
		this.isBlock=toFollow.isBlock;
		this.isFifo=toFollow.isFifo;
		this.isSocket=toFollow.isSocket;
		setMime(toFollow.getMime());
	}


	/**
	 * Expects at least seven columns: perms, uid, gid, size, date, mime and name; fewer throws
	 * with the raw line in the message.
	 */
	private void parseStandard(String linea, int depth) {
		String []tokens=linea.split("\t");
		if(tokens==null || tokens.length < 7)
			throw(new RuntimeException("Unable parse X"+linea+"X"));
		perms=tokens[0];
		uid=tokens[1];
		gid=tokens[2];
		size=Long.parseLong(tokens[3]);
		date = tokens[4];
		setMime(tokens[5]);
		name=unEsc(tokens[6]);

	}
	// Undo the ESC-based escaping of tabs, newlines and ESC itself in myls output
	private String unEsc(String name) {
		// Only lines containing an ESC character (code 27) are rewritten; the array holds pairs of
		// escaped form and plain character, applied with regex replaceAll in that order.
		if(name.indexOf(27)>=0){
			String[] eS = { "\033"+"t","\t", "\033"+"n","\n",
					"\033"+"\033","\033"};
			for(int n=0; n<eS.length;n=n+2)
				name=name.replaceAll(eS[n],eS[n+1]);
		}
		return(name);
	}






	/**
	 * Starts a shell in the current root mode and publishes it in shell at once, because run
	 * writes to that field. PATH is extended so a bare myls resolves to the bundled binary. A root
	 * shell must list "/", a plain one its own bin directory; on failure the shell exits and a new
	 * one starts at depth+1, root failures falling back to non-root. More than six nested attempts
	 * throw.
	 */
	private static androidSH launchShell(int depth) {
		if(depth>6)
			throw(new RuntimeException("Too much depth"));
		testInit();
		androidSH retVal=null;
		try {
			ArrayList sz=new ArrayList();
			retVal=new androidSH(runingAsRoot);
			shell=retVal;
			run("export PATH="+DATA_FILE_PATH+"/bin:$PATH");
			run("unalias rm");

			if(runingAsRoot){
				int res=run("cd / && myls -d -l .",sz);
				if(res!=0){
					SMsg.e(LOG_TAG,"Pasando a false sz="+sz);
					runingAsRoot=false;
					run("exit");
					return(launchShell(depth+1));
				}
			}else{
				int res=run("cd "+DATA_FILE_PATH+"/bin"+" && myls -d -l .",sz);
				if(res!=0){
					SMsg.e(LOG_TAG,"Err 2 sz="+sz);
					run("exit");
					return(launchShell(depth+1));
				}
			}
			// Drops blank lines; the index is decremented after each removal so the element that
			// slides into place is not skipped.
			for(int n=0;n<sz.size();n++){
				String s=(String) sz.get(n);
				if(s==null || s.length()==0){
					sz.remove(n);
					n--;
				}
			}
			if(sz.size()!=1){
				SMsg.e(LOG_TAG,"Err 11 sz="+sz);
				runingAsRoot=false;
				run("exit");

				retVal=launchShell(depth+1);
			}
		} catch (IOException e) {
			runingAsRoot=false;
			if(depth>5)
				throw(new RuntimeException(e));
			retVal=launchShell(depth+1);
		}

		return(retVal);
	}



	/**
	 * Splits at the last slash: "/sdcard/a.txt" gives baseDir "/sdcard" and name "a.txt", and
	 * "/etc" (slash at index 0) gives baseDir "/" and name "etc".
	 */
	private void computeDirAndName(String aFile) {


		if(aFile.equals("/")){
			baseDir="/";
			name="/";
		}else{
			int pos=aFile.lastIndexOf('/');
			if(pos>0){
				baseDir=aFile.substring(0,pos);
			}else
				baseDir="/";
			name=aFile.substring(pos+1);

		}
		if(name==null || name=="" || baseDir =="")

			throw(new RuntimeException("null name"));


	}


	/**
	 * For a live link, the entry is re-initialized from its target so size, permissions and type
	 * describe the target; afterwards its own directory and name, exists, link and isLink are
	 * restored so it still appears under its own name as a link.
	 */
	private void init(String aFile,int depth) {
		clearThis();
		computeDirAndName(aFile);


		initFileroot(depth);

		if(isLink && deadlink==false){
			boolean teorica = exists ;
			String lin = link;

			init(undotPath(link.startsWith("/")?link:this.baseDir+"/"+link),0);
			computeDirAndName(aFile);
			exists=teorica;
			link=lin;
			isLink = true;
		}
	}

	public String toString(){
		throw(new RuntimeException("Quien me llama"));
	}

	@Override
	public void reload() {
		this.init(getRealPath(),0);
	}

	public FilerootAux(String aFile) {
		testInit();
		init(aFile,0);
	}

	private FilerootAux(String aFile, int depth) {
		testInit();

		init(aFile,depth);

	}
	
	/**
	 * Used by listFiles: builds an entry from a line already produced by a directory listing, so
	 * no extra myls call is made for the entry itself, though a link still triggers followlink.
	 * baseDir must be set here because parsing only fills in the name.
	 */
	private FilerootAux(String basedir, String aLinea) {
		testInit();
		clearThis();
		this.baseDir=basedir;
		parseLSout(aLinea,0);

	}

	public boolean exists() {

		return exists;
	}




	public boolean isDeadlink() {
		return deadlink;
	}




	/**
	 * Collapses "/../" segments together with the component before them, then drops a trailing
	 * slash: "/sdcard/Music/.." finds "/../" at 13, cuts back to "/sdcard/" and ends as "/sdcard".
	 * A path starting with "/.." gives "/". The path must be absolute or it throws.
	 */
	private String undotPath(String aPath) {
		if(!aPath.startsWith("/"))
			throw(new RuntimeException("Path must start with /"));
		aPath=aPath.replace("//","/");
		while(true){
			String path=aPath;
			int i=(path+"/").indexOf("/../");
			if(i<0)
				break;
			if(i == 0){
				aPath="/";
				break;
			}
			path=path.substring(0,i-1);
			int j=path.lastIndexOf('/');
			path=path.substring(0,j+1);
			aPath = path+aPath.substring(i+3);
		}
		if(aPath.endsWith("/") && !aPath.equals("/"))
			aPath = aPath.substring(0,aPath.length()-1);
		return aPath;
	}

	/**
	 * Re-splits baseDir and name from the normalized path, so an entry built from "/a/b/.."
	 * becomes name "a" in "/".
	 */
	@Override
	public void undotPath() {
		computeDirAndName(this.getRealPath());


	}




	/**
	 * Returns null for the root, otherwise the normalized parent path: "/sdcard/Music" gives
	 * "/sdcard".
	 */
	@Override
	public String getParentTest() {
		String p=null;
		if(!this.name.equals("/")){
			String rPath=this.getRealPath();
			rPath=undotPath(rPath);
			if(!rPath.equals("/"))
				p=undotPath(rPath+"/..");
		}
		return(p);
	}

	@Override
	public FilerootAux getParentFile() {
		FilerootAux retval = null;
		String p = getParentTest();
		if(p!=null)
			retval=new FilerootAux(p);
		return(retval);

	}

	private String getPath(){
		if(name.equals("/"))
			return("/");
		else
			return(baseDir+"/"+name);

	}

	public String getRealPath() {

		if(name.equals("/"))
			return("/");
		else
			return(undotPath(getPath()));
	}



	public boolean isDirectory() {
		return(isDirectory);
	}


	@Override
	public boolean isUp() {
		return getName().equals(UP);
	}




	/**
	 * For a directory, a slash is appended after the closing quote; the shell joins it to the
	 * quoted word, so myls lists the contents behind a link. The exit status is passed to
	 * FilerootException.checkException, and blank lines are dropped from the returned array.
	 */
	private String[] privateList(String extra) throws FilerootException{
		ArrayList sz=new ArrayList();
		String cmd="myls "+extra+" '"+validNameForShell(getRealPath())+"'";
		if(isDirectory)
			cmd=cmd+"/";

		int res = run(cmd,sz);
		FilerootException.checkException(res);
		String[] items = new String[sz.size()];
		int n=0;
		for(Object s:sz){
			String l=(String)s;
			if(l.length()!=0){
				items[n]=l;
				n++;
			}
		}
		String[] scopy=new String[n];
		System.arraycopy(items, 0, scopy, 0, n);

		return scopy;
	}

	/**
	 * Each listing line becomes a child whose baseDir is this entry's real path. With dirsOnly, a
	 * first pass counts directories (including links to directories, whose flag comes from
	 * followlink) to size the result array for the second pass.
	 */
	@Override
	public FilerootAux[] listFiles(boolean dirsOnly) throws FilerootException{
		FilerootAux hijos1[],hijos[];
		String items[]=privateList("-l -a");
		if(items==null)
			hijos=null;
		else{
			int m,n=m=0;
			hijos1 = new FilerootAux[items.length];
			for(String item:items){
				hijos1[m] = new FilerootAux(this.getRealPath(),item);
				if(hijos1[m].isDirectory)
					n++;
				m++;
			}
			if(dirsOnly){
				hijos = new FilerootAux[n];
				n=0;
				for(int x=0;x<hijos1.length;x++){
					if(hijos1[x].isDirectory()){
						hijos[n]=hijos1[x];
						n++;
					}
				}
			}else
				hijos=hijos1;

		}


		return(hijos);
	}




	@Override
	public String getName() {
		String aux=null;
		if(name.equals("/"))
			aux="/";
		else{
			aux=name;
		}
		return aux;
	}

	public void mkdir() throws IOException{
		mkdirs(false);
	}
	@Override
	public void mkdirs() throws IOException {
		mkdirs(true);

	}

	/**
	 * In root mode, mkdir runs in the shared shell, with -p when recursive; otherwise java.io.File
	 * is used. reload afterwards refreshes exists and isDirectory for the new directory.
	 */
	private void mkdirs(boolean recursively) throws IOException{
		if(runingAsRoot){
			String opcionParents=recursively?" -p":"";
			int res=run(shellCommands[mkdir_IDX]+opcionParents+" '"+validNameForShell(getRealPath())+"'");
			if(res!=0)
				throw(new IOException("Unable create "+getRealPath()));
		}else{
			File F = new File(getRealPath());
			if(recursively){
				if(!F.mkdirs())
					throw(new IOException("Unable create "+getRealPath()));
			}else{
				if(!F.mkdir())
					throw(new IOException("Unable create2 "+getRealPath()));
			}
		}
		reload();
	}

	@Override
	public String getLink() {

		return(link);
	}




	public boolean isLink() {
		return this.isLink;
	}




	@Override
	public String getLsInfo() {
		return this.lsInfo;
	}


	public boolean deleteReal() {
		return(delete(getRealPath()));	}



	/**
	 * Refuses a name that is empty, exactly "/" or not absolute; rm -r also removes directories
	 * recursively, and the result is true only for exit status 0.
	 */
	private static boolean delete(String filename) {
		testInit();
		String quotedName = validNameForShell(filename);
		if(quotedName==null || quotedName.equals("/") ||
				quotedName.length()<=0 || !quotedName.startsWith("/"))
			throw(new RuntimeException("Strange remove "+filename));
		return run(shellCommands[rm_IDX]+" -r "+"'"+quotedName+"'")==0?true:false;

	}




	@Override
	public boolean renameTo(Fileroot fileroot) throws FilerootException {
		if(! (fileroot instanceof FilerootAux))
			throw(new FilerootException("Unable cross machines"));
		boolean retVal=false;

		String cmd="myls -command mv '"+validNameForShell(getRealPath())+"' '"+validNameForShell(fileroot.getRealPath())+"'";
		int res=run(cmd);
		if(res==0)
			retVal=true;
		return retVal;

	}

	/**
	 * Runs myls cp as a separate Exec.Command process instead of in the shared shell, registered
	 * while it runs so cancelSubprocesses can kill it. It uses the absolute myls path because the
	 * PATH set in launchShell exists only in the shared shell; -a is always passed and -f is added
	 * on overwrite.
	 */
	protected boolean copyToSameClass(Fileroot f, boolean overwrite,ProgressStatus progreso){
		String cmd;
		boolean retVal = true;
		if(!(f instanceof FilerootAux))
			throw(new RuntimeException("Copying to other class "+f.getClass()));

		String modo = "-a";
		if(overwrite)
			modo+=" -f";
		cmd = getMyLsPath()+" -command cp "+modo+" '"+validNameForShell(this.getRealPath())+"' '"+validNameForShell(f.getRealPath())+"'";
		Exec.Command command = new Exec.Command(cmd,getRootMode());
		registerCommand(command);

		int res=command.commit(null);
		unregisterCommand(command);
		if(res!=0)
			retVal = false;

		return retVal;
	}

	/**
	 * Always makes a symbolic link (-s): a new link at fileroot's path pointing at this entry; -f
	 * replaces an existing one on overwrite.
	 */
	@Override
	public boolean linkTo(Fileroot fileroot, boolean overwrite) throws FilerootException {
		if(! (fileroot instanceof FilerootAux))
			throw(new FilerootException("Unable cross machines"));
		String hardOrSym="-s";
		if(overwrite)
			hardOrSym+=" -f";
		int res=run(shellCommands[ln_IDX]+" "+hardOrSym+" '"+validNameForShell(getRealPath())+"' '"+validNameForShell(fileroot.getRealPath())+"'");
		return(res==0);
	}




	/**
	 * Prepares text to go inside single quotes: each ' becomes '\'' (close, escaped quote,
	 * reopen), so "it's" becomes "it'\''s".
	 */
	public  static String validNameForShell(String name) {
		name = name.replace("'", "'\\''");
		return name;
	}


	/**
	 * Between two local files, the shell's > redirection truncates and rewrites the existing
	 * target in place; for another Fileroot type it falls back to copyTo with overwrite.
	 */
	@Override
	public boolean forceReplaceToFile(Fileroot fileroot)throws FilerootException  {
		boolean retval=true;
		if(!(fileroot instanceof FilerootAux))
			retval=copyTo(fileroot,true);
		else{
			String cmd = "cat '"+validNameForShell(getRealPath())+"' > '"+validNameForShell(fileroot.getRealPath())+"'";
			int res=run(cmd);
			if(res!=0){
				retval=false;
			}
		}
		return retval;
	}








	@Override
	public boolean chmod(int mode) {
		// Four octal digits: mode 493 (0755) gives "0755", and 04755 gives "4755".
		String modeOcta= String.format("%04o", mode);
		int res=run(shellCommands[chmod_IDX]+" "+modeOcta+" '"+validNameForShell(getRealPath())+"'");
		return (res==0);
	}




	public static int run(String cmdLine){
		return(run(cmdLine,null));
	}




	/**
	 * Appends an echo of '*' plus the exit status, then reads lines until one starts with '*':
	 * output "a", "b", "*1" fills sz with a and b and returns 1. Any sz passed in is cleared
	 * first. A failed write or read returns -1, and a null read is simply retried. Locks are
	 * always taken syncLock first, then shell.
	 */
	public static int run(String cmdLine,ArrayList sz){
		int retVal=-1;
		synchronized(syncLock){
			// The exit status is echoed after a '*' marker to detect the end of the output
			String aRun=cmdLine+";echo '*'$?";
			synchronized(shell){
				try {
					shell.write(aRun+"\n");
					shell.flush();

				} catch (IOException e) {
					e.printStackTrace();
					return(retVal);
				}
			}
			if(sz!=null)
				sz.clear();
			String linea=null;
			while(true){
				try {
					if((linea=shell.readLineOut())==null)
						continue;
				} catch (IOException e) {
					e.printStackTrace();
					return(-1);
				}
				if(linea.startsWith("*")){
					retVal = Integer.parseInt(linea.substring(1));
					break;
				}
				if(sz !=null)
					sz.add(linea);
			}
			return retVal;
		}
	}


	public static synchronized String getMyLsPath() {
		if(DATA_FILE_PATH==null)
			throw(new RuntimeException("DATA_FILE_PATH not initialized"));
		return DATA_FILE_PATH+"/bin/myls";
	}



	@Override
	public void createWithText(String aString) throws IOException  {

		// String.getBytes() encodes with the platform default charset, while readText decodes as
		// UTF-8.
		OutputStream out=getOutputStream();
		out.write(aString.getBytes());
		out.close();

	}

	@Override
	public String readText() throws IOException  {

		StringBuffer buf;
		int c;
		buf = new StringBuffer("");
		InputStreamReader in=new InputStreamReader(getInputStream(),"UTF-8");
		while((c=in.read())!=-1)
			buf.append((char)c);
		in.close();
		return(buf.toString());

	}

	/**
	 * Non-FilerootAux objects sort first by returning -1; a directory sorts before a
	 * non-directory, and otherwise the real path strings decide: directory "/z" against file "/a"
	 * gives -1.
	 */
	public int compareTo(Fileroot o) {
		if( ! (o instanceof FilerootAux) ){
			return(-1);
		}else
			if(!isDirectory() || !o.isDirectory()){
				if(isDirectory() || o.isDirectory()){
					if(isDirectory())
						return(-1);
					else
						return 1;
				}
			}
		return this.getRealPath().compareTo(o.getRealPath());	
	}

	/**
	 * Exactly "." and ".." get empty info; every other entry gets permissions padded to 10
	 * characters, a size padded to 4, then the date.
	 */
	private void updateLsInfo() {

		if(name.startsWith(".") &&
				(name.length()==1 || name.equals("..")))
			lsInfo="";
		else
			lsInfo=String.format("%10s %4s %s",perms,this.getFormatedSize(),date);

	}


	public String getFormatedSize() {
		return FileUtils.byteCountToDisplaySize(size);
	}

	public String getUid() {
		return uid;
	}

	public String getGid() {
		return gid;
	}

	public String getDate() {
		return date;
	}

	public String getextension() {
		int pos = this.getName().lastIndexOf('.');
		String retval;
		if(pos<0){
			retval="";
		}else
			retval=this.getName().substring(pos+1);
		return retval;
	}

	public boolean canOthersRW(){
		// perms is the ten-character ls string such as "-rw-r--r--", where indices 7 and 8 are the
		// read and write flags for others.
		return perms.substring(7,9).equals("rw");
	}
	public boolean canOthersR(){
		return perms.substring(7,8).equals("r");
	}

	public boolean canOthersW(){
		return perms.substring(8,9).equals("w");
	}

	public static boolean getRootMode() {
		return runingAsRoot;
	}

	@Override
	public String getPermisionsStr() {
		// Drops the leading type letter, keeping the nine permission characters.
		return(perms.substring(1));
	}




	/**
	 * Relaunches the shell only when the requested mode differs, though launchShell may still end
	 * up non-root. The pid is re-read every time, and any output other than exactly one line
	 * throws.
	 */
	public static void setRootMode(boolean run_as_root) {
		if(run_as_root != runingAsRoot ){
			runingAsRoot=run_as_root;

			if(shell!=null)
				run("exit");
			shell = launchShell(0);

		}

		ArrayList sz=new ArrayList();
		run("echo $$",sz);


		if(sz.size()!=1){
			throw(new RuntimeException("getpid size="+sz.size()));
		}
		shellPid=Integer.parseInt((String)sz.get(0));

	}






	private static void testInit() {
		if(DATA_FILE_PATH==null)
			throw(new RuntimeException("Fileroot uninit"));

	}



	public static void setInstalledOnExternalSDCARD(
			boolean installedOnExternalSDCARD) {
		FilerootAux.installedOnExternalSDCARD = installedOnExternalSDCARD;
	}





	public static boolean isInstalledOnExternalSDCARD() {
		testInit();
		return installedOnExternalSDCARD;
	}



	public static boolean initFilerrot(Context context, boolean mustSucceed) {
		boolean done=initFilerrot(context);
		if(!done && mustSucceed)
			throw(new RuntimeException("Unable reinit"));
		return done;
	}



	/**
	 * Runs once under the class lock; later calls return true without doing anything. Exec.version
	 * failures are printed and ignored. x86 and mips ABIs get their own myls build and all others
	 * use the default one. DATA_FILE_PATH is set before launchShell because launchShell checks it
	 * and builds PATH from it; a false result leaves it null so a later call tries again.
	 */
	public static boolean initFilerrot(Context context) {
		synchronized(FilerootAux.class){
			if(DATA_FILE_PATH==null){
				try {
					Exec.version();
				} catch (Exception e) {
					e.printStackTrace();
				}
				installedOnExternalSDCARD = Misc.isInstalledOnSdCard(context,context.getPackageName());
				bitmap=BitmapFactory.decodeResource(context.getResources(),R.drawable.icon);
				rootFolderBitmap=BitmapFactory.decodeResource(context.getResources(),R.drawable.file_folder);
				
				FilerootException.fillErrno(context);
				PluginManager.registerAddOns(context);
				String FILE_PATH=context.getApplicationContext().getFilesDir().getParent();
				if(!Unpacker.checkDirs(FILE_PATH,new String[]{"bin"}))
					return false;
				
				int mylsResource;
				if( !Build.CPU_ABI.startsWith("armeabi")){
					if(Build.CPU_ABI.startsWith("x86")){
						mylsResource=R.raw.myls_x86;
					}else if(Build.CPU_ABI.startsWith("mips")){
						mylsResource=R.raw.myls_mips;
					}else{
						mylsResource=R.raw.myls;
					}
				}else
					mylsResource=R.raw.myls;
				String error = Unpacker.copyFile(context,FILE_PATH+"/"+"bin"+"/"+"myls",mylsResource);
				if(error == null){
					DATA_FILE_PATH=FILE_PATH;
					
					
					shell = launchShell(0);
					setRootMode(Preferences.getBrowseAsRoot(context));
				}else{
					SMsg.d(LOG_TAG,"copy error "+error);
					return false;
				}
			}
		}
		return true;
	}




	@Override
	public FilerootAux getUpDir() {
		// The "/.." is left unnormalized here; getRealPath and undotPath normalize it later.
		return(new FilerootAux(getRealPath()+"/.."));
	}




	public String getEncodedPath() {
		String path = "file://"+this.getRealPath();
		return path;
	}

	@Override
	public MountInfo getMountInfo() {
		return SystemTools.getMountInfo(this.getRealPath());
	}




	@Override
	public FilerootAux newChild(String name) {
		return new FilerootAux(getRealPath()+"/"+name);
	}




	@Override
	public boolean isRoot() {
		return this.getRealPath().equals("/");
	}




	@Override
	public synchronized void cancelIOEvents() {
		super.cancelIOEvents();
		cancelSubprocesses();
	}
	
	/**
	 * Loops until no copy of the command remains in the list.
	 */
	private static synchronized void unregisterCommand(Exec.Command comando){
		while(commands.remove(comando));
	}
	private static synchronized void registerCommand(Exec.Command comando){
		unregisterCommand(comando);
		commands.add(comando);
	}

	

	/**
	 * Collects the children of the shared shell and of each registered command and kills them all
	 * with one kill in the current root mode, leaving the shell itself alive. It then polls every
	 * 100 ms until none of those children remain, and finally forgets the registered commands.
	 */
	private static synchronized void cancelSubprocesses() {
		if(FilerootAux.shellPid==-1)
			throw(new RuntimeException("unexpected pid -1"));
		String pids="";
		for(Object p:SystemTools.getChilds(FilerootAux.shellPid))
					pids+=(String)p+" ";
		for(Exec.Command c:commands){
			for(Object p:SystemTools.getChilds(c.pid))
				pids+=(String)p+" ";
		}
		
		pids=pids.trim();
		if(pids.length()>0){
			Exec.runCmd("kill "+pids,runingAsRoot);
		}
		// Wait until the killed children are gone
		while(SystemTools.getChilds(FilerootAux.shellPid).size()>0){
			try{
				Thread.sleep(100);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
		for(Exec.Command c:commands){
			while(SystemTools.getChilds(c.pid).size()>0){
				try{
					Thread.sleep(100);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		}
		commands.clear();
	}
	
	
	/**
	 * The FIFO names are fixed, one per direction, so two streams in the same direction share the
	 * same path. The FIFO is made by this process, not by the shell, in the app's private
	 * directory with mode 0600, so only the app opens it; the root shell opens it anyway.
	 */
	private String runStreamDaemon(boolean out) throws IOException{
		String fifo = DATA_FILE_PATH+"/.smfifo_"+(out?"os":"is");
		Fileroot F = new FilerootAux(fifo);
		if(F.exists()){
			if(!F.delete()){
				throw(new FileNotFoundException(FilerootException.getErrnoString(FilerootException.EACCES)));
			}
		}
		// A stale FIFO is deleted first. mkfifo runs as a plain process before myls is started in
		// the shared shell, because myls needs the FIFO to exist.
		String cmd = getMyLsPath()+" -command mkfifo '"+validNameForShell(fifo)+"' -m 0600";
		if(Exec.runCmd(cmd,false)!=0)
			throw(new FileNotFoundException(FilerootException.getErrnoString(FilerootException.EACCES)));
		cmd="myls -command "+(out?"os":"is")+" '"+validNameForShell(this.getRealPath())+"' '"+validNameForShell(fifo)+"'";
		int res=run(cmd);
		if(res!=0){
			throw(new IOException("osDaemon Exception:"+res));
		}
		return(fifo);
	}

	/**
	 * In non-root mode a plain FileOutputStream is always used and its error propagates. In root
	 * mode it is tried only when the file is writable, and a failure or unwritable file falls back
	 * to the FIFO served by myls.
	 */
	@Override
	public OutputStream getOutputStream() throws IOException {
		File F = new File(this.getRealPath());
		OutputStream retVal;
		boolean useRoot=getRootMode();
		if(useRoot==false || F.canWrite()){
			try{
				return new FileOutputStream(F);
			}catch(FileNotFoundException e){
				if(!useRoot)
					throw(e);
			}
		}
		String fifo = runStreamDaemon(true);
		retVal=new FileOutputStream(fifo);
		return retVal;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		File F = new File(this.getRealPath());
		boolean useRoot=getRootMode();
		if(useRoot==false || F.canRead()){
			try{
				return new FileInputStream(F);
			}catch(FileNotFoundException e){
				if(!useRoot)
					throw(e);
			}
		}
		String fifo = runStreamDaemon(false);
		return(new FileInputStream(fifo));
	}

	@Override
	public long getSize() {
		return(this.size);
	}

	/**
	 * Builds the numeric mode from the ls string: "-rwsr-xr-t" gives 0400|0200|0100|04000 for the
	 * owner, 040|010 for the group and 04|01|01000 for others, i.e. 05755. 's' or 't' means the
	 * execute bit plus the special bit, and 'S' or 'T' means only the special bit.
	 */
	@Override
	public int getPermisions() {
		int mask=0;
		if(perms.charAt(1)=='r')
			mask=mask | 0400;
		
		if(perms.charAt(2)=='w')
			mask=mask | 0200;
		
		char test=perms.charAt(3);
		if(test=='x' || test=='s')
			mask=mask | 0100;
		if(test=='S' || test=='s')
				mask=mask |  04000;

		if(perms.charAt(4)=='r')
			mask=mask | 040;
		
		if(perms.charAt(5)=='w')
			mask=mask | 020;
		
		test=perms.charAt(6);
		if(test=='x' || test=='s')
			mask=mask | 010;
		if(test=='S' || test=='s')
			mask=mask |  02000;

		
		if(perms.charAt(7)=='r')
			mask=mask | 04;
		
		if(perms.charAt(8)=='w')
			mask=mask | 02;
		
		
		test=perms.charAt(9);
		if(test=='x' || test=='t')
			mask=mask | 01;
		if(test=='T' || test=='t')
			mask=mask |  01000;
		
		
		return(mask);
	}





	/**
	 * Returns -1 unless du prints exactly one line; the first tab-separated field is shifted left
	 * by 10, i.e. multiplied by 1024, so "12\t/x" gives 12288.
	 */
	public long du() {
		long res;
		String aRun="myls -command du -sL '"+validNameForShell(getRealPath())+"'";
		ArrayList sz = new ArrayList();
		run(aRun,sz);
		if(sz.size()!=1){
			res=-1;
		}else{
			String t[] = ((String)sz.get(0)).split("\t",2);
			res=Long.parseLong(t[0]);
			res=res<<10;
		}

		return(res);
	}


	/**
	 * Computed once and cached; output other than exactly one line falls back to getRealPath.
	 */
	public String getResolvedRealpath() {
		if(resolvedRealpath==null){
			ArrayList sz = new ArrayList();
			run("myls -command realpath '"+validNameForShell(getRealPath())+"'",sz);
			if(sz.size()==1){
				resolvedRealpath=(String)sz.get(0);
			}else
				resolvedRealpath=getRealPath();
		}
		return resolvedRealpath;
	}



	
	

	@Override
	public String getScheme() {
		return "file";
	}




	@Override
	public boolean isNetworkFile() {
		return false;
	}




	@Override
	public PluginInterface getPluginInstance() {
		return PluginFileroot.getInstance();
	}

	@Override
	public Bitmap getRootFolderIcon() {
		return rootFolderBitmap;
	}




	public static Fileroot parseUri(Uri initPath) {
		Fileroot retval=null;
		if(initPath!=null && initPath.getScheme().equals("file")){
			String path = initPath.getPath();
			while(path.endsWith("/"))
				path = path.substring(0,path.length()-1);
			if(path.length()<=0)
				path="/";
			retval = new FilerootAux(path);
		}
		return retval;
	}




	public static Bitmap getBitmap() {
		return bitmap;
	}




	/**
	 * idx must be one of the *_IDX constants, such as chmod_IDX.
	 */
	public static String getCommand(int idx) {
		return shellCommands[idx];
	}
	
}
