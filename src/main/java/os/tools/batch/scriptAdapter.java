/*
 * Each row comes from the base ArrayAdapter, which inflates or reuses the row view, and getView
 * then rewrites one TextView in it with the script's alias and a colour taken from its exit code.
 */
package os.tools.batch;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** Scripts of a log: alias, green when it ended with 0, red otherwise */
class scriptAdapter extends ArrayAdapter<script> {
	private final int mTextViewResourceId;

	public scriptAdapter(Context context, int resource, int textViewResourceId, List<script> objects) {
		super(context, resource, textViewResourceId, objects);
		// Kept so that getView can find the same TextView the base class fills.
		mTextViewResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class reuses convertView when given and fills the text with the item's
		// toString(), which the next lines replace.
		View view = super.getView(position, convertView, parent);
		script item = getItem(position);
		TextView alias = (TextView) view.findViewById(mTextViewResourceId);
		alias.setText(item.getAlias());
		// Any nonzero exit code, negative ones too, turns red.
		alias.setTextColor(item.getExitCode() == 0 ? Color.GREEN : Color.RED);
		return view;
	}
}
