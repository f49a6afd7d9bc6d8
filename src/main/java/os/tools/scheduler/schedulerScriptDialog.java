/*
 * Script dialog that saves a chosen file as a script and then adds the saved script to the
 * schedule being edited.
 */
package os.tools.scheduler;

import android.os.Bundle;

import os.tools.manager.externalROModifierIface;
import os.tools.manager.scriptDialog;
import os.tools.scriptmanager.R;

class schedulerScriptDialog extends scriptDialog {
	final private schedulerNewFragment fragment;
	schedulerScriptDialog( schedulerNewFragment fragment, externalROModifierIface callingActivity, String filename) {
		super(callingActivity, filename);
		this.fragment = fragment;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 // Relabels the run button as "use", since here it attaches the script instead of running
		 // it.
		 run.setText(R.string.use);
	}

    @Override
    protected void run() {
    	// The script is added only when save succeeds, using the id and alias of the saved record.
    	if (save()) fragment.addScript(data.getId(),  data.getAlias());
	}
}
