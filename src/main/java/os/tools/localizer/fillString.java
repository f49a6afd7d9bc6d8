/*
 * A modal dialog for editing one translation record: it shows the default text, takes the local
 * text, and reports Save, Skip, Close or Delete back to the localizator, which moves on to the
 * next entry or dismisses the dialog. Save is enabled only while the edit field is non-empty. The
 * edit field's height and the dialog's width are sized from the default text.
 */
package os.tools.localizer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import os.tools.scriptmanager.R;
import os.tools.utils.Misc;
import os.tools.utils.floatingDialog;

public class fillString extends floatingDialog
  implements  DialogInterface.OnClickListener, TextWatcher {
	private static final String LOG_TAG = fillString.class.getName();
	final localizator parent;
	final EditText local;
	final TextView defecto;
	final Button delete;
	private final localizator.transRecord Record;
	
	public fillString(localizator parent, localizator.transRecord record) {
		super(parent);
		this.Record=record;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		LinearLayout myView = (LinearLayout) inflater.inflate(R.layout.localiztornewentry, null);
		
		local = (EditText) myView.findViewById(R.id.local);
		defecto = (TextView) myView.findViewById(R.id.defecto);
		delete = (Button) myView.findViewById(R.id.delete);
		setTitle(parent.getString(R.string.tag)+" "+Record.id);
		defecto.setText(Record.defecto);
		// The watcher is attached before the stored text is filled in, so a prefilled value also
		// passes through onTextChanged.
		local.addTextChangedListener(this);
		if (Record.local!=null && Record.local.length() > 0) {
			local.setText(Record.local);
		}
		this.parent=parent;
		setViewMeasuring(myView);
		setNegativeButton(R.string.close,this);
		setPositiveButton(R.string.save,this);
		setNeutralButton(R.string.skip,this);
		// Delete is shown only when the record already has local text.
		delete.setVisibility(Record.hasLocaltext()?View.VISIBLE:View.GONE);
		delete.setOnClickListener(this);
		
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		local.setMinWidth(wm.getDefaultDisplay().getWidth());
		
		// One line per newline plus one: a default text with two newlines gives a three-line,
		// multi-line field.
		int lines = Misc.countOccurrences(Record.defecto, '\n')+1;

		local.setSingleLine(lines <= 1);
		local.setMinLines(lines);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int way) {
		if (way == DialogInterface.BUTTON_POSITIVE) {
			saveNewText();
		} else if (way == DialogInterface.BUTTON_NEUTRAL) {
			parent.translateSkip();
		} else if (way == DialogInterface.BUTTON_NEGATIVE) {
			parent.removeTranslateDialog();
		} 
	}



	private void saveNewText() {
		localizerPreferences.saveNewText(getContext(),Record, local.getText().toString());
		parent.translateNext();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

    	Log.i(LOG_TAG, "onCreate");
	    super.onCreate(savedInstanceState);

  	    View layout = findViewById(R.id.root_view);
  	    
  	    // Measuring with unspecified bounds gives the default text's natural width; the dialog
  	    // then takes the largest of that, the minimum width and 250dp.
  	    defecto.measure(0, 0);
  	    
  	    int max = Math.max(defecto.getMeasuredWidth(), getMinWidthPX());
  	    
  	    Log.i(LOG_TAG, "max " + max+ " "+Misc.getDipToPixel(getContext(),250));
  	    max = Math.max(max, Misc.getDipToPixel(getContext(),250));
  	    
  	    Log.i(LOG_TAG, "es " + max);
 
  	    layout.setMinimumWidth(max);  	    
  	    // Not cancelable, so the dialog closes only through its buttons.
  	    setCancelable(false);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		setButtonEnabled(DialogInterface.BUTTON_POSITIVE,local.getText().toString().length()>0);
	}

	@Override
	public boolean onClickCustom(View view) {
		if (view.getId() == R.id.delete) {
			localizerPreferences.deleteText(getContext(), Record);							
			parent.removeTranslateDialog();
			return true;
		} 
		return false;
	}

	@Override
	public void show() {
		Log.i(LOG_TAG, "Show");
		super.show();
	}
}
