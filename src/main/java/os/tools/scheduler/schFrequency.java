/*
 * Packs and unpacks a schedule's frequency fields in one long through two private bit helpers, get
 * and set, which every accessor calls with its field's shift and width. The static methods take
 * and return the long and hold no state, so callers can keep the value in a database column. The
 * instance setters apply the same static methods to the held value. getRepeatStr turns a packed
 * value into the text line shown for a schedule, using string resources.
 */
package os.tools.scheduler;

import android.content.Context;

import os.tools.scriptmanager.R;

/**
 * A schedule's frequency packed in one long, so 0 is inactive, weekly, 0:00, no stop, no repeat
 * and no day enabled. Bits 0-10 start and 11-21 stop (minutes since midnight, stop 0 = no end),
 * 22-37 repeat minutes (0 = none), 38-42 day of month, 43-54 the enabled week days (0..6 =
 * Monday..Sunday) or months (0..11 = January..December), 55 activated, 56 monthly.
 */
public class schFrequency {
	/**
	 * Each constant is a field's lowest bit, and the width passed at each call is the gap to the
	 * next field.
	 */
	private static final int START = 0;
	private static final int STOP = 11;
	private static final int REPEAT = 22;
	private static final int DAY = 38;
	private static final int DAYMONTH = 43;
	private static final int ACTIVATED = 55;
	private static final int MONTHLY = 56;

	private long value;

	public schFrequency(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	private static int get(long f, int shift, int bits) {
		return (int) ((f >> shift) & ((1L << bits) - 1));
	}

	private static long set(long f, int shift, int bits, long v) {
		// The mask drops any bits of v above the field's width, so an oversized value cannot spill
		// into the next field: a repeat of 70000 minutes keeps only its low 16 bits, which is
		// 4464.
		long mask = ((1L << bits) - 1) << shift;
		return (f & ~mask) | ((v << shift) & mask);
	}

	public static int getStartTime(long f) {
		return get(f, START, 11);
	}

	public static int getStopTime(long f) {
		return get(f, STOP, 11);
	}

	public static int getRepeatMinutes(long f) {
		return get(f, REPEAT, 16);
	}

	public static int getDay(long f) {
		return get(f, DAY, 5);
	}

	public static boolean getEnabledDayMonth(long f, int idx) {
		return get(f, DAYMONTH + idx, 1) != 0;
	}

	public static boolean isActivated(long f) {
		return get(f, ACTIVATED, 1) != 0;
	}

	public static boolean isMonthly(long f) {
		return get(f, MONTHLY, 1) != 0;
	}

	public static long setHourMinuteStart(int hour, int minute, long f) {
		// 9:30 is stored as 570; 11 bits hold up to 2047, so every time of day up to 23:59 (1439)
		// fits.
		return set(f, START, 11, hour * 60 + minute);
	}

	public static long setHourMinuteStop(int hour, int minute, long f) {
		return set(f, STOP, 11, hour * 60 + minute);
	}

	public static long setRepeatMinutes(long f, int minutes) {
		return set(f, REPEAT, 16, minutes);
	}

	public static long setDay(long f, int day) {
		return set(f, DAY, 5, day);
	}

	public static long setEnabledDayMonth(long f, int idx, boolean enabled) {
		// An index of 0..11 keeps the bit inside bits 43-54.
		return set(f, DAYMONTH + idx, 1, enabled ? 1 : 0);
	}

	public static long setActivated(long f, boolean activated) {
		return set(f, ACTIVATED, 1, activated ? 1 : 0);
	}

	public static long setMonthly(long f, boolean monthly) {
		return set(f, MONTHLY, 1, monthly ? 1 : 0);
	}

	/** e.g. 570 gives 9:30 */
	public static String getStrTime(int minutes) {
		// Minutes below ten get a leading zero, so 545 gives 9:05.
		return (minutes / 60) + ":" + (minutes % 60 < 10 ? "0" : "") + (minutes % 60);
	}

	/**
	 * The whole frequency as text: the enabled days (or day of month and months), then the time
	 * or the repeat window.
	 */
	public static String getRepeatStr(Context context, long f) {
		String[] names = context.getResources().getStringArray(isMonthly(f) ? R.array.schmonths : R.array.schdays);
		String days = "";
		// Only as many enabled bits are read as the resource array has names.
		for (int i = 0; i < names.length; i++) {
			if (getEnabledDayMonth(f, i))
				days += (days.length() > 0 ? ", " : "") + names[i];
		}
		// When no bit is enabled, the once text is used; in monthly mode the day of month is put
		// in front of the joined months.
		if (days.length() == 0)
			days = context.getString(R.string.schonce);
		else if (isMonthly(f))
			days = context.getString(R.string.schdayofmonth, getDay(f), days);
		String time;
		if (getRepeatMinutes(f) > 0)
			time = context.getString(R.string.schrepeat, getRepeatMinutes(f), getStrTime(getStartTime(f)),
					getStopTime(f) != 0 ? getStrTime(getStopTime(f)) : "-");
		else
			time = context.getString(R.string.schat, getStrTime(getStartTime(f)));
		return days + " " + time;
	}

	public void setHourMinuteStart(int hour, int minute) {
		value = setHourMinuteStart(hour, minute, value);
	}

	public void setHourMinuteStop(int hour, int minute) {
		value = setHourMinuteStop(hour, minute, value);
	}

	public void setRepeatMinutes(int minutes) {
		value = setRepeatMinutes(value, minutes);
	}

	public void setDay(int day) {
		value = setDay(value, day);
	}

	public void setEnabledDayMonth(int idx, boolean enabled) {
		value = setEnabledDayMonth(value, idx, enabled);
	}

	public void setMonthly(boolean monthly) {
		value = setMonthly(value, monthly);
	}
}
