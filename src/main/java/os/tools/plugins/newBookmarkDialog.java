package os.tools.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import os.tools.scriptmanager.R;
import os.tools.utils.floatingDialog;

public class newBookmarkDialog extends floatingDialog implements View.OnClickListener {

	EditText Name;
	Button browse;
	
	EditText path;
	protected Button run;
	
	PluginInterface.onCreateConectionListener listener;
	
	private final boolean editMode;
	private final Uri receivedUri;
	private final BaseBrowserInterface mBrowser;
	
	public newBookmarkDialog(BaseBrowserInterface b,PluginInterface.onCreateConectionListener listener) {
			this(b,listener,null);
	}
	
	public newBookmarkDialog(BaseBrowserInterface b,PluginInterface.onCreateConectionListener listener,Uri uri) {
			super(b.getActivity());
			
			this.listener=listener;
		
			// Edit mode exactly when a URI is given; saving then removes receivedUri before
			// storing the new one.
			editMode=uri!=null;
			receivedUri=uri;
			mBrowser=b;
			
			setMinimumWidthDip(240);
			
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view=inflater.inflate(R.layout.bookmarkscreator, null);
			
			setView(view);
			setTitle(R.string.bookmarks);

			// These buttons leave the dialog open, so a validation toast can show while the fields
			// stay open for correction; dismiss is called explicitly.
			setPositiveButtonNoDismiss(R.string.ok, this);
			setNegativeButtonNoDismiss(R.string.cancel, this);
			
			
	        ///init ui
	        Name=(EditText)view.findViewById(R.id.name);
	        path=(EditText)view.findViewById(R.id.path);
	        browse=(Button)view.findViewById(R.id.browse);
	        
	        ///Init path if is passed in 
	        if (receivedUri==null){
	        	// A new bookmark starts at external storage's root.
	        	path.setText(Environment.getExternalStorageDirectory().toString());
	        }else{
		        Name.setText(Bookmarks.getConectionName(getContext(), receivedUri));
		        path.setText(receivedUri.getEncodedPath());
	        }
	        
	        ///os.devwom.smanager.PICK_DIRECTORY
	        browse.setOnClickListener(this);
			
		}

	@Override
	public final boolean onClickCustom(View v){

		// button1 is the positive button; any other view, such as cancel, closes the dialog.
		switch (v.getId()){
		case android.R.id.button1:{
			addConnection();

			break;
		}
		case R.id.browse:{
			selectFolder();
			break;	
		}
		default:{
			dismiss();
			break;
		}
		}


		return true;
	}

	private void selectFolder() {
		Intent intent = new Intent(mBrowser.getActivity(), os.tools.manager.FileBrowser.class);
		intent.setAction("os.devwom.smanager.PICK_DIRECTORY");
		intent.putExtra("org.openintents.extra.TITLE", getContext().getString(R.string.selectdirectory));
		mBrowser.startActivityForResult(intent,new BaseBrowserInterface.onActivityResultListener() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				if (resultCode==Activity.RESULT_OK){
					// The picked folder replaces the path. The name is filled from the folder's
					// last segment only when empty, so /sdcard/Music gives "Music".
					path.setText(data.getData().getEncodedPath());
					if (Name.getText().toString().length()<=0){
						Name.setText(new File(data.getData().getPath()).getName());
					}
				}
			}
		});
	}

	private void addConnection() {
		
		String path_str=path.getText().toString();
		String Name_str=Name.getText().toString();
		
		// Name is checked before path, so only one toast shows per attempt.
		if (Name_str.length()<=0){
			Toast.makeText(this.getContext(), getContext().getString(R.string.setname), Toast.LENGTH_LONG).show();
		}else if (path_str.length()<=0){
			Toast.makeText(this.getContext(), getContext().getString(R.string.selectdirectory), Toast.LENGTH_LONG).show();
		}else{
			///strip trailing slashes
			while(path_str.endsWith("/")){
				path_str=path_str.substring(0,path_str.length()-1);
			}
			if (path_str.length()==0){
				path_str="/";
			}
			path.setText(path_str);
			
			Uri nuri= Uri.parse("file://"+path_str);
						
			if (editMode){
				Bookmarks.removeConnection(getContext(), receivedUri);
			}
			Bookmarks.setConection(getContext(), nuri, Name_str);
			
			// Called after the bookmark is stored, with the new URI.
			listener.onCreateConnection(nuri);
			
			dismiss();
		}
		
	}
	
}
