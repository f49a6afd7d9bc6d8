/*
 * A full-screen dialog to configure how the file at one real path is launched, where a path may
 * hold several named configurations (aliases) in configScriptDB. data is the configuration being
 * edited; loadData copies it and the path's alias list into the views. The list click, new-alias,
 * delete-alias and save actions replace or change data and then call loadData again. save writes
 * the views back into data and stores it, and run launches the console only after a successful
 * save.
 */
package os.tools.manager;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import os.tools.browser.Fileroot;
import os.tools.browser.FilerootAux;
import os.tools.browser.MimeType;
import os.tools.console.consoleActivity;
import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

public class scriptDialog extends Dialog implements View.OnClickListener {
	

	
	/**
	 * Supplies the context, the activity for the boot dialog and the external editor.
	 */
	externalROModifierIface parent;
	ListView aliases;
	EditText args,alias;
	RadioGroup scriptExecutable;
	protected configScript data;
	TextView title,exits;
	scriptFlagSelector flags;
	protected Button run;
	
	
	public scriptDialog(externalROModifierIface parent,String realpath) {
		this( parent,configScriptDB.getRecord(parent.getBaseContext(), realpath));
	}
	public scriptDialog(externalROModifierIface parent,configScript script) {
		super(parent.getBaseContext());
		this.parent=parent;
		data=script;
	}
	final void loadData() {
		
		String all [] = configScriptDB.getRecordAliases(getContext(), data.getRealpath());
		aliasAdapter adapter=new aliasAdapter(getContext(), android.R.layout.simple_list_item_1,all);
		// Index of the current alias in the list, or -1 when it is not stored yet, as for a new
		// unsaved alias.
		int selectonalias= -1;
		for (int i = 0; i < all.length; i++) {
			if (all[i].equals(data.getAlias())) {
				selectonalias = i;
				break;
			}
		}
		// Deleting is only allowed while more than one alias exists for this path.
		findViewById(R.id.deletealias).setEnabled(all.length>1);
		aliases.setAdapter(adapter);
		
		((aliasAdapter)aliases.getAdapter()).setSelected(selectonalias);
		Fileroot file=new FilerootAux(data.getRealpath());
		if(file.exists())exits.setText("");
		else exits.setText(R.string.filenotfound);
		// For a path and alias not yet stored, the executable choice defaults to whether the
		// file's MIME type is ELF.
		if (!configScriptDB.isConfigured(getContext(), data.getRealpath(), data.getAlias())) {
			data.setIsExecutable(MimeType.getType(file) == MimeType.TiposMime.T_ELF);
		}
		args.setText(data.getArgs());
		flags.setFlags(data.getFlags());
		title.setText(data.getRealpath());
		alias.setText(data.getAlias());
		aliases.invalidateViews();
		aliases.setSelection(selectonalias);
		if(data.getIsExecutable())scriptExecutable.check(R.id.isexecutable);
		else scriptExecutable.check(R.id.isscript);
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android requires window features to be requested
		// first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.launchconfigurescript);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		aliases=(ListView)findViewById(R.id.aliases);
		run=(Button)findViewById(R.id.run);
		args=(EditText) findViewById(R.id.lineArgs);
		alias=(EditText) findViewById(R.id.alias);
		title=(TextView) findViewById(R.id.title);
		exits=(TextView) findViewById(R.id.notexists);
		flags=(scriptFlagSelector) findViewById(R.id.flags);
		scriptExecutable=(RadioGroup) findViewById(R.id.scriptexecutable);
		HorizontalScrollView scroll=(HorizontalScrollView) findViewById(R.id.HorizontalScrollView01);
		scroll.setHorizontalScrollBarEnabled(false);
		// Lays out the alias list again once the scroll view has been laid out.
		scroll.post(new Runnable() {
			public void run() {
				scriptDialog.this.aliases.requestLayout();
			}
		});
		// Views must be looked up above before setActions and loadData use them.
		setActions();
		loadData();
		

	}
	
	private void setActions() {
		run.setOnClickListener(this);
		findViewById(R.id.deleteconfig).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.exit).setOnClickListener(this);
		findViewById(R.id.edit).setOnClickListener(this);
		findViewById(R.id.deletealias).setOnClickListener(this);	
		findViewById(R.id.newalias).setOnClickListener(this);	
		aliases.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// Switches editing to the stored record of the tapped alias.
				data=configScriptDB.getRecordDeprecated(getContext(), data.getRealpath(), (String)aliases.getAdapter().getItem(position));
				loadData();
			}});
	}
	protected final boolean save() {
		String newalias=alias.getText().toString();
		// An empty alias is refused: the field is refilled with the old alias, or the file's base
		// name if there was none, and nothing is stored.
		if(newalias ==null || newalias.length()<=0){
			String oldalias=data.getAlias();
			if(oldalias ==null || oldalias.length()<=0)
				oldalias=data.getBaseName();
			alias.setText(oldalias);
			Toast.makeText(getContext(),R.string.bt_definealias, Toast.LENGTH_LONG).show();
			return false;
		}
		String oldalias=data.getAlias();
		data.setAlias(newalias);
		data.set(flags.getFlags());
		data.setArgs(args.getText().toString());
		data.setIsExecutable(scriptExecutable.getCheckedRadioButtonId() == R.id.isexecutable);
		// Run-at-boot while the app is installed on the external SD card shows the boot dialog,
		// but saving still goes on.
		if (data.getRunAtBoot() && FilerootAux.isInstalledOnExternalSDCARD())
			launcherActivity.showBootDialog(parent.getActivity());
		configScriptDB.putRecord(getContext(), data);
		// A changed alias acts as a rename: the record is stored under the new alias first, then
		// the one under the old alias is removed.
		if (!oldalias.equals(newalias))
			configScriptDB.removeRecord(getContext(), data.getRealpath(), oldalias);
		return true;
	}
	protected void run(){
		// Launching happens only if save accepted the alias.
		if(save())consoleActivity.launch(parent.getBaseContext(), data);
	}

	public void onClick(View v) {
		switch(v.getId()){
		case R.id.newalias:{
			String realpath=data.getRealpath();
			String alias=data.getBaseName();
			// Picks the first free alias: the base name, else base name plus 1 to 9999, e.g. with
			// foo and foo1 taken it becomes foo2.
			if(configScriptDB.isConfigured(getContext(), realpath, alias))
				for(int i=1;i<10000;i++){
					alias=data.getBaseName()+i;
					if(!configScriptDB.isConfigured(getContext(), realpath, alias))
						break;
				}

			// The new configuration is not stored until saved, so loadData shows it with the
			// executable choice detected from the file.
			data = new configScript(realpath);
			data.setAlias(alias);
			loadData();
			break;
		}
		case R.id.deletealias:{
			configScriptDB.delete(getContext(), data);
			// Reloads whichever record configScriptDB returns for the path after the delete.
			data = configScriptDB.getRecord(parent.getBaseContext(), data.getRealpath());
			loadData();
			break;
		}
		case R.id.exit:
			dismiss();
			break;
		case R.id.save:
			save();
			loadData();
			break;
		case R.id.deleteconfig:
			// Deletes by real path rather than by the current alias, then closes.
			configScriptDB.delete(getContext(), data.getRealpath());
			dismiss();
			break;
		case R.id.run:
			// The dialog closes even when save refused the alias and nothing was launched.
			run();
			dismiss();
			break;
		case R.id.edit:
			parent.launchExternalEditor(new FilerootAux(data.getRealpath()));
			break;
		}
	}
}
