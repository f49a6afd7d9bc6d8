/*
 * Models one scheduled job: a stored id, an optional alias, a list of script references, and a
 * single long holding all of its timing, which is read and updated only through schFrequency
 * helpers. scheduleBatch cancels the alarm for this id and, if the schedule is active, computes
 * the next run with the weekly or monthly routine. It then arms an RTC_WAKEUP alarm that reaches
 * scheduleBroadcastReceiver. When the call comes from a fired alarm (launch true), a schedule with
 * nothing left to repeat turns itself off and saves itself through schedulerDB. scriptIdPair is a
 * parcelable reference to a stored script by id and alias. Schedules sort by alias, then by their
 * id-and-start-time name.
 */
package os.tools.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import os.tools.batch.multiScriptsLauncher;
import os.tools.filterscript.configScript;
import os.tools.utils.SMsg;

public class schedule implements Comparable{
	/**
	 * Holds scriptIdPair elements, sorted by alias in the constructor and in addScript.
	 */
	private List scripts;
	private String alias;
	/**
	 * Start time, stop time, repeat interval, enabled weekdays or months, the monthly flag and the
	 * activation flag all live in this one value.
	 */
	private long frequency;
	private long id;
	
	@Override
	@SuppressWarnings("unchecked")
	public int compareTo(Object another) {
		// Bridges the raw Comparable to the typed overload; a non-schedule argument throws
		// ClassCastException.
		return compareTo((schedule) another);
	}
	
	public schedule(long id, long frequency, String alias, List scripts){
		this.id = id;
		this.frequency = frequency;
		this.alias = alias;
		this.scripts = scripts;
		// Sorts the caller's list in place, so every element must be a scriptIdPair.
		Collections.sort(this.scripts);
	};
	
	public schedule() {
		this(0, 0, "", new Vector());
	}
	
	public List getScripts(){
		return scripts;
	}
	
	/**
	 * Resolves each pair into a loaded configScript; pairs whose getScript returns null are
	 * dropped, so the result can be shorter than getScripts().
	 */
	public ArrayList getScripts(Context context) {
		ArrayList ret = new ArrayList();
		for (Iterator i = getScripts().iterator(); i.hasNext();)
		{
			configScript c = ((scriptIdPair) i.next()).getScript(context);
			if (c != null) ret.add(c);
		}
		return ret;
	}

	/**
	 * Times are minutes since midnight, as the scheduling code splits them with /60 and %60; for
	 * example, 570 is 9:30.
	 */
	public int getStartTime(){
		return schFrequency.getStartTime(frequency);
	}
	
	public int getStopTime(){
		return schFrequency.getStopTime(frequency);
	}
	
	public int getDay(){
		return schFrequency.getDay(frequency);
	}
	
	public schFrequency getFrequencyObj() {
		return new schFrequency(frequency);
	}
	
	public long getFrequencyValue() {
		return frequency;
	}
	private int getRepeat(){
		return schFrequency.getRepeatMinutes(frequency);
	}
	
	public String getRepeatStr(Context context){
		return schFrequency.getRepeatStr(context,frequency);
	}

	public void setHourMinuteStart(int hour, int minute){
		frequency = schFrequency.setHourMinuteStart(hour, minute, frequency);
	}
	
	public  void setHourMinuteStop(int hour, int minute) {
		frequency = schFrequency.setHourMinuteStop(hour, minute, frequency);
	}

	public  void setEnabledDayMonth(int day, boolean enabled) {
		frequency =  schFrequency.setEnabledDayMonth(frequency,  day, enabled);
	}
	
	public long getId(){
		return id;
	};
	
	public void addScript(scriptIdPair script){
		scripts.add(script);
		Collections.sort(scripts);
	}
	
	public void deleteScript(long id){
		for (int pos = 0; pos < scripts.size(); pos++){
			if (((scriptIdPair) scripts.get(pos)).id == id){
				scripts.remove(pos);
				// Steps back after a removal because the next element has shifted into pos; this
				// lets consecutive entries with the same id all be removed.
				pos--;
			}
		}
	}
	
	public void setScripts(List scripts){
		this.scripts = scripts;
	}
	
	public void setAlias(String alias){
		this.alias = alias;
	}
	
	public String getAlias(){
		return alias;
	}
	
