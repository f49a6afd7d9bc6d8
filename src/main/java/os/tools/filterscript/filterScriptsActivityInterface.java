/*
 * Shows the favorite scripts as a list inside a folder tree whose current path is pwd, and lets
 * the user open, reorder, rename, unfavorite and move entries. Every reload goes through
 * readScripts, which builds a new scriptsAdapter from pwd and the selector's flags and restores
 * the previous selection index. Three modes share the same list: display mode with both bars
 * hidden, edit mode when the edit bar is visible, and move mode when the movetofolder bar is
 * visible. Click handlers branch on those visibilities. The list reloads on every resume and on
 * each database change while the fragment is registered as a listener between onResume and
 * onPause.
 */
package os.tools.filterscript;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Vector;

import os.tools.browser.FilerootAux;
import os.tools.console.consoleActivity;
import os.tools.main.SMFragment;
import os.tools.manager.Preferences;
import os.tools.manager.externalROModifierIface;
import os.tools.manager.scriptDialog;
import os.tools.manager.scriptFlagSelector;
import os.tools.scriptmanager.R;
import os.tools.utils.InputDialog;
import os.tools.utils.floatingDialog;

/**
 * Subclasses must supply onEmptyList and may override onSelectedScript, onSelectedLongItem,
 * readScripts and the selection hooks to change what a tap does.
 */
