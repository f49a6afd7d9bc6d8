/*
 * Shows a dialog that lists the saved connections from PluginManager, sorted, with a checkbox that
 * chooses whether a pick opens in a new tab. A tap parses the entry's uri and passes the resulting
 * Fileroot to the abstract onUriSelected. A long press opens a delete, edit or open menu. The
 * positive button creates a new connection, and the neutral button opens the preferred base
 * directory. The checkbox state is saved to Preferences on every toggle, so the next dialog starts
 * with the same choice.
 */
package os.tools.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import java.util.Collections;
import java.util.Vector;

import os.tools.browser.FilerootAux;
import os.tools.browser.Fileroot;
import os.tools.manager.Preferences;
import os.tools.scriptmanager.R;
import os.tools.utils.floatingDialog;

public abstract class newUriSelectorDialog extends floatingDialog{
	final BaseBrowserInterface mBrowser;
	CheckBox newBrowse;
	public newUriSelectorDialog(final BaseBrowserInterface mBrowser){
		super(mBrowser.getActivity());
		this.mBrowser=mBrowser;
		final Activity context=this.mBrowser.getActivity();
		Vector<PluginManager.connectionInfo> uris=PluginManager.getUris(context);
		Collections.sort(uris);
		newBrowse=new CheckBox(context);
		newBrowse.setText(R.string.openinnewtab);
		// Measuring with a zero spec, which is MeasureSpec.UNSPECIFIED, gives the checkbox its
		// natural width; that width is then the dialog's minimum, so the label is not clipped.
		newBrowse.measure(0, 0);
		setMinimumWidth(newBrowse.getMeasuredWidth());
		setView(newBrowse);
		setViewWeight(0);
		newBrowse.setChecked(Preferences.getBookmarksOnNewBrowse(context));
		newBrowse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Preferences.setBookmarksOnNewBrowse(context, isChecked);
			}
		});
		UrisAdapter adapter=new UrisAdapter(context, uris) {
			@Override
			public void onClick(PluginManager.connectionInfo ci) {
				try {
					onUriSelected(PluginManager.parseUri(mBrowser, ci.uri), newBrowse.isChecked());
				} catch (PluginInterface.MalformedUri e) {
					Toast.makeText(context, "Malformed Uri", Toast.LENGTH_SHORT).show();
				}
				// Runs whether or not parsing succeeded, so a malformed entry shows the toast and
				// still closes the dialog.
				dismiss();
			}
			@Override
			public boolean onLongClick(PluginManager.connectionInfo ci) {
				return longClickItem(ci);
			}
		};
		// With no saved connections no adapter is set, and the dialog shows only the checkbox and
		// the buttons.
		if(adapter.getCount()>0)
			setAdapter(adapter,null);
		DialogInterface.OnClickListener ocl=new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						addConnection();
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						// HOME skips uri parsing and wraps the preferred base directory directly
						// in a FilerootAux.
						onUriSelected(new FilerootAux(Preferences.getBaseDir(context)), newBrowse.isChecked());
					break;
				}
			}
		};
		setPositiveButton(R.string.addconnection, ocl);
		setNeutralButton("HOME", ocl);
	}
	abstract public void onUriSelected(Fileroot uri,boolean newBrowse);
	/**
	 * Builds a fresh dialog so the list is read again from PluginManager after a delete or an
	 * edit. Picks in the new dialog are forwarded to this instance's onUriSelected, using the new
	 * dialog's own checkbox state. The old dialog is dismissed before the new one is shown.
	 */
	final void relaunch(){
		newUriSelectorDialog dialog=new newUriSelectorDialog(mBrowser) {
			@Override
			public void onUriSelected(Fileroot uri, boolean newBrowse) {
				newUriSelectorDialog.this.onUriSelected(uri, this.newBrowse.isChecked());
			}
		};
		newUriSelectorDialog.this.dismiss();
		dialog.show();
	}
	/**
	 * The menu indexes follow the options array: 0 deletes, 1 edits, 2 opens. Returning true
	 * consumes the long press.
	 */
	protected boolean longClickItem(final PluginManager.connectionInfo ci){
		final Context context=this.mBrowser.getActivity();
		String[] options=new String[]{
				context.getString(R.string.delete),
				context.getString(R.string.edit),
				context.getString(R.string.open)};
		final floatingDialog opc=new floatingDialog(context);
		opc.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==0){
					PluginManager.removeConfig(mBrowser,ci.uri);
					relaunch();
				}else if (which==1) {
					PluginManager.editConfig(mBrowser,ci.uri, new PluginInterface.onCreateConectionListener() {
						@Override
						public void onCreateConnection(Uri uri) {
							relaunch();
						}
					});
				} else{
					try {
						onUriSelected(PluginManager.parseUri(mBrowser, ci.uri), newBrowse.isChecked());
						// Unlike a tap, this path dismisses only after a successful parse, so a
						// malformed uri leaves the list open.
						dismiss();
					} catch (PluginInterface.MalformedUri e) {
						Toast.makeText(context, "Malformed Uri", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		opc.show();
		return true;
	}
	final void addConnection(){
		(new PluginManager.newConnectionDialog(mBrowser) {
			@Override
			public void onCreateConnection(Uri uri) {
				try {
					onUriSelected(PluginManager.parseUri(mBrowser, uri), newBrowse.isChecked());
				} catch (PluginInterface.MalformedUri e) {
					Toast.makeText(mBrowser.getActivity(), "Malformed Uri", Toast.LENGTH_SHORT).show();
				}
			}
		}).show();
	}
}
