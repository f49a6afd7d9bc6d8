/*
 * Handles a long press on a script row in the schedule editor by deleting that script from the
 * fragment's schedule data.
 */
package os.tools.scheduler;

import android.view.View;
import android.widget.AdapterView;

/** A long press removes the script from the schedule being edited. */
class scriptLongClickListener implements AdapterView.OnItemLongClickListener {
	final private schedulerNewFragment fragment;

	scriptLongClickListener(schedulerNewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		fragment.Data.deleteScript(((schedule.scriptIdPair) parent.getItemAtPosition(position)).id);
		// The list is redrawn after the removal, and returning true consumes the press.
		fragment.updateView();
		return true;
	}
}