public abstract class filterScriptsActivityInterface extends externalROModifierIface implements
    View.OnClickListener, scriptsDBlistener {

        /**
         * Flag mask handed to the selector when the view is created, so the first reload filters
         * by it.
         */
        private int initialFlags;

		public filterScriptsActivityInterface(int initialFlags){
			this.initialFlags=initialFlags;
		}
	
       /**
        * Current virtual folder path, starting at the root "/"; dwDirectory builds deeper paths,
        * and upDirectory and onBackPressed trim them.
        */
       protected String pwd="/";

	   /**
	    * A true argument hides the list and false shows it. The change is posted to the UI thread,
	    * so any thread may call this, and it does nothing before the list view exists.
	    */
	   protected void setShowEmptyList(boolean show) {
		   final boolean thelist=show;
		   getActivity().runOnUiThread(new Runnable(){
			public void run(){
				if (Scripts!= null){
					Scripts.setVisibility(thelist ?  View.INVISIBLE : View.VISIBLE);
				}
			}
		});
		}
       
       
       
        @Override
		public void onCreateViewSMFragment2(LayoutInflater inflate,
				ViewGroup container, Bundle savedInstanceState) {
        	FilerootAux.initFilerrot(getBaseContext(), true);
        	super.onCreateViewSMFragment(inflate,container,savedInstanceState,R.layout.filterscript);

    		flags = ((scriptFlagSelector)findViewById(R.id.flags));
    		flags.setFlags(initialFlags);
    		
    		edit=findViewById(R.id.edit);
    		
    		movetofolder=findViewById(R.id.movetofolder);

            findViewById(R.id.up).setOnClickListener(this); //up
            findViewById(R.id.down).setOnClickListener(this); //dw
            findViewById(R.id.newfolder).setOnClickListener(this); //newdir
            
            updir=(Button)findViewById(R.id.updir);
            dwdir=(Button)findViewById(R.id.dwdir);
            
           updir.setOnClickListener(this);
           dwdir.setOnClickListener(this);
           
            findViewById(R.id.done ).setOnClickListener(this);
            
            findViewById(R.id.paste).setOnClickListener(this);
            
            findViewById(R.id.cancel).setOnClickListener(this);
            
            // Both action bars start hidden, which puts the list in display mode.
            movetofolder.setVisibility(View.GONE);
            
            findViewById(R.id.HorizontalScrollView01).setHorizontalScrollBarEnabled(false);
             
    	    edit.setVisibility(View.GONE); //modo display

	        // The flag selector is shown only when showFilter is set, and then every flag change
	        // reloads the list with the new mask.
	        if (showFilter == false){
	        	flags.setVisibility(View.GONE);
	        }else{
	        	flags.setOnNewFlagsListener(new scriptFlagSelector.onNewFlagsListener(){
					public void onNewFlags(int flagsNow) {
						readScripts();
					}
				});
	        }
       
	         Scripts = (ListView)findViewById(R.id.scripts);
        
	         Scripts.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	   
				// In edit mode a tap selects the row, and in move mode it navigates. Otherwise a
				// folder opens through selectedItem and a script goes to onSelectedScript.
				public void onItemClick(AdapterView parent, View view, int pos, long id) {
					if (edit.getVisibility() == View.VISIBLE){
						seleccionadoToEdit(parent,pos);
					}else{
					    if (movetofolder.getVisibility() == View.VISIBLE){
						    seleccionadoMoveToFolder(parent,pos);
						}else{
							configScript item=(configScript)parent.getAdapter().getItem(pos);
							if (!item.getIsDirectory()){
								onSelectedScript(item);
							}else{
								selectedItem(item);	
							}
						}
					}
						
				}
	        });
	        
	        Scripts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView parent, View view, final int position,
						long id) {
						// In edit mode a long press selects the row and offers move, rename and
						// unfavorite for it.
						if (edit.getVisibility() == View.VISIBLE){
							  setSelection(position);
				 	        	final floatingDialog opsiones = new floatingDialog(getBaseContext()); 
					    		opsiones.setTitle(((configScript)((scriptsAdapter)Scripts.getAdapter()).getItem(position)).getAlias());
					           	opsiones.setItems(new CharSequence[]{
					    	        getResources().getString(R.string.moveto),
					    	        getResources().getString(R.string.rename),
					    	        getResources().getString(R.string.unfavorite)
					    		}, new DialogInterface.OnClickListener()  {
					    	        public void onClick(DialogInterface dialog, final int which) { 			       	     		      
					            		 final configScript conf =(configScript)((scriptsAdapter)Scripts.getAdapter()).getItem(position);
					        	        
					         	        switch (which){
					           	        // Remembers the entry and swaps the edit bar for the move
					           	        // bar; the user then browses to a folder and presses
					           	        // paste.
					           	        case 0: //moveto
                                          selectedToMove= conf;
                                          edit.setVisibility(View.GONE);
                                          movetofolder.setVisibility(View.VISIBLE);
                                        break;
					          	        case 1: //rename
					         	        	(new InputDialog(filterScriptsActivityInterface.this,R.string.rename,R.string.enternewname,conf.getAlias()){
					    		        		       // Returns true only when the name is non-empty and
					    		        		       // renameRecordAlias stores it. An empty name or a
					    		        		       // clash shows a toast and returns false.
					    		        		       protected boolean OnOKAction(String text) {
					    		        		    	   if ((text!= null)&&(text.length()>0)){
					    		        		    		   if (configScriptDB.renameRecordAlias(getBaseContext(), conf, text)==false){
					    		       						SMFragment.Toast.makeText(filterScriptsActivityInterface.this,getResources().getString(R.string.palreadyexists,text),Toast.LENGTH_SHORT).show();	
	
					    		        		    		   }else{
					    		        		    			   return true;
					    		        		    		   }
					    		        		    	   }else{
					    		        		    		   //fill all fields
					    		       						SMFragment.Toast.makeText(filterScriptsActivityInterface.this,R.string.fillallfields,Toast.LENGTH_SHORT).show();	
					    		        		    	   }
					    		        		    	   return false;
					    		        		       }
																			
					        	        		  }).show();
					        	        	break;
					          	        case 2:
					          	    		// Asks before unfavoriting, and the message mentions
					          	    		// subfolders when the entry is a folder; only the OK
					          	    		// button calls unFavorite.
					          	    		AlertDialog.Builder sure = new AlertDialog.Builder(getBaseContext());
					        		    	sure.setTitle(getResources().getString(R.string.unfavorite)+" "+conf.getAlias());
					        		    	String msg=getResources().getString(R.string.reallyunfavorite,conf.getAlias());
					        		    	if (conf.getIsDirectory()){
					        		    		msg+=" "+getResources().getString(R.string.andsubfolders);
					        		    	}
					        		    	sure.setMessage(msg+"?");
					        		    	sure.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()  {
					        		    	      public void onClick(DialogInterface dialog, int whichButton)  {
					        		    	    	  configScriptDB.unFavorite(getBaseContext(),conf);    		    	    		  
					        		    	      }
					        		    	    });
					        		    	
					        		    	sure.setNegativeButton(R.string.cancel, null);
					        		    	
					        		    	sure.show();
					        		    	break;
					          	        }
	
					    	        }});
					    		opsiones.setNegativeButton(android.R.string.cancel, null);
					    		
					    		opsiones.show();
					  		 
					            return true;
						}else{
							configScript item=(configScript)parent.getAdapter().getItem(position);
							
							// Outside edit mode the subclass hook gets the first chance. Failing
							// that, a script opens its dialog when the single-touch preference is
							// set.
							if (onSelectedLongItem(item)){
								return true;
							}
							if ((Preferences.getModSingleTouchFavListViewFavorites(filterScriptsActivityInterface.this))&&(!item.getIsDirectory())){
								(new scriptDialog(filterScriptsActivityInterface.this,item)).show();
								return true;
							}
						}
					// Returning false leaves the long press unconsumed.
					return false;
				}
	        });    		
		}

		protected boolean onSelectedLongItem(configScript item){
			return false;
		}
		
		configScript selectedToMove=null;
	   
	    
     	@Override
    	protected final void copyTo(Vector selected, FilerootAux root,
    			externalROModifierIface.onReadableFile onReadableFile) {
    		// Always throws, and being final, no subclass can replace it.
    		throw new RuntimeException("Who needs me?");
    		
    	}
        
        @Override
        protected boolean parseIntent(Intent intent){
        	return true;
        }
        
		/**
		 * Replaces the adapter rather than updating it: rawmode builds it without pwd, otherwise
		 * pwd is passed. The old adapter's selection index is carried over, so the same row number
		 * stays selected after a reload.
		 */
		protected void readScripts(){
	 	        scriptsAdapter oldAdapter=   ((scriptsAdapter)Scripts.getAdapter());
	
	 	        setShowEmptyList(false);
	 	        
	 	        int selected=(oldAdapter != null ? oldAdapter.getSelected() :  -1);
	 	        
	    	    scriptsAdapter mainAdapter = (!rawmode) ? new scriptsAdapter(getBaseContext(), R.layout.scripts_list_item,R.id.archive,pwd,flags.getFlags()) :
	    	        										 new scriptsAdapter(getBaseContext(), R.layout.scripts_list_item,R.id.archive,flags.getFlags());
	    	     
	    		
	 	        // An empty result triggers onEmptyList only at the root, so an empty subfolder is
	 	        // simply shown empty. The new adapter is still installed afterwards.
	 	        if  ((mainAdapter.getCount()<=0)&&(pwd.equals("/"))){
	 	        	onEmptyList();
	 	        }
         
	   	         setTitle(getResources().getString(R.string.allfavorites)+" "+pwd);
	 	         Scripts.setAdapter(mainAdapter);

	     	    setSelection(selected);
		 }
	
     	/**
     	 * With the single-touch preference a tap launches the script in the console; otherwise the
     	 * script dialog opens.
     	 */
     	protected void onSelectedScript(configScript item){
			if ((Preferences.getModSingleTouchFavListViewFavorites(this))){
				consoleActivity.launch(getBaseContext(), item);
			}else{
				(new scriptDialog(this,item)).show();
			}
		}

		final void selectedItem(configScript item){
			if (item.getIsDirectory()){
				dwDirectory(item);
			}else{
				onSelectedScript(item);
			}
		}
        
	     public void onClick(View v) {
	    	 switch (v.getId()){
	    	 // Moves the remembered entry into pwd, showing a toast when updateParent reports a
	    	 // name clash, and brings back the edit bar. It then falls through to cancel, which
	    	 // forgets the entry and hides the move bar.
	    	 case R.id.paste:
	    		 if (!configScriptDB.updateParent(getBaseContext(), selectedToMove, pwd)){
						SMFragment.Toast.makeText(this,getResources().getString(R.string.palreadyexists,selectedToMove.getAlias()),Toast.LENGTH_SHORT).show();	
	    		 }
	    		 edit.setVisibility(View.VISIBLE);
	    		 
	    	 case R.id.cancel:
	    			selectedToMove=null;
	    			movetofolder.setVisibility(View.GONE);
	    		break;
	    	 case R.id.up://up
		    		 onUp();
		 		break;
		 	case R.id.down: //dw
		 			onDown();
		 		break;
		 	case R.id.newfolder: //newdir
					onNewFolder();
				break;
		 	case R.id.updir:
		 			upDirectory();
					break;
		 	case R.id.dwdir:
		 			onDwDir();
					break;
   		 	case R.id.done: //done
		 		    setEditMode(false);
	 		    break;
		 // Any other view id reaching this listener throws.
		 default:
			 	throw new RuntimeException("unexpected button touch");
	    	 }
	     }

	     
	    /**
	     * Scrolls only when the index is non-negative and outside the visible rows. For example,
	     * with rows 0 to 9 visible, select 12 scrolls and select 5 does nothing.
	     */
	    private void testVisible(int select){
	    	if ((select >=0)&&    ( (Scripts.getLastVisiblePosition() < select) || (Scripts.getFirstVisiblePosition() > select)   )){
	    		Scripts.setSelection(select); 
	    	}
	    }
	    
	    /**
	     * Moves the selected entry one row down, saves the new order at once and keeps it on
	     * screen; onUp does the same upwards.
	     */
	    private void onDown(){
	   	 scriptsAdapter adapter = (scriptsAdapter)Scripts.getAdapter();
	   	 adapter.selectedDown();
	   	 adapter.save();
	   	 testVisible(adapter.getSelected());
	   	 }
	   	 
	   	private void onUp() {
	   		scriptsAdapter adapter = (scriptsAdapter)Scripts.getAdapter();
	   		adapter.selectedUp();
	   		adapter.save();
	   		testVisible(adapter.getSelected());
	   	}
	    
		
	   	/**
	   	 * Enters the selected row when it is a folder. setSelection enables this button only while
	   	 * the selected row is a folder.
	   	 */
	   	private void onDwDir() {
	   		scriptsAdapter adapter = (scriptsAdapter)Scripts.getAdapter();
	   		configScript item=(configScript)adapter.getItem(adapter.getSelected());
	   		if (item.getIsDirectory()){
	   			dwDirectory(item);
	   		}
	   	}
	   	
		
	   	/**
	   	 * Asks for a name and adds a folder under pwd, saving at once. An empty name shows a toast
	   	 * and returns false.
	   	 */
	   	private void onNewFolder() {
	   		(new InputDialog(filterScriptsActivityInterface.this,R.string.newfolder,R.string.enterfolder){
		       		       protected boolean OnOKAction(String text) {
		       		    	   if ((text!= null)&&(text.length()>0)){
		       		    			   scriptsAdapter adapter = (scriptsAdapter)Scripts.getAdapter(); 
		       		    			   adapter.addFolder(pwd, text); 
		       		    			   adapter.save();
	
		       		    			   return true;
		       		    		
		       		    	   }else{
		       		    		   //fill all fields
		      						SMFragment.Toast.makeText(filterScriptsActivityInterface.this,R.string.fillallfields,Toast.LENGTH_SHORT).show();	
		       		    	   }
		       		    	   return false;
		       		       }
											

   		        		  }).show();
	   		
	   	};
	   	
	   	
	   	
	   	/**
	   	 * In move mode a tap navigates into a folder row. A script row only gets the redraw that
	   	 * setSelection performs, because the edit bar is hidden.
	   	 */
	   	protected void seleccionadoMoveToFolder(AdapterView parent,final int position){
	        setSelection(position);
			configScript item=(configScript)((scriptsAdapter)Scripts.getAdapter()).getItem(position);
			if (item.getIsDirectory()){
				dwDirectory(item);
			}
	   	}
	   	
	   	
	   	private void dwDirectory(configScript script){
	   		// Only folder entries can be entered.
	   		if (!script.getIsDirectory()){
	   			throw new RuntimeException("unexpected");
	   		}
			// Joins the entry's parent and alias, then collapses doubled slashes. For example,
			// parent "/" and alias "x" give "//x", which becomes "/x".
			pwd=script.getParent()+"/"+script.getAlias();
			
			while (pwd.contains("//")){
				pwd=pwd.replace("//", "/");
			}
			
			readScripts();
	   	}
	   	
	   	/**
	   	 * Drops the last path segment: "/a/b" becomes "/a", and "/a" becomes "", which is reset to
	   	 * "/"; at the root the path stays "/".
	   	 */
	   	private void upDirectory(){
			pwd=pwd.substring(0,pwd.lastIndexOf('/'));
			if (pwd.length()==0){
				pwd="/";
			}
			readScripts();
	   	}
		
		
		
		/**
		 * The edit and move bars, whose visibility is the mode state every handler checks.
		 */
		View edit;
	    View movetofolder;
	    
		protected void seleccionadoToEdit(AdapterView parent,final int position){
			setSelection(position);
		}
	    
	    
		/**
		 * Changes the adapter's selection only in edit mode. The enter-folder button is enabled
		 * just when the index is in range and names a folder. The list is redrawn in every mode.
		 */
		protected void setSelection(int position){
			if (edit.getVisibility() == View.VISIBLE){
				scriptsAdapter adapter = (scriptsAdapter)Scripts.getAdapter(); 
				adapter.setSelected(position);
				if ((position  >= 0)&&(position < adapter.getCount())){
					configScript item=(configScript)adapter.getItem(adapter.getSelected());
					dwdir.setEnabled(item.getIsDirectory());
				}else{
					dwdir.setEnabled(false);
				}
			  
			}
		Scripts.invalidateViews();	
		}
	
	    
		/**
		 * Entering edit mode selects the first row. Leaving it clears the selection and reloads
		 * the list. setAllowLeave receives the inverse of the mode.
		 */
		protected void setEditMode(boolean mode){
			if (mode){
		        edit.setVisibility(View.VISIBLE);
		        setSelection(0);
			}else{
		        edit.setVisibility(View.GONE);
		        setSelection(-1);
		        readScripts();
			}
	        setAllowLeave(!mode);
		}
	
	    private Button updir;
	    private Button dwdir;
        protected ListView Scripts;
	

		    scriptFlagSelector flags;
		    protected boolean showAlias=true;
		    protected boolean showFilter=false;
		    /**
		     * When true, readScripts builds the adapter without pwd.
		     */
		    protected boolean rawmode=false;
		    
	        /**
	         * Listening stops while paused, and the readScripts in onResume picks up any changes
	         * made meanwhile.
	         */
	        @Override
	        public void onPause() {
	    		configScriptDB.unregisterOnScriptsDBlistener(this);
	        	super.onPause();
	        }

	        @Override
	        public void onResume() {
	        	super.onResume(); 
	            configScriptDB.registerOnScriptsDBlistener(this);
	           readScripts();
	        }
		
		    @Override
		    public boolean onBackPressed() {
				if ( pwd.equals("/") &&  (movetofolder.getVisibility() != View.VISIBLE)    &&(edit.getVisibility() != View.VISIBLE) ){
				    return super.onBackPressed();
				}else{// up
	   	            pwd=pwd.substring(0,pwd.lastIndexOf('/'));
					if (pwd.length()==0){
						pwd="/";
					}	
					readScripts();
					return true;
				}
			}


			@Override
			public void onScriptDBlistener() {
				readScripts();
			}
			
			
		   /**
		    * Called by readScripts when the root folder has no entries.
		    */
		   protected abstract void onEmptyList();
}
