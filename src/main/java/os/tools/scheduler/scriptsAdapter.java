package os.tools.scheduler;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** The schedule's scripts; it wraps the schedule's own list, so add() changes the schedule. */
class scriptsAdapter extends ArrayAdapter {

	scriptsAdapter(schedulerNewFragment fragment, Context context, int layout, List scripts) {
		super(context, layout, scripts);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(((schedule.scriptIdPair) getItem(position)).getAlias());
		return view;
	}
}
