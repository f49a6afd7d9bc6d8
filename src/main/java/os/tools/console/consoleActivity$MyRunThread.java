package os.tools.console;

import java.io.IOException;

import os.tools.manager.androidShellPty;

class consoleActivity$MyRunThread extends Thread 
{
		boolean terminar=false;
		final consoleActivity console;
		public consoleActivity$MyRunThread(consoleActivity console)
  		{
  			this.console = console;
  			createRunnerss();
  		}
  		void createRunnerss()
  		{
  			mStartRunning = new Runnable()  	{ 
  	    		public void run() { console.startRunningInUi(); }            
  	    	};
  	    	
  	    	mUpdateResults = new Runnable() {
  	    		public void run() { console.updateResultsInUi(); }
  	    	};
  	    	
  	    	mEndRunning = new Runnable() { 
  	    		public void run() { console.endRunningInUi(); }
  	    	};
  		}    	  
  		@Override
  		public void run() 
	  	{    		
  				byte[] tmpBuffer= new byte[1024];
  				byte[] out=null;
  				this.setPriority(MIN_PRIORITY);
  			    int alen=0;	    		
  			    try
			    {
			    	androidShellPty runningShell = this.console.ejecutando.getShell();					    	

  				    // The process is in background and have data in buffers, so get them
  				    out = runningShell.getBufferedData();
  				    if (out!=null)
  				    {
  					    synchronized (this.console.cmdOut) 
  					    {
							this.console.cmdOut.add(out);
			    		}			    			
  					    runUpdate();
  				    }

				    while ((alen=runningShell.read(tmpBuffer))!=0)
				    {
				    	if (terminar)
				    		return;
				    	out = new byte[alen];
				    	System.arraycopy(tmpBuffer,0,out,0,alen);  
					    synchronized (this.console.cmdOut) 
					    {
							this.console.cmdOut.add(out);
			    		}			    			
					    runUpdate();
				    }
			    } catch (InterruptedException ex) {
			    	ex.printStackTrace();
			    	if (terminar)
			    		return;
			    } catch (IOException e) {
			    	e.printStackTrace();
			    	if (terminar)
			    		return;
			    }

			    runEnd();
		}
  
    	Runnable mStartRunning;
    	Runnable mUpdateResults;    	
    	Runnable mEndRunning;

    	final  void runStaring() { 
    		synchronized (this.console.cmdOut) 
    		{
    			this.console.running=true;
    			this.console.runOnUiThread(mStartRunning);
			}
    	}

    	private void runEnd() {
    		this.console.runOnUiThread(mEndRunning);
    	}

    	final void runUpdate() {
    		this.console.runOnUiThread(mUpdateResults);
    	}
  }
