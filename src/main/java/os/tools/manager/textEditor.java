/*
 * Opens the file named by the launching intent's data Uri in a monospaced EditText, keeps the
 * loaded text as a baseline, and writes edits back through the Fileroot. The outer activity only
 * supplies the fragment and passes itself on as the BaseBrowserInterface used for plugin Uri
 * parsing. Back, close, share and the save menu all work from the difference between the current
 * text and the baseline. When the text has changed, a confirm dialog decides whether to save
 * first. A save may first ask about remounting, and a QR scan result comes back through
 * onActivityResult to be inserted at the cursor.
 */
package os.tools.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;

import os.tools.browser.Fileroot;
import os.tools.plugins.BaseBrowserInterface;
import os.tools.scriptmanager.AuxFragmentActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import java.io.File;
import java.io.IOException;
import os.tools.browser.AutoRW_RO_Manager;
import os.tools.browser.FilerootAux;
import os.tools.main.SMFragment;
import os.tools.plugins.PluginInterface;
import os.tools.plugins.PluginManager;
import os.tools.scriptmanager.R;
import os.tools.utils.ConfirmDialog;
import os.tools.utils.SystemTools;

public class textEditor extends AuxFragmentActivity implements BaseBrowserInterface {

	@Override
	protected Fragment getFragmentInstance() {
		// Passes this activity so the fragment can hand it to PluginManager.parseUri and
		// ConfirmDialog as the host.
		return new textEditor.textEditorFragment(this);
	}

	@Override
	public void updateContent(Fileroot lastSelection) {
		throw new RuntimeException("Unimplemented");		
	}

	@Override
	public void showDialog(Dialog policyDialog) {
		throw new RuntimeException("Unimplemented");		
	}

	@Override
	public Fileroot getCurrentFile() {		
		throw new RuntimeException("Unimplemented");
	}

	@Override
	public void readFile(Fileroot selectedRoot) {
		throw new RuntimeException("Unimplemented");		
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void startActivityForResult(Intent intent, BaseBrowserInterface.onActivityResultListener listener) {
		throw new RuntimeException("Unimplemented");		
	}

	public static class textEditorFragment extends SMFragment{

		final textEditor editor;
		EditText et;
		/**
		 * File being edited, set from the intent Uri in onCreateViewSMFragment or parseIntent and
		 * used by every read, save and share.
		 */
		Fileroot f;

	    public textEditorFragment(textEditor editor) {
	        this.editor=editor;    	  
	    }

		/**
		 * Text as last read from the file; the edits count as unsaved whenever the EditText
		 * content differs from it.
		 */
		String orgText;
	

		@Override
		public void onCreateViewSMFragment(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Fileroot setup must succeed before inflating or parsing the Uri; on failure the
			// screen is finished and nothing is shown.
			if (!FilerootAux.initFilerrot(getBaseContext())){
				SMFragment.Toast.makeText(this, "Unable init Fileroot", android.widget.Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			super.onCreateViewSMFragment(inflater, container, savedInstanceState, R.layout.texteditor);
			AutoRW_RO_Manager.checkUncompleteRemount(getBaseContext());          
			setHasOptionsMenu(true);

		
	        // The file to edit comes from the intent data, and a Uri that cannot be parsed closes
	        // the screen.
	        Uri uri = getIntent().getData();     	         
	        try {
	      		f = PluginManager.parseUri(editor, uri);
			} catch (PluginInterface.MalformedUri e) {
				SMFragment.Toast.makeText(this, "Malformed Uri", android.widget.Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
        
	        et = (EditText)findViewById(R.id.editor);
	        et.setTextSize(Preferences.getFontSize(this));
			et.setTypeface(Typeface.MONOSPACE);
			et.setHorizontallyScrolling(true);
			try {
				// The baseline is stored before the EditText is filled, so the two start equal; a
				// read failure closes the screen instead.
				orgText = f.readText();
				et.setText(orgText);
				setTitle(f.getName());
				// The close control goes through onBackPressed so that it gets the same
				// unsaved-changes prompt.
				setCloseClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
				    	onBackPressed();
					}
				});				
	        } catch (IOException e) {
				e.printStackTrace();
				SMFragment.Toast.makeText(this, "Unable read file", android.widget.Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}
	
	
		/**
		 * Returns true only when the text differs from orgText, and in that case shows a save
		 * dialog whose outcome arrives later. With closeOnConfirm, OK closes only if save returned
		 * true, while Cancel closes without saving. For example, when the file needs remounting,
		 * save returns false, so OK leaves the screen open.
		 */
		final boolean isModified(final boolean closeOnConfirm){
			boolean modified;
			final String text=et.getText().toString();
			if (!text.equals(orgText)){
				ConfirmDialog dialog=new ConfirmDialog (editor, R.string.save,getResources().getString(R.string.wantsavechanges)){

					@Override
					protected void onOKAction() {
						if (save(text))
							if (closeOnConfirm)
								finish();						
					}				
				};		
				dialog.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (closeOnConfirm)
							finish();						
					}
				});
				dialog.show();
				modified=true;		
			}else
				modified=false;		

			return modified;
		}
	

		@Override
		public boolean onBackPressed() {
			// Returns true while a save prompt is showing and false when nothing has changed.
			return isModified(true);
		}
	

		/**
		 * Writes the text and then rereads the file into orgText, so the baseline matches what was
		 * actually stored. On IOException it shows a toast, returns false and leaves orgText
		 * unchanged.
		 */
		final boolean doSave(String text) {	
			boolean res=true;
			try {
				f.createWithText(text);
				orgText=f.readText();
			} catch (IOException e) {
				e.printStackTrace();
				SMFragment.Toast.makeText(this, "Unable save file", android.widget.Toast.LENGTH_LONG).show();
				res=false;
			}
			return res;

		}
	
		/**
		 * Saves at once when no remount is needed and returns doSave's result. Otherwise it shows
		 * a remount alert and returns false straight away, and the write happens later inside the
		 * alert, so callers that act on true do not continue.
		 */
		final boolean save(final String text){
			final AutoRW_RO_Manager manager=new AutoRW_RO_Manager(null, null, f);
			boolean res;
			if (manager.needsRemounting()){
				new AutoRW_RO_Manager.Alert(getBaseContext()) {
					@Override
					protected void onClick(AutoRW_RO_Manager.AlertResponse resp) {
						switch (resp) {
						// BRICK calls mount(true), falls through into SAFE's save, then calls
						// mount(false) after writing. SAFE saves without mounting, and any other
						// response does nothing.
						case BRICK:
							manager.mount(true,editor);							
						case SAFE:
							doSave(text);				
						
							if (resp==AutoRW_RO_Manager.AlertResponse.BRICK){
								manager.mount(false,editor);
							}
							break;
						default:
						}
					}
				}.show();
				res=false;
			}else
				res=doSave(text);		
			return res;
		}
	
	    @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	        inflater.inflate(R.menu.menutexteditor, menu);	        	       		
	    }	

   

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle item selection
	        switch (item.getItemId()) {
	        case R.id.save:
	        		// Saves without a confirm dialog, even when the text is unchanged.
	        		save(et.getText().toString());	
	        	break;                    
	        case R.id.qrinsert:
	        	qrinsert();
	        	break;				
	        case R.id.share:            		       		
	    		share();            		
	    		break;	
	        default:
	            return super.onOptionsItemSelected(item);
	        }
	        return true;
	    }	
    
