package os.tools.manager;

import android.content.Context;
import android.view.LayoutInflater;

import os.tools.scriptmanager.R;
import os.tools.utils.floatingDialog;

/**
 * Legend dialog listing every script flag with a checkbox bound to the owning selector.
 */
class scriptFlagSelector$scriptFlagSelectorDialog extends floatingDialog {

	final scriptFlagSelector selector;

	scriptFlagSelector$scriptFlagSelectorDialog(scriptFlagSelector selector, Context context) {
		super(context);
		this.selector = selector;
		this.setTitle(R.string.legend);
		
		Context dcontext = getContext();
		LayoutInflater layoutinflater = (LayoutInflater)dcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.setPositiveButton(R.string.ok, new scriptFlagSelector$scriptFlagSelectorDialog$1(this, selector));
		// Every entry of scriptmoreptions must equal one of the flag label strings, or the adapter
		// throws.
		this.setAdapter(new scriptFlagSelector$scriptFlagSelectorDialog$iconTextAdapter(this, dcontext, R.id.item, dcontext.getResources().getStringArray(R.array.scriptmoreptions)), null);
	}

}
