/*
 * Fills the schedule list rows from schedule objects and passes a tap to the owning fragment with
 * the schedule's id.
 */
package os.tools.scheduler;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

import os.tools.scriptmanager.R;

/** Rows of the schedule list: name, frequency and next run (or inactive); a tap opens the schedule in the editor. */
class schedulerAdapter extends ArrayAdapter {
	final private schedulerActivityFragment fragment;

	schedulerAdapter(schedulerActivityFragment fragment, Context context, int layout, List scheds) {
		super(context, layout, scheds);
		this.fragment = fragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The super call inflates or reuses the row and sets its default text, which setText then
		// replaces.
		TextView view = (TextView) super.getView(position, convertView, parent);
		final schedule sched = (schedule) getItem(position);
		// When the next run is null, the row shows the inactive text instead of a date.
		Calendar next = sched.getNextRun(getContext());
		view.setText(sched.getName() + "\n" + sched.getRepeatStr(getContext()) + "\n" + (next == null
				? getContext().getString(R.string.schinactive)
				: getContext().getString(R.string.schnext, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(next.getTime()))));
		// The listener is set again on each bind, so a reused row opens the schedule it now shows.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.launchSchedule(getContext(), sched.getId());
			}
		});
		return view;
	}
}
