/*
 * Shows a dialog that edits one schedule frequency in place. The constructor reads the packed
 * value once through the static schFrequency helpers. It uses that value to fill a weekly/monthly
 * choice, a day field, a repeat field, two 24-hour time pickers and twelve check boxes, and
 * switching the monthly button re-labels those boxes. Only OK writes the widgets back into the
 * same schFrequency object, passes it to the fragment's schedule data and refreshes the fragment's
 * view; either button closes the dialog.
 */
package os.tools.scheduler;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TimePicker;

import os.tools.scriptmanager.R;

/**
 * Edits a schFrequency: weekly days, or the day of month and months, the start and stop time and
 * the repeat minutes. OK hands it to the schedule being edited.
 */
class frequencyDialog extends Dialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	final private schedulerNewFragment fragment;
	final private schFrequency freq;
	private RadioButton monthly;
	private EditText day;
	private EditText repeat;
	private TimePicker start;
	private TimePicker stop;
	/**
	 * The same twelve boxes serve as week days or as months; showDaysMonths hides any past the
	 * label array.
	 */
	private final CheckBox[] daysMonths = new CheckBox[12];

	frequencyDialog(schedulerNewFragment fragment, Context context, schFrequency freq, String title) {
		super(context);
		this.fragment = fragment;
		this.freq = freq;
		setTitle(title);
		setContentView(R.layout.frequencydialog);
		long f = freq.getValue();
		monthly = (RadioButton) findViewById(R.id.monthly);
		((RadioButton) findViewById(R.id.weekly)).setChecked(!schFrequency.isMonthly(f));
		monthly.setChecked(schFrequency.isMonthly(f));
		day = (EditText) findViewById(R.id.day);
		// A stored day below 1 shows as 1.
		day.setText("" + Math.max(1, schFrequency.getDay(f)));
		repeat = (EditText) findViewById(R.id.repeat);
		repeat.setText("" + schFrequency.getRepeatMinutes(f));
		start = setTime(R.id.starttime, schFrequency.getStartTime(f));
		stop = setTime(R.id.stoptime, schFrequency.getStopTime(f));
		LinearLayout list = (LinearLayout) findViewById(R.id.daysmonths);
		for (int i = 0; i < 12; i++) {
			daysMonths[i] = new CheckBox(context);
			daysMonths[i].setChecked(schFrequency.getEnabledDayMonth(f, i));
			list.addView(daysMonths[i]);
		}
		showDaysMonths();
		monthly.setOnCheckedChangeListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	/**
	 * Times are minutes from midnight: 605 shows as 10:05.
	 */
	private TimePicker setTime(int id, int minutes) {
		TimePicker picker = (TimePicker) findViewById(id);
		picker.setIs24HourView(true);
		picker.setCurrentHour(minutes / 60);
		picker.setCurrentMinute(minutes % 60);
		return picker;
	}

	/** Week days (the first 7 bits) or months (all 12), and the day of month when monthly. */
	private void showDaysMonths() {
		String[] names = getContext().getResources().getStringArray(monthly.isChecked() ? R.array.schmonths : R.array.schdays);
		for (int i = 0; i < 12; i++) {
			daysMonths[i].setVisibility(i < names.length ? View.VISIBLE : View.GONE);
			if (i < names.length)
				daysMonths[i].setText(names[i]);
		}
		findViewById(R.id.daylayout).setVisibility(monthly.isChecked() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		showDaysMonths();
	}

	/**
	 * Blank or non-numeric text reads as 0.
	 */
	private static int getNumber(EditText text) {
		try {
			return Integer.parseInt(text.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
			freq.setMonthly(monthly.isChecked());
			// The day is clamped to 1-31, so 0 from bad text becomes 1 and 45 becomes 31.
			freq.setDay(Math.max(1, Math.min(31, getNumber(day))));
			freq.setHourMinuteStart(start.getCurrentHour(), start.getCurrentMinute());
			freq.setHourMinuteStop(stop.getCurrentHour(), stop.getCurrentMinute());
			freq.setRepeatMinutes(getNumber(repeat));
			// All twelve flags are written, including the boxes hidden in weekly mode, which keep
			// their last checked state.
			for (int i = 0; i < 12; i++)
				freq.setEnabledDayMonth(i, daysMonths[i].isChecked());
			fragment.Data.setFrequency(freq);
			fragment.updateView();
		}
		// Cancel reaches only this line, so freq is left unchanged.
		dismiss();
	}
}