	    final void shareScript(){
			File file=new File(f.getRealPath());
	        Intent msg=new Intent(Intent.ACTION_SEND);  
	        msg.setType("plain/text");  
	        if (file.canRead())
	        	msg.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+f.getRealPath()));
	        else
				try {
					msg.putExtra(Intent.EXTRA_TEXT, f.readText());
				} catch (IOException e) {
					e.printStackTrace();
					SMFragment.Toast.makeText(this, "Unable read file", android.widget.Toast.LENGTH_LONG).show();
					return;
				}  
	        msg.putExtra(Intent.EXTRA_SUBJECT, f.getName());
	        startActivity(Intent.createChooser(msg,"Choice email App"));
	    }

    
	    /**
	     * With unsaved edits, asks to save first: OK shares only when save returned true, and
	     * Cancel shares the stored file without the edits.
	     */
	    private void share() {
    	
	    	final String text = et.getText().toString();
	    	if (!text.equals(orgText)){
				ConfirmDialog dialog=new ConfirmDialog (editor, R.string.save,getResources().getString(R.string.wantsavechanges)){
	
					@Override
					protected void onOKAction() {
						if (save(text))
							shareScript();											
					}				
				};		
				dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {					
							shareScript();						
					}
				});
				dialog.show();		
			}else
				shareScript();	    	

		}
    
	    private void qrinsert() {
			// Asks the zxing scanner for a QR code with request code 0, which onActivityResult
			// checks. If the scanner is missing, it opens the scanner's market page instead.
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			intent.setPackage("com.google.zxing.client.android");
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			try{
				startActivityForResult(intent, 0);
			}catch(ActivityNotFoundException anfe){
				SMFragment.Toast.makeText(this, "com.google.zxing.client.android must be installed", android.widget.Toast.LENGTH_LONG).show();
				SystemTools.launchMarket(getBaseContext(), "com.google.zxing.client.android");
			}
		}
    
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
			if (requestCode == 0)
				if (resultCode == Activity.RESULT_OK) { 

					String selTxt=intent.getStringExtra("SCAN_RESULT"); 

					// getSelectionStart gives -1 when there is no cursor, so it is clamped to 0
					// and the scan text is inserted at the start.
					int cursor=Math.max(0, et.getSelectionStart());					
					et.getText().insert(cursor, selTxt);					
				}	    	
		}

		@Override
		protected boolean parseIntent(Intent intent) {
			// Returns true only when Fileroot setup succeeds and the Uri parses; a malformed Uri
			// leaves f as it was.
			boolean res=false;
			if (!FilerootAux.initFilerrot(getBaseContext())){
				SMFragment.Toast.makeText(this, "Unable init Fileroot", android.widget.Toast.LENGTH_LONG).show();				
			}else{
				Uri uri = intent.getData(); 
				try {
					f = PluginManager.parseUri(editor, uri);
					res=true;
				} catch (PluginInterface.MalformedUri e) {}     
			}
			return res;
		}
	

	}
}
