/*
 * Input dialog that writes the entered alias into the editor's schedule and refreshes its view.
 */
package os.tools.scheduler;

import os.tools.main.SMFragment;
import os.tools.utils.InputDialog;

class schedulerAliasDialog extends InputDialog {

	final private schedulerNewFragment fragment;
	
	schedulerAliasDialog( schedulerNewFragment fragment, SMFragment context, int title, int hint) {
		super(context, title, hint);
		this.fragment = fragment;
	}

	@Override
	protected boolean OnOKAction(String newAlias) {
		// A null or empty entry is stored as "", so getName falls back to the id and start time.
		if (newAlias != null && newAlias.length() > 0){
			fragment.Data.setAlias(newAlias);
		}
		else{
			fragment.Data.setAlias("");
		}
		fragment.updateView();
		return true;
	}

}
