/*
 * Runs a configured script in a terminal process and relays its output, and keeps a static
 * registry of running sessions, each in the foreground (attached to a terminal emulator) or in the
 * background. The constructor calls run(), which creates a termProcess and a ByteQueue and
 * resolves the interpreter from the script's first line. run() then starts a reader thread that
 * copies process output into the queue and, if one is set, into an output file, and finally writes
 * an exec command to the process stdin. Consumers pull output through read(). When an output file
 * is set, read() also records the bytes in a circular buffer, which getBufferedData later replays.
 * The static registry methods lock the ejecutando vector, and registered listeners are told when
 * sessions are added, or removed without an emulator.
 */
package os.tools.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

import os.tools.browser.FilerootAux;
import os.tools.console.TerminalEmulator;
import os.tools.console.consoleActivity;
import os.tools.filterscript.configScript;
import os.tools.scriptmanager.R;
import os.tools.utils.CirularBufferByte;
import os.tools.utils.SMsg;
import os.tools.utils.floatingDialog;
import os.tools.utils.termProcess;

public class androidShellPty {
	 private  static final String    LOG_TAG    = androidShellPty.class.getName();
	public static class ReadedBuff{
		byte data[]=new byte[4096];
	}
	/**
	 * Callback invoked by updateButtons whenever the session registry gains or loses an entry that
	 * listeners should show.
	 */
	public interface scriptsButtons{
		void updatedScripts();
	}
	/**
	 * Circular record of bytes consumed through read(); it exists only when an output file is set,
	 * otherwise it stays null, and getBufferedData drains it.
	 */
	CirularBufferByte readedBuff;
	private  int rows;
	private  int cols;
	private  String [] env ;
	private  boolean closeStdin;
	private  final configScript script;
	private Context mContext;
	
	/**
	 * Starts the process at once through run(); an IOException raised while starting is passed to
	 * the caller.
	 */
	public androidShellPty(Context context,configScript script, int cols, int rows,boolean closeStdin,String[] env,RandomAccessFile output) throws IOException
	{
		FilerootAux.initFilerrot(context);
		mContext=context;
		this.script=script;
		this.cols = cols;
		this.rows= rows;
		this.env=env;
		this.closeStdin=closeStdin;
		// Counts only the bytes successfully written to the output file by the reader thread.
		ouptutSize=0;
		this.output=output;
		readedBuff=null;
		
		run();
	}
	private final static Vector<scriptsButtons> listeners=new Vector<scriptsButtons>();
	public static void registerAsRuningListener(scriptsButtons l){
		synchronized(listeners){
			listeners.add(l);
		}
	}
	public static void unregisterAsRuningListener(scriptsButtons l){
		synchronized(listeners){
			listeners.remove(l);
		}
	}
	/**
	 * Registry of sessions; a session's index in it is the position passed to
	 * consoleActivity.reatach, and every access locks the vector itself.
	 */
	static Vector<dataEjecutando> ejecutando=new Vector<dataEjecutando>();
	
