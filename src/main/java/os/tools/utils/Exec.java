/*
 * Runs shell commands through a native library and exposes that library's process and descriptor
 * calls. The static initializer chooses which copy of libsm.so to load. When the MD5 of the copy
 * bundled as a class-loader resource matches the copy in the app's lib directory, it loads the
 * system copy and deletes any private one. Otherwise, or when linking fails, it writes the bundled
 * copy into the files directory and loads it from there. Command starts a shell with vexec, sends
 * it the command text, collects output lines and the exit status, then closes the descriptors and
 * waits for the process.
 */
package os.tools.utils;

import android.content.Context;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import os.tools.main.SManagerApp;
import os.tools.manager.androidSH;

public class Exec {
	
	public static int runCmd(String cmd,boolean root){
		return runCmd(cmd,root,null);
	}
	
	/**
	 * Lines the command prints are appended to output when output is non-null. Returns the shell's
	 * exit status, or -2222 when no status line was read.
	 */
	public static int runCmd(String cmd,boolean root,ArrayList output){
		return new Command(cmd,root).commit(output);
	}
	
	//not access
	static native int vexec(String binary,String[] argv, String[] env, FileDescriptor[] fds);

    public static native FileDescriptor createFd(int fd);

	public static native int createSubprocess(String cmd, String[] argv, String[] envp, int[] processId,
			FileDescriptor[] fds,int forkTimeout);

	public static native int waitFor(int pid);
	
	public static native int version();

	public static native void hangupProcessGroup(int processId);
	public static native void setPtyWindowSize(FileDescriptor fd,int cols, int rows, int xpixel, int ypixel);
	public static native int createPipe(FileDescriptor[] fda);

	public static native int getFd(FileDescriptor fd);
	public static native void close(FileDescriptor fd);
	
	static{
		
		// true when the installed library has to be loaded from the system
		boolean reload=false;
		
		Context ctx=SManagerApp.getContext();
		File instLib=new File(ctx.getFilesDir(),"libsm.so");
		
        try{
        	        	
    		// Any exception here, such as an unknown ABI or an unreadable resource, is caught
    		// below and falls back to loading the system copy.
    		String orgLibMd5=getOrgLibMd5();
    		String curLibMd5=getUpdatedLibMd5(new File(ctx.getApplicationInfo().dataDir+"/lib/libsm.so"));
    		
    		if (orgLibMd5.equals(curLibMd5)){
    			reload=true;
    		}else{
        		Toast toast=Toast.makeText(ctx, "Library corruption", Toast.LENGTH_LONG);
            	toast.show();
                
            	toast=Toast.makeText(ctx, "Please reinstall SManager", Toast.LENGTH_LONG);
            	toast.show();

            	// When the hashes differ, the bundled library is copied or refreshed into the
            	// files directory, and that copy is loaded instead of the system one.
            	loadLib(instLib,null);

    		}
    		
        } catch (Exception e) {
        	
        	Exception ex=new Exception("Devwom Unexpected Exception", e);
			ex.printStackTrace();
			reload=true;

		}
        
        
        if (reload){
	        try {
	            System.loadLibrary("sm");
	            if (instLib.exists()) instLib.delete();
	            
	        } catch (UnsatisfiedLinkError e) {
	        	e.printStackTrace();
	     	
	    		// The link error is passed along so that, when no private copy exists yet, an
	    		// unknown-ABI failure can carry it as the cause.
	    		loadLib(instLib,e);

	        }
        }
    }

	/**
	 * Maps Build.CPU_ABI by prefix to the resource path of the bundled library: armeabi-v7a gives
	 * lib/armeabi/libsm.so and x86_64 gives lib/x86/libsm.so. Any other ABI throws, chaining
	 * extarget when one is given.
	 */
	private static String getOrgLibName(UnsatisfiedLinkError extarget){
		
		String sname;

		if (android.os.Build.CPU_ABI.startsWith("armeabi")){
			sname="lib/armeabi/";
		}else if (android.os.Build.CPU_ABI.startsWith("x86")){
			sname="lib/x86/";
		}else if (android.os.Build.CPU_ABI.startsWith("mips")){
			sname="lib/mips/";
		}else{
			if (extarget!=null){
				throw new RuntimeException("NO ABI FOUND "+android.os.Build.CPU_ABI,extarget);
			}else
				throw new RuntimeException("NO ABI FOUND "+android.os.Build.CPU_ABI);
		}
		sname+="libsm.so";

		return sname;
		
	}

    private static String getUpdatedLibMd5(File target){
    	return Unpacker.getMd5File(target); 
    }

