/*
 * Shows one dialog described by a text command and gives it an output stream for replies, passed
 * by number through the intent. crearActividad packs the descriptor with Exec.getFd, and onCreate
 * rebuilds it with Exec.createFd and hands the stream to dialogCreator. If no dialog results, the
 * activity finishes at once. onDestroy closes the stream.
 */
package os.tools.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

public class dialogActivity extends Activity
{
		private String command;
		FileOutputStream mGuiOut;
		private final int DLG_COMMAND = 9999;
	    Dialog dlg = null;

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            FileDescriptor fd=Exec.createFd(getIntent().getIntExtra("fd", -1));
            mGuiOut=new FileOutputStream(fd);
            command = getIntent().getStringExtra("data");
            showBaseDialog();
		}

	    private void showBaseDialog()
	    {
	        if (dlg != null)
	        {
	            dlg.dismiss();
	        }
	        dlg = null;
	        // A null result from processData means there is nothing to show.
	        dlg = new dialogCreator(this,mGuiOut).processData(command);
	        if (dlg != null)
	        {
	            showDialog(DLG_COMMAND);
	        }
	    	else
	    	{
	    		finish();
	    	}
	    }

	    @Override
	    protected final Dialog onCreateDialog(int id)
	    {
	        // Any id other than DLG_COMMAND yields null.
	        Dialog dialog = null;
	        switch(id)
	        {
	        case DLG_COMMAND:
	            dialog = dlg;
	            break;
	        }
	        return dialog;
	    }

	    @Override
		protected void onDestroy()
	    {
	        if(dlg!=null)dlg.dismiss();
	        dlg=null;
			try {mGuiOut.close();} catch (IOException e) {e.printStackTrace();}
			super.onDestroy();
	    }

	    public static void crearActividad(Context context,FileDescriptor fd,String txt)
	    {
            Intent intent = new Intent(context, os.tools.utils.dialogActivity.class);
            intent.putExtra("data", txt);
            // NEW_TASK is needed because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The descriptor travels as an int extra; if it is absent, onCreate passes -1 to
            // createFd.
            intent.putExtra("fd",Exec.getFd(fd));
            context.startActivity(intent);
	    }
}
