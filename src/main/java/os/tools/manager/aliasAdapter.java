/*
 * Array adapter for string rows that paints one chosen row orange and every other row transparent.
 */
package os.tools.manager;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

class aliasAdapter extends ArrayAdapter{

	/**
	 * -1 matches no position, so nothing is highlighted.
	 */
	int selected = -1;

	public aliasAdapter(Context context, int textViewResourceId, String[] objects) {
		super(context, textViewResourceId, objects);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		// Each row gets its background reset, because recycled views keep their previous color.
		if (position == selected)
			view.setBackgroundColor(0xf0ffa500);
		else
			view.setBackgroundColor(Color.TRANSPARENT);

		return view;
	}

	public void setSelected(int position){
		// Clamps an index that is too large: with 3 items, setSelected(7) stores 2.
		this.selected = position > getCount() - 1?getCount() - 1:position;
	}
}
