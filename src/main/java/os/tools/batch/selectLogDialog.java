/*
 * Lists the files of the log directory in a dialog, each shown by the name batchListActivity
 * derives for it. Picking one opens that file in batchListActivity. With no directory or no files,
 * a toast is shown instead of the dialog.
 */
package os.tools.batch;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;

import os.tools.scriptmanager.R;
import os.tools.utils.floatingDialog;

public class selectLogDialog extends floatingDialog {
	/**
	 * Passed to batchListActivity.launch on selection; false unless set by the Activity
	 * constructor.
	 */
	boolean mCloseParentOnSelect;
	Context mContext;
	
	public selectLogDialog(Context context){
		super(context);
		mContext = context;
		mCloseParentOnSelect = false;
	}
	
	public selectLogDialog(Activity context, boolean closeParentOnSelect){
		this(context);
		mCloseParentOnSelect = closeParentOnSelect;
	}
	
	@Override
	public void show(){
		File pathDir = new File(batchListActivity.getLogDir(mContext));
		
		if(pathDir.exists() && pathDir.isDirectory()){
			final File[] map = pathDir.listFiles();
			// listFiles returns null on an I/O error, treated like an empty directory.
			if(map == null || map.length == 0)
				emptyLog();
			else{
				// aLog keeps map's order, so the clicked position indexes the matching file.
				String[] aLog = new String[map.length];
				for(int i = 0;i < map.length;i++)
					aLog[i] = batchListActivity.getLogFileName(map[i]);
				this.setItemsLarge(aLog, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						batchListActivity.launch(mContext, mContext, map[which], mCloseParentOnSelect);
					}
				});
				super.show();
			}
		}else emptyLog();
	}
	
	private void emptyLog(){
		Toast.makeText(getContext(), R.string.emptylog, Toast.LENGTH_SHORT).show();
	}
}