	public CharSequence getName(){
		// An empty alias falls back to "id: start time".
		return (alias != null && alias.length() > 0) ? alias : getNameWOAlias();
	}
	
	public void setFrequency(schFrequency frequency){
		this.frequency = frequency.getValue();
	}
	
	public void setActivated(boolean activated){
		frequency = schFrequency.setActivated(frequency,activated);
	}
	
	public boolean isActivated(){
		return schFrequency.isActivated(frequency);
	}
	
	public boolean isMonthly(){
		return schFrequency.isMonthly(frequency);
	}
	
	private PendingIntent getBasePendingIntent(Context context) {
		Intent intent = new Intent(context, scheduleBroadcastReceiver.class);
		// PendingIntent matching compares the action, so using the id here gives each schedule its
		// own alarm; the receiver parses the id back out of the action.
		intent.setAction("" + id);
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}
	
	/** The next run as a save sets it, or null when inactive. */
	public Calendar getNextRun(Context context) {
		if (!isActivated()) return null;
		return isMonthly() ? scheduleBatchMonthly(context, false) : scheduleBatchWeekly(context, false);
	}

	public void deleteBatch(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getBasePendingIntent( context));
	}
	
	/**
	 * launch is true only when the call comes from a fired alarm; then one-shot schedules are
	 * deactivated instead of being pushed to a later date.
	 */
	public void scheduleBatch(Context context,  boolean launch) {
		PendingIntent pendIntBase = getBasePendingIntent( context);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The alarm is cancelled first, so an inactive schedule, or one that just deactivated
		// itself, keeps no pending alarm.
		am.cancel(pendIntBase);
		Calendar nextRun = null;
		if (isActivated()){
			if (isMonthly())
				nextRun = scheduleBatchMonthly(context,launch);
			else
				nextRun = scheduleBatchWeekly(context,launch);
		}
		
		if (nextRun != null){
			am.set(AlarmManager.RTC_WAKEUP, nextRun.getTimeInMillis(), pendIntBase);
			
		}
	}
	
	/**
	 * Returns the next weekday-based run, starting from today at the start time; a stop time of 0
	 * means there is no upper bound today.
	 */
	private Calendar scheduleBatchWeekly(Context context,  boolean launch) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		Calendar stop = null;
		if (getStopTime() != 0){
			stop = Calendar.getInstance();
			stop.clear();
			stop.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), getStopTime() / 60, getStopTime() % 60, 0);
		}
		Calendar start = Calendar.getInstance();
		start.clear();
		start.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), getStartTime() / 60, getStartTime() % 60, 0);
		//First thing, check if any day is enabled...
		int enabledDay = 0;
		// Leaves enabledDay at the first enabled weekday index (Monday is 0), or at 7 when none is
		// enabled.
		for (enabledDay = 0; enabledDay < 7 && !schFrequency.getEnabledDayMonth(frequency,enabledDay); enabledDay++){
			
		}

		if (enabledDay >= 7){
			//No days configured. Schedule at the next repeat time today; past today, disable it (launch == true) or move to tomorrow's start time (launch == false)
			int repeat= getRepeat();
			if (repeat > 0){
				//1- advance start time to the next date matching repeat
				while (start.before(now)){
					start.add(Calendar.MINUTE,repeat);
				}
				//Check if the new day of month is the same as now
				if (start.get(Calendar.DATE) != now.get(Calendar.DATE) || (stop != null && start.after(stop))){
					if (launch){
						//We already have launched this batch today, disable it
						setActivated(false);
						save(context);
						start = null;
					}
					else{
						//Not fired by the alarm: schedule it at tomorrow's start time
						start.clear();
						// A day of DAY_OF_MONTH+1 relies on lenient Calendar to roll over the
						// month end.
						start.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)+1, getStartTime() / 60, getStartTime() % 60, 0);	
					}
				}	
			}
			else{
				if (launch){
					//Only launch once! Deactivate it.
					setActivated(false);
					save(context);
					start = null;
				}
				else{
					//Check if we are behind start time
					if (start.before(now))
						start.add(Calendar.DATE, 1);
				}
			}
		}
		else{
			//There is at least 1 day of the week enabled. We look for the next possible execution
			int actualDay = getIdxOfWeek(now.get(Calendar.DAY_OF_WEEK));
			//First option: the next execution is today, or later we will find a day
			if (schFrequency.getEnabledDayMonth(frequency,actualDay)){
				int repeat = getRepeat();
				if (repeat > 0){
					//Advance start to the next date matching repeat, find the new date
					while (start.before(now)){
						start.add(Calendar.MINUTE,repeat);
					}
					//Check whether the next run still falls inside today's time window
					if (start.get(Calendar.DATE) != now.get(Calendar.DATE) || (stop != null && start.after(stop))){
						//Out of bounds... it may be scheduled for the next enabled day, or the same day next week!
						//Reset to today start
						start.clear();
						start.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), getStartTime() / 60, getStartTime() % 60, 0);	
						//And now search the next day
						int day;
						//Find the enabled day cycling through the week, e.g. if sunday and monday are configured and we are firing from sunday, 1 will be returned
						for (day = 1; day < 8 && !schFrequency.getEnabledDayMonth(frequency,(day + actualDay) % 7); day++){}
						start.add(Calendar.DATE, day );
					}
				}
				else{
					//Fixed time... do we exceed our time? then launch at next enabled day
					if (start.before(now)){
						int day;
						for (day = 1; day < 8 && !schFrequency.getEnabledDayMonth(frequency,(day + actualDay) % 7); day++){}
						start.add(Calendar.DATE, day );
					}
				}
			}
			else{
				int day;
				// Today is disabled, so day ends at 1 or more and the start time is not compared
				// with now.
				for (day = 0; day < 7 && !schFrequency.getEnabledDayMonth(frequency,(day + actualDay) % 7); day++){}
				start.add(Calendar.DATE,day);
			}
		}
		return start;
	}
	
	
	
	/**
	 * Returns the next run on day getDay() of an enabled month; months are indexed 0 to 11 through
	 * the same enabled flags that the weekly code uses for weekdays.
	 */
	private Calendar scheduleBatchMonthly(Context context,  boolean launch) { 

		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		Calendar start = Calendar.getInstance();
		start.clear();
		start.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), getDay(), getStartTime() / 60, getStartTime() % 60, 0);
		int actualMonth = now.get(Calendar.MONTH);
		
		int enabledMonth = 0;
		for (enabledMonth = 0; enabledMonth < 12 && !schFrequency.getEnabledDayMonth(frequency,enabledMonth); enabledMonth++){
			
		}
		// No month is enabled and the alarm has just fired, so the schedule runs only once.
		if (enabledMonth >= 12 && launch){
			//Only launch once! Deactivate it.
			setActivated(false);
			save(context);
			start = null;
		}
		else{
			int incMonth = 0;
			if (enabledMonth < 12){
				int actualIdxMonth = getIdxOfMonth(actualMonth);
				// This month's run has already passed, so the search starts from next month.
				if (start.before(now)){
					incMonth = 1;
				}
				// For example, in April (index 3) with only April enabled and the run already
				// passed, the loop ends at incMonth 12, since (12+3)%12=3, which is next April.
				while (incMonth <= 12 && !schFrequency.getEnabledDayMonth(frequency,(incMonth + actualIdxMonth) % 12)){
					incMonth += 1;
				}
				if (incMonth > 12){
					//Cannot happen, at least one month is enabled
					throw new RuntimeException("Out of bounds");
				}
			}
			else{
				// With no month enabled and no launch, the run is this month's date, or next
				// month's if that date has passed.
				if (start.before(now)) incMonth += 1;
			}
			start.add(Calendar.MONTH,incMonth);	
		}
		
		return start;
		}
	
	public void setId(long id) {
		this.id = id;
	}

	public void save(Context context) {
		schedulerDB.putSchedule(context, this);
	}

	/**
	 * Calendar month constants already run from 0 to 11, so valid months map to themselves and
	 * anything else gives -1.
	 */
	private int getIdxOfMonth(int monthConstant){
		int ret = -1;
		switch (monthConstant){
		case Calendar.JANUARY:
			ret = 0;
			break;
		case Calendar.FEBRUARY:
			ret = 1;
			break;
		case Calendar.MARCH:
			ret = 2;
			break;
		case Calendar.APRIL:
			ret = 3;
			break;
		case Calendar.MAY:
			ret = 4;
			break;
		case Calendar.JUNE:
			ret = 5;
			break;
		case Calendar.JULY:
			ret = 6;
			break;
		case Calendar.AUGUST:
			ret = 7;
			break;
		case Calendar.SEPTEMBER:
			ret = 8;
			break;
		case Calendar.OCTOBER:
			ret = 9;
			break;
		case Calendar.NOVEMBER:
			ret = 10;
			break;
		case Calendar.DECEMBER:
			ret = 11;
			break;
		}
		return ret;
	}
	
	/**
	 * Maps Calendar's SUNDAY=1 to SATURDAY=7 numbering onto Monday=0 to Sunday=6, which is the
	 * index the enabled weekday flags use.
	 */
	private int getIdxOfWeek(int dayConstant){
		int ret = -1;
		switch (dayConstant){
		case Calendar.MONDAY:
			ret = 0;
			break;
		case Calendar.TUESDAY:
			ret = 1;
			break;
		case Calendar.WEDNESDAY:
			ret = 2;
			break;
		case Calendar.THURSDAY:
			ret = 3;
			break;
		case Calendar.FRIDAY:
			ret = 4;
			break;
		case Calendar.SATURDAY:
			ret = 5;
			break;
		case Calendar.SUNDAY:
			ret = 6;
			break;
		}
		return ret;
	}

	
	public void queueJobToExecute(Context context){
		// Hands this schedule's id to the batch launcher, tagged with a SM_LAUNCHER=SCHEDULER
		// environment entry.
		multiScriptsLauncher.addEvent(context, true, new String[]{"SM_LAUNCHER=SCHEDULER"},  id, false);
	}

	private String getNameWOAlias() {
		int start = schFrequency.getStartTime(frequency);
		return id +": " + schFrequency.getStrTime(start);
	}
	
	
	public static class scriptIdPair implements Parcelable,Comparable<scriptIdPair>{
		public long id;
		private String alias;
		protected static final String LOG_TAG = scriptIdPair.class.getName();
		
		public scriptIdPair(long id, String alias){
			this.id = id;
			this.alias = alias;
		}
	    /** Parcelable API */
	    public int describeContents() {
	        return 0;
	    }
	    
		/**
		 * The read order, alias then id, must match writeToParcel.
		 */
		public scriptIdPair(Parcel input){
			alias = input.readString();
			id = input.readLong();
		}
		/** Parcelable API */
	    public void writeToParcel(Parcel dest, int flags) {     
	    	dest.writeString(alias);        
	        dest.writeLong(id);
	       }

	    @SuppressWarnings("unchecked")
		public static final Creator CREATOR
	    	= new Creator() {
	    	public scriptIdPair createFromParcel(Parcel in) {
	    		return new scriptIdPair(in);
	    	}

	    	public scriptIdPair[] newArray(int size) {
	    		return new scriptIdPair[size];
	    	}
	    };
	    public ArrayList getLongArray(long[] ids){
	    	ArrayList ret = new ArrayList();
	    	for (long id:ids){
	    		ret.add(id);
	    	}
	    	return ret;
	    }
		public void setId(long id) {
			this.id = id;
		}
		public String getAlias() {
			return alias;
		}
		/**
		 * A null alias sorts after a non-null one.
		 */
		public int compareTo(scriptIdPair another) {
			if (alias != null && another.alias != null){
				return alias.compareTo(another.alias);
			}
			else{
				return alias != null ? -1 : 1;
			}
		}
		public configScript getScript(Context context) {
			configScript ret = null;
			// Any construction failure is logged and gives null, which getScripts(Context) then
			// skips.
			try	{
				ret = new configScript (id, context);
				if (ret != null) ret.setAlias(alias);
			}
			catch (Exception ex) {
				SMsg.i(LOG_TAG, "Exception retrieving schedule script: " + ex.toString());
			}
			return ret;
		}
		
	}

	public int compareTo(schedule another) {
		if (alias != null && alias.length() > 0 && another.alias != null && another.alias.length() > 0){
			return alias.compareTo(another.alias);
		}
		else{
			// Aliased schedules come before unaliased ones; two unaliased schedules compare their
			// fallback names as strings, so "10: ..." sorts before "9: ...".
			return alias != null && alias.length() > 0 ? -1 : another.alias != null && another.alias.length() > 0 ? 1 : this.getNameWOAlias().compareTo(another.getNameWOAlias());
		}
	}
}
