/*
 * A labelled icon: it inflates a layout holding a text view and an icon view into itself, and
 * passes image, label and label-visibility calls on to them. The flag selector builds its option
 * rows from it.
 */
package os.tools.manager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import os.tools.scriptmanager.R;

public class scriptOption extends LinearLayout {


	TextView text;
	ImageView icon;

	public scriptOption(Context context) {
		super(context);
		init(context);
	}
	
	public scriptOption(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Both constructors call this, so text and icon are set before any setter can run.
	 */
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.scriptoption, this);
		text = (TextView) view.findViewById(R.id.text);
		icon = (ImageView) view.findViewById(R.id.icon);
	}
	
	public void setImageResource(int id) {
		icon.setImageResource(id);
	}

	public void setText(int id) {
		text.setText(id);
	}

	public void setTextVisibility(int i) {
		text.setVisibility(i);
	}
}