    /**
     * Hashes the bundled library read through the class loader. A missing resource, a null hash or
     * an IOException all end in RuntimeException.
     */
    private static String getOrgLibMd5(){
		InputStream from=os.tools.filterscript.scriptsAdapter.class.getClassLoader().getResourceAsStream(getOrgLibName(null));
		String md5;
		try {
			if (from==null) throw new RuntimeException("Unexpected");
			md5 = Unpacker.getMd5(from);
			if (md5==null)throw new RuntimeException("Unexpected");

		} catch (IOException e) {
			try {
				from.close();
			} catch (IOException e1) {}
			
			throw new RuntimeException("Unexpected");
		}
		try {
			from.close();
		} catch (IOException e) {}
		
		return md5;
    }
    
    private static void updateUpdatedLibrary(File target,UnsatisfiedLinkError extarget){
    	//copy the packaged library
    	
		InputStream from=os.tools.filterscript.scriptsAdapter.class.getClassLoader().getResourceAsStream(getOrgLibName(extarget));
		
		try {					
			Unpacker.copyStream(from, target);

		} catch (IOException e) {
		
			try {
				from.close();
			} catch (IOException e1) {}
			throw new RuntimeException("Unexpected "+target.getAbsolutePath()+" "+getOrgLibName(extarget),e);
		}
				
		try {
			from.close();
		} catch (IOException e) {}
    }
    
    /**
     * Rewrites the private copy only when it is absent or its MD5 differs from the bundled
     * library, then loads it by absolute path.
     */
    private static void loadLib(File instLib,UnsatisfiedLinkError extarget){
    	if (instLib.exists()){
    		
    		String newMd5=getOrgLibMd5();
    		String curMd5=getUpdatedLibMd5(instLib);
    		
    		if (!newMd5.equals(curMd5))updateUpdatedLibrary(instLib, null);
			
    	}else updateUpdatedLibrary(instLib, extarget);
    	
    	System.load(instLib.getAbsolutePath());

    }

	public static class Command {

		String line;
		/**
		 * -1111 marks a command that was never committed; commit resets it to -2222 until a status
		 * line is parsed.
		 */
		int ret=-1111;
		public final String cmd;
		private final FileDescriptor[] fds;
		public final int pid;

		public Command(String command, boolean useRoot) {
			// echo $? makes the exit status the last output line, after a newline of its own so
			// it never joins output that lacks a final newline. exit ends the shell so readLine
			// reaches end of stream.
			cmd=command+";echo \"\n$?\";exit\n";
			fds=new FileDescriptor[3];
			// vexec fills fds with three descriptors: commit writes the command to fds[0] and
			// reads fds[1]. commit does nothing unless pid is positive.
			pid=Exec.vexec(androidSH.getShell(useRoot), null, null, fds);
			ret=-1111;
		}
		
		public int commit(ArrayList output) {
			
			ret=-2222;
			
			if (pid>0){
				FileOutputStream out;

				FileInputStream _in=new FileInputStream(fds[1]);
				DataInputStream in=new DataInputStream(_in);
				BufferedReader br=new BufferedReader(new InputStreamReader(in));
				out=new FileOutputStream(fds[0]);
				
				try {
					out.write(cmd.getBytes());
					
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// the last line printed is the exit status of the command
				String last=null;
				// the line the status echo ends: empty unless the output lacked its final newline
				String end=null;
	        	
	        	try {
	        		// Each line is held back two steps, so neither the status line nor the empty
	        		// line before it reaches output.
	        		while ((line = br.readLine()) != null) {
	        			// For output "a\nb\n" the shell sends a, b, an empty line and 0: a and b
	        			// are added, the empty line is dropped and 0 becomes the status. Without
	        			// the final newline, b ends at the echo's leading newline, so the lines
	        			// are a, b and 0, and b is added after the loop.
	        			if (output!=null && end!=null){
	        				output.add(end);
	        			}
	        			end = last;
	        			last = line;
	            	}
	        		// An empty held-back line is the newline printed by the status echo, not
	        		// command output, so only a non-empty one is added.
	        		if (output!=null && end!=null && end.length()>0){
	        			output.add(end);
	        		}

					br.close();
					in.close();
					_in.close();
					if (last!=null) {
						ret=Integer.parseInt(last);
		            }
					

				} catch (IOException e) {
					e.printStackTrace();
				}
	        	
	        	
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        	try {
	        		_in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				Exec.close(fds[0]);
		       	Exec.close(fds[1]);
		       	Exec.close(fds[2]);
				
				Exec.waitFor(pid);
			}

			
			return ret;

		}
	}

}
