/*
 * Relays messages for a descriptor-backed GUI channel to the main thread. The constructor opens a
 * stream on the descriptor and starts a GuiThread that is given this handler. A DATA message
 * passes its string under DATA_KEY, together with the context and descriptor, to
 * dialogActivity.crearActividad. A CLOSE message closes the stream and the descriptor, and any
 * other code throws.
 */
package os.tools.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

class GUIHandler extends Handler {
	
	Context mContext;
	
	 public GUIHandler(Context context,FileDescriptor guiFd) {
        // Bound to the context's main looper, so handleMessage runs on the UI thread whichever
        // thread sends the message.
        super(context.getMainLooper());
        mContext=context;
        mGuiFd=guiFd;
        // The stream is opened before the thread starts, because that thread receives this
        // handler.
        mGuiIn=new FileInputStream(mGuiFd);
        new GuiThread(this).start();
       
    }

	protected final static int DATA = 1;
    protected final static int CLOSE = 2;
    protected final static String DATA_KEY="data";
    
    FileDescriptor mGuiFd;
    protected FileInputStream mGuiIn;
    
    
    /**
     * Nulls both fields after closing them, so a later call from CLOSE or finalize closes nothing
     * twice.
     */
    private void end(){
    	if (mGuiIn!=null){
			try {
				mGuiIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	mGuiIn=null;
    	
    	if (mGuiFd!=null)Exec.close(mGuiFd);
		mGuiFd=null;
    }
    
    protected void finalize() throws Throwable {
    	end();
    	super.finalize();	   
	} 
    
    @Override
    public void handleMessage(Message msg) {

        
        switch (msg.what) {
            case DATA:
        		dialogActivity.crearActividad(mContext,mGuiFd,msg.getData().getString(DATA_KEY));
            break;
            
            case CLOSE:
            	end();
            break;
            
            default:
                throw new RuntimeException("unespected message="+msg.what);
        }


    }

}