	/**
	 * Builds one button per session and disables the foreground one; each tag holds the index at
	 * build time, which the click passes to consoleActivity.reatach.
	 */
	public static void addBGButtons(ViewGroup layout){
		Context context=layout.getContext();
		int textcolor=context.getResources().getColor(R.color.button_flat_text);
		synchronized (ejecutando) {
			for(int i=0;i<ejecutando.size();i++){
				dataEjecutando data=ejecutando.get(i);
				Button b=new Button(context);
				b.setText(data.getName());
				b.setBackgroundResource(R.drawable.button_flat);
				b.setTextColor(textcolor);
				b.setTag(new Integer(i));
				b.setEnabled(!data.getIsFG());
				b.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						int position=((Integer)view.getTag());
						consoleActivity.reatach(view.getContext(),position);
					}
				});
				layout.addView(b);
			}
		}
	}
	/**
	 * An out-of-range position returns null and changes nothing. Otherwise every session goes to
	 * background first, starting its drain thread, and then the chosen one is brought to
	 * foreground, which stops its drain thread again.
	 */
	public static dataEjecutando setInFG(int pos)
	{
		synchronized (ejecutando) {
			dataEjecutando ret=null;
			if(pos<=ejecutando.size()-1 && pos>=0){
				for(dataEjecutando d:ejecutando){
					d.setInBG();
				}
				ret=ejecutando.get(pos);
				ret.setInFG();
			}
			return ret;
		}
	}
	/**
	 * Matches by identity and throws on null or an unknown session. The returned position is
	 * clamped to the new last index: removing index 2 of 3 returns 1, removing index 0 of 3
	 * returns 0, and emptying the list returns -1.
	 */
	public static int removeFromFGBG(dataEjecutando data){
		synchronized (ejecutando) {
			if(data==null) throw new RuntimeException("null data passed");
			int pos=0;
			for(pos=0;pos<ejecutando.size();pos++)
			{
				if(ejecutando.get(pos)==data) break;
			}
			if(pos>=ejecutando.size())throw new RuntimeException("data not found");
			ejecutando.remove(pos);
			if(pos>= (ejecutando.size()-1))pos=ejecutando.size()-1;
			return pos;
		}
	};
	/**
	 * Precondition: the process has ended. readAll closes the terminal and drains what remains. A
	 * session without an emulator is removed, and listeners are notified after the lock is
	 * released. A foreground session polls every 100 ms until the reader thread has closed the
	 * queue. A background session stores its final output in EndOut, preferring the replay buffer
	 * with its header and otherwise using the drained text; a second call throws. Returns the byte
	 * count written to the output file.
	 */
	public static long removeAndGetOutputSize(androidShellPty.dataEjecutando e) {
		if(e.shell.isRunning()) throw new RuntimeException("cant be running");
		boolean rupdateButons=false;
		synchronized (ejecutando) {
			String dta=e.shell.readAll();
			if(e.data==null)
			{
				rupdateButons=true;
				ejecutando.remove(e);
			}else{
				if(e.getIsFG()){
					while(!e.shell.mByteQueue.isClosed){
						SMsg.w(LOG_TAG,"Waiting queeue flush");
						try { Thread.sleep(100); } catch (InterruptedException e1) { }
					}
				}else{
					if(e.EndOut!=null)throw new RuntimeException("removeAndGetFullData twice");
					byte static_data[]=e.shell.getBufferedData();
					if(static_data!=null){
						e.EndOut=static_data;
					}else{
						e.EndOut=dta.getBytes();
				}
				}
			}
		}
		if(rupdateButons) updateButtons();
		return e.shell.ouptutSize;
	}
	private static void updateButtons(){
		synchronized(listeners){
			for(scriptsButtons l:listeners){
				l.updatedScripts();
			}
		}
		
	}
	
	/**
	 * Adds a session that owns an emulator and moves every existing session to background before
	 * inserting it.
	 */
	public static dataEjecutando addInFG(androidShellPty shell,TerminalEmulator.EmulatorData data,String name,boolean autoClose,int FontSize)
	{
		dataEjecutando ret=new dataEjecutando();
		ret.data=data;
		ret.shell=shell;
		ret.name=name;
		ret.autoclose=autoClose;
		ret.setInFG();
		ret.FontSize=FontSize;
		synchronized (ejecutando) {
			for(dataEjecutando d:ejecutando){
				d.setInBG();
			}
			ejecutando.add(ret);
		}
		updateButtons();
		return ret;
	}
	/**
	 * A background session has no emulator and always auto-closes; setInBG starts a drain thread
	 * when an output file is set.
	 */
	public static dataEjecutando addInBG(androidShellPty shell,String name){
		dataEjecutando ret=new dataEjecutando();
		ret.data=null;
		ret.shell=shell;
		ret.name=name;
		ret.autoclose=true;
		ret.FontSize=Preferences.getFontSize(shell.mContext);
		ret.setInBG();
		synchronized (ejecutando) {
			ejecutando.add(ret);
		}
		updateButtons();
		return ret;
	}
	/**
	 * Entry 0 of the dialog starts a new shell, so the session entries are offset by one: choosing
	 * item 2 reattaches session index 1.
	 */
	public static void reatachToScript(final Context context,final String pwd){
		synchronized (ejecutando) {
			String order[]=new String[ejecutando.size()+1];
			boolean enab[]=new boolean[ejecutando.size()+1];
			order[0]=context.getString(R.string.runshell);
			enab[0]=true;
			for(int i=0;i<ejecutando.size();i++){
				order[i+1]=ejecutando.get(i).name;
				enab[i+1]=true;
			}
			floatingDialog dialog=new floatingDialog(context);
			dialog.setItemsLarge(order, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					if(which==0){
						consoleActivity.runShell(context, pwd);
					}else{
					consoleActivity.reatach(context,which-1);
					}
					
				}
			},enab);
			dialog.show();
		}
	}
	/**
	 * Prefers the foreground session's index, falls back to 0, and returns -1 for an empty
	 * registry.
	 */
	public static int getPreferredToReatach()
	{
		synchronized (ejecutando) {
			for(int i=0;i<ejecutando.size();i++){
				if(ejecutando.get(i).getIsFG()) return i;
			}
			if(ejecutando.size()>0) return 0;
			return -1;
		}
	}
        /**
         * Per-session state: the shell, its optional emulator, display settings and the drain
         * thread used while detached.
         */
        public static class dataEjecutando{
        	protected boolean autoclose;
        	protected TerminalEmulator.EmulatorData data;
        	protected String name;
        	protected androidShellPty shell;
        	/**
        	 * Final output captured by removeAndGetOutputSize for background sessions; clearEndOut
        	 * resets it.
        	 */
        	protected byte[] EndOut=null;
        	/**
        	 * Guarded by this object's monitor; non-null while a drain thread is alive.
        	 */
        	Thread backgroundReader=null; 
        	protected int FontSize;
        	private boolean isFG;
        	
        	public boolean getAutoclose() { return autoclose; }
        	public TerminalEmulator.EmulatorData getData() { return data; }
        	public String getName() { return name; }
        	public androidShellPty getShell() { return shell; }
        	
        	/**
        	 * Only when an output file is set, and at most one drain thread at a time. The thread
        	 * holds the shell's monitor and reads until read() returns null or it is interrupted.
        	 * Reading through shell.read fills the replay buffer that getBufferedData returns
        	 * later.
        	 */
        	protected void setInBG(){
        		if(shell.output!=null){
        			synchronized (this) {
        				if(backgroundReader==null){
        					// Drains the shell output while no terminal is attached
        					backgroundReader=new Thread(){
        						public void run() {
        							String dta=null;
        							synchronized (shell) {
        							do{
	        							try {
											dta=shell.read();
										} catch (InterruptedException e) {
											new Exception("Devwom NO controling",e).printStackTrace();
											break;
										}
        							}while(dta!=null);
        							synchronized (dataEjecutando.this) {
        								backgroundReader=null;
									}
									return ;
									}
								}
							};
        					backgroundReader.setName("backgroundReader");
        					backgroundReader.start();
        				}
        			}
        		}
        		isFG=false;
        	}
        	/**
        	 * Interrupts and joins the drain thread so that only the attached terminal consumes
        	 * output; the loop repeats if the join itself is interrupted.
        	 */
        	protected void setInFG(){
        		isFG=true;
        		if(shell.output!=null){
        			Thread t=null;
        			synchronized (this) {
        				if(backgroundReader!=null){
        					t=backgroundReader;
        			}
        			}
        			if(t!=null)
    					while (t.isAlive())
    						try {
    							t.interrupt();
    							t.join();
    						} catch (InterruptedException e) {
    							e.printStackTrace();
    						}
        		}
        	}
        	/**
        	 * Takes the registry lock so the new emulator and the state change are seen together
        	 * by registry readers.
        	 */
        	public void setInBG(boolean autoClose,TerminalEmulator.EmulatorData data){
        		synchronized (ejecutando) {
        			this.autoclose=autoClose;
        			this.data=data;
        			setInBG();
				}
        	}
        	/**
        	 * Frees the previous emulator data before replacing it.
        	 */
        	public void setData(TerminalEmulator.EmulatorData data){
        		synchronized (ejecutando) {
        			if(this.data!=null) this.data.free();
        			this.data=data;
        		}
        	}
			public void setAutoclose(boolean autoclose) {
				this.autoclose = autoclose;
			}
			public byte[] getEndOut() {
				return EndOut;
			}
			public void clearEndOut() {
				EndOut=null;
			}
			public void setFontSize(int fontSize) {
				FontSize = fontSize;
			}
			public int getFontSize() {
				return FontSize;
			}
			protected boolean getIsFG() {
				return isFG;
			}
        }
	RandomAccessFile output;
        public String getCommand() {
        	return script.getCmdLine();
    	}
	
	public int getRetCode(){
		return term.getRetCode();
	}
	
	
	/**
	 * 4 KiB queue between the reader thread and read().
	 */
	ByteQueue mByteQueue;
	termProcess term=null;
	long ouptutSize;
	/**
	 * Order matters: the queue and the process exist before the reader thread starts, and the
	 * command is written last. An interpreter error does not abort the run: a message is queued,
	 * the thread pauses 3 s, and the null line makes runStdin use the default shell.
	 */
	private void run() throws IOException {
		mByteQueue = new ByteQueue(4*1024);
		term=new termProcess( mContext,cols,rows, script.getRunAsRoot(), null,env,script.getRunWakeLock(),script.getNotify()?script.getAlias():null,script.getDontNotifyOK());
        
		 // The replay buffer is created only when output is also going to a file.
		 if(output!=null) readedBuff=new CirularBufferByte(4*1024);
		 String error=null;
		 String scriptLine="";
		 try {
			scriptLine=getScriptShellLine();
		} catch (IOException e) {
			scriptLine=null;
			error=e.getMessage();
			if(error==null) error="UNDEFINED";
		}
		 final String interpreterError=error;
		 
        {
	        // Copies the process output to the queue and, if set, to the output file
	        Thread reader=new Thread(new Runnable() {
				byte mBuffer[]=new byte[4*1024];
				final String error;
				final androidShellPty pty;
				{ pty=androidShellPty.this; error=interpreterError; }
				public void run() {
        	   try {
        		    // The error text enters the queue before any process output, and the 3 s pause
        		    // leaves it readable.
        		    if(error!=null){
        		    	String message="Error resolving interpreter:"+error+"\r\nUsing default shell\r\n";
        		    	byte[] messageBytes=message.getBytes();
        		    	pty.mByteQueue.write(messageBytes,0, messageBytes.length);
        		    	try { Thread.sleep(3000);
        		    	} catch (InterruptedException e) {
        		    	}
        		    }
        		    while (true) {
        		    	int read=pty.term.read(mBuffer);
        		    	
        				// A failing file write is printed and ignored; the queue still receives
        				// the bytes, and ouptutSize grows only on success.
        				if(pty.output!=null && read>0)
        				try{
        					pty.output.write(mBuffer,0,read);
        					pty.ouptutSize+=read;
        				} catch (Exception e) {
        					e.printStackTrace();
        				}
        				pty.mByteQueue.write(mBuffer,0, read);
        		    }
        	    } catch (IOException e) {
        	    	new Exception("Devwom controling",e).printStackTrace();
        	    	mByteQueue.close();
               } catch (InterruptedException e) {
				e.printStackTrace();
				throw new RuntimeException("unexpected");
			}	
        }});
        reader.setName("Input reader");
        // Minimum priority keeps output copying behind the UI threads.
        reader.setPriority(Thread.MIN_PRIORITY);
        reader.start();
        }
       runStdin(closeStdin,scriptLine);
       
        
        
	}
	/**
	 * Builds "exec <interpreter> <command line>", with "exec 0>&-;" in front when stdin must be
	 * closed. Trailing semicolons are stripped before the newline is added. Example: interpreter
	 * "/bin/bash -e" and command line "run.sh;" give "exec /bin/bash -e run.sh\n".
	 */
	private void runStdin(boolean closeStdin,String pathInterpreterCmd)
	{
		String shellCmd="exec ";
		if(pathInterpreterCmd==null|| pathInterpreterCmd.length()<=0)	pathInterpreterCmd=androidSH.getShellName();  
		String cmd = shellCmd+pathInterpreterCmd+" "+script.getCmdLine();
		if(closeStdin) cmd="exec 0>&-;"+cmd;
		while(cmd.substring(cmd.length()-1).equals(";"))
			cmd=cmd.substring(0,cmd.length()-1);
		cmd+="\n";
		write(cmd);	
		
	}
	/**
	 * Executables use the default shell. Otherwise the first line is read, through FilerootAux for
	 * root scripts. Without "#!" the default shell is used. With it, the prefix and leading spaces
	 * are stripped, so "#! /bin/bash -e" yields "/bin/bash -e"; the path must be absolute and its
	 * first word must exist, or an IOException is thrown.
	 */
	private String getScriptShellLine() throws IOException{
		String cmd=null;
		if(script.getIsExecutable()){
			cmd=androidSH.getShellName();
		}else{
			
			InputStream ins=null;
			if(script.getRunAsRoot()) {
				ins=new FilerootAux(script.getRealpath()).getInputStream();
			}else{
				ins=new FileInputStream(script.getRealpath());
			}
			DataInputStream datainPut = new DataInputStream(ins);
			String line;
			try {
				line=datainPut.readLine();
			} finally {
				try {
					datainPut.close();
					ins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if(line==null || !line.startsWith("#!")) cmd=androidSH.getShellName();
			else{
				line=line.substring(2);
				while(line.startsWith(" ")) line=line.substring(1);
				if(!line.startsWith("/")) throw new IOException("Interpreter must start with /");
				String[] split = line.split(" ",2);
				if(!new FilerootAux(split[0]).exists())
				{
					throw new IOException(split[0]+" does not exist");	
				}
				cmd=line;
			}
		}
		return cmd;
	}
	public boolean kill(){boolean s= term.kill();close(); return s;}
	public boolean isRunning(){ return term.isRunning();}
	public boolean isWakeLocker(){ return term.isWakeLocker();}
	public boolean isRunningAsRoot(){ return term.isRunningAsRoot();}

	/**
	 * Queries the return code, discarding the value, then closes the terminal and concatenates
	 * reads until read() returns null.
	 */
	protected String readAll() {
		String ret="";
		getRetCode();
		term.close();
		try {
			String r;
			while( (r=read())!=null) ret+=r;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns null at the end of output, because readInternal throws when the queue yields zero or
	 * fewer bytes.
	 */
	public String read() throws InterruptedException   {
		try {
			return readInternal();
		} catch (IOException e) {
			new Exception("Devwom controling",e).printStackTrace();
		}
		return null;
	}
	private String readInternal()  throws IOException, InterruptedException  {
		byte[] buffer=new byte[1024];
			int bytesRead = read(buffer);
			if (bytesRead <= 0) throw new IOException("closed?");
			return new String(buffer,0, bytesRead);
			
	}
	/**
	 * Returns the recorded bytes behind a red marker header and empties the buffer; returns null
	 * when there is no buffer or it is empty.
	 */
	public byte[] getBufferedData(){
		byte[] ret=null;
		if(readedBuff!=null){
			byte[] data=readedBuff.getAll();
			readedBuff.clear();
			if(data.length!=0){
				byte header[]=new String("\r\n\033[1;31;40m<  .........  >\033[0m"+" \r\n").getBytes();
				ret=new byte[header.length+data.length];
				System.arraycopy(header,0, ret, 0, header.length);
				System.arraycopy(data,0, ret, header.length, data.length);
			}
		}
		return ret;
	}
	/**
	 * Synchronized on this shell, the same monitor the drain thread holds, so foreground and
	 * background consumers never read concurrently.
	 */
	public int read(byte buffer[]) throws IOException, InterruptedException  {
		synchronized (this) {
			int count = mByteQueue.read(buffer);
			if(readedBuff!=null   && count>0) { readedBuff.add(buffer,count); }
    		return count;
		}
	}
	public void write(byte[] buffer){	term.write(buffer);}
	public void write(int value) throws IOException { term.write(value);}
	public void write(String data) {
			term.write(data.getBytes());
	}
	public void flush() throws IOException { term.flush(); }

	public void close() {
		term.close();
	}
	/**
	 * Stores the size so that reRun starts the process with it.
	 */
	public void setPtyWindowSize(int width, int height) {
		cols=width;
		rows=height;
		term.setPtyWindowSize(width, height);
	}
	/**
	 * Starts a new process with the same script and settings; an IOException is rethrown
	 * unchecked.
	 */
	public void reRun() {
		try {
			run();
		} catch (IOException e) {
			throw new RuntimeException("su not found "+androidSH.getSuFile(),e);
		}
	}
	
}
