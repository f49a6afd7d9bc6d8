/*
 * Tests the scheduler under Robolectric, with the local clock pinned to 10:00:30 by replacing the
 * default time zone. With that fixed, at() yields exact expected alarm times. Helpers build
 * frequency values through schFrequency, write shell scripts and register them in configScriptDB,
 * store schedules in schedulerDB, and find a schedule's alarm by matching its pending intent's
 * action to the id. The tests drive the list and editor screens, fire alarms into the batch
 * service, check one-shot and boot behaviour, and assert next-alarm times for weekly and monthly
 * rules. tearDown restores the original zone so later tests see the real clock.
 */
package os.tools.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

import os.tools.batch.batchListActivity;
import os.tools.batch.multiScriptsLauncher;
import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.scriptmanager.R;

/** The scheduler: its screens, its alarms as the rules give them, and the batch an alarm runs. */
@RunWith(RobolectricTestRunner.class)
public class schedulerTest {
	Context ctx;
	TimeZone zone;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// Marked mounted so code that checks external storage proceeds.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		zone = TimeZone.getDefault();
		// Every expected time below depends on this: now reads as 10:00:30 local, so a 9:00 start
		// has passed today and a 12:00 one has not.
		localNow(false);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/** Shifts the local clock to 10:00:30 today, or on the last day of the nearest month. */
	static void localNow(boolean lastDayOfMonth) {
		// The offset is the target wall time, read in UTC, minus the real now, so real now plus
		// the offset shows that wall time. Example: at 23:40:00 UTC the target is 10:00:30 the
		// same day, an offset of -13h39m30s. When moved to a month's last day the date moves at
		// most about sixteen days, about 1.4e9 ms, which still fits the int cast.
		long now = System.currentTimeMillis();
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(now);
		if (lastDayOfMonth) {
			// Before the 15th the previous month's end is closer than this month's.
			if (c.get(Calendar.DAY_OF_MONTH) < 15)
				c.add(Calendar.MONTH, -1);
			c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		}
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 30);
		c.set(Calendar.MILLISECOND, 0);
		TimeZone.setDefault(new SimpleTimeZone((int) (c.getTimeInMillis() - now), "test"));
	}

	/** local time in days from today (or months, when monthly) at h:m */
	static long at(int field, int amount, int h, int m) {
		// getInstance() uses the default zone set by localNow, so at(Calendar.DATE, 1, 9, 0) is
		// tomorrow 9:00:00.000 local.
		Calendar c = Calendar.getInstance();
		c.add(field, amount);
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** Monday..Sunday = 0..6 of the day `days` from today */
	static int weekday(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		// DAY_OF_WEEK runs Sunday=1 to Saturday=7; adding 5 mod 7 maps Monday 2 to 0 and Sunday 1
		// to 6.
		return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	/** an active frequency: start, stop (minutes), repeat minutes and the enabled days/months */
	static long freq(int start, int stop, int repeat, int... daysMonths) {
		long f = schFrequency.setActivated(0, true);
		// Minutes are split into hour and minute, so 600 becomes 10:00 and 570 becomes 9:30; a
		// repeat of 0 and stop of 0 mean one run at the start time.
		f = schFrequency.setHourMinuteStart(start / 60, start % 60, f);
		f = schFrequency.setHourMinuteStop(stop / 60, stop % 60, f);
		f = schFrequency.setRepeatMinutes(f, repeat);
		for (int d : daysMonths)
			f = schFrequency.setEnabledDayMonth(f, d, true);
		return f;
	}

	/**
	 * All seven weekday indices as weekday() numbers them.
	 */
	static final int[] ALL = { 0, 1, 2, 3, 4, 5, 6 };

	/** each context has its own AlarmManager here */
	static ShadowAlarmManager alarms(Context c) {
		return shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
	}

	ShadowAlarmManager.ScheduledAlarm alarmOf(long id) {
		return alarmOf(ctx, id);
	}

	/**
	 * The action of each alarm's saved intent is compared with the id as a string; null when no
	 * alarm matches.
	 */
	static ShadowAlarmManager.ScheduledAlarm alarmOf(Context c, long id) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms(c).getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getAction().equals("" + id))
				return a;
		return null;
	}

	/** the time the alarm is set to when a schedule with this frequency is saved */
	long next(long frequency) {
		// Id 0 and an empty script list are enough to compute the alarm; the trigger time is then
		// read back by id 0.
		schedule s = new schedule(0, frequency, "", new Vector());
		s.scheduleBatch(ctx, false);
		return alarmOf(0).triggerAtTime;
	}

	static long script(Context ctx, String name, String body) throws Exception {
		File f = new File(ctx.getFilesDir(), name);
		FileWriter w = new FileWriter(f);
		// The shebang line makes the file runnable as a shell script.
		w.write("#!/system/bin/sh\n" + body + "\n");
		w.close();
		configScriptDB.putRecord(ctx, new configScript(f.getAbsolutePath(), name, 0, "", "/", 0, false));
		// The id is read back by path after storing the record.
		return configScriptDB.getRecord(ctx, f.getAbsolutePath()).getId();
	}

	static schedule store(Context ctx, String alias, long frequency, long... scripts) {
		Vector pairs = new Vector();
		for (long id : scripts)
			pairs.add(new schedule.scriptIdPair(id, configScriptDB.getRecord(ctx, id).getAlias()));
		// Stored with id 0; the tests read s.getId() afterwards to find the stored schedule and
		// its alarm.
		schedule s = new schedule(0, frequency, alias, pairs);
		schedulerDB.putSchedule(ctx, s);
		return s;
	}

	static View withText(View v, String text) {
		// Depth-first search returning the first TextView whose text matches; an empty string
		// finds an empty EditText.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsTheSchedulesAndOpensTheEditor() throws Exception {
		// At 10:00:30 a midnight start has passed, so the next run shown and armed is tomorrow
		// 0:00.
		schedule s = store(ctx, "nightly", freq(0, 0, 0, ALL));
		schedulerActivity list = Robolectric.buildActivity(schedulerActivity.class).setup().get();
		assertEquals(ctx.getString(R.string.schedulerActivity), text(list, R.id.smtitle));
		ListView events = (ListView) list.findViewById(R.id.events);
		assertEquals(1, events.getAdapter().getCount());
		// The expected Next line uses the default locale's medium date and short time format.
		String next = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(at(Calendar.DATE, 1, 0, 0)));
		assertEquals("nightly\nMon, Tue, Wed, Thu, Fri, Sat, Sun at 0:00\nNext: " + next,
				((TextView) events.getAdapter().getView(0, null, events)).getText().toString());
		assertEquals("opening the list re-arms the alarms", at(Calendar.DATE, 1, 0, 0), alarmOf(list, s.getId()).triggerAtTime);

		// Tapping a row opens the editor with that schedule's id; the add button passes id 0 for a
		// new schedule.
		events.getChildAt(0).performClick();
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(schedulerNewActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(s.getId(), edit.getLongExtra("id", -1));
		list.findViewById(R.id.addtimer).performClick();
		assertEquals(0, shadowOf(list).getNextStartedActivity().getLongExtra("id", -1));
	}

	@Test
	public void editorSavesTheScheduleAndSetsItsAlarm() throws Exception {
		long id = script(ctx, "x.sh", "echo x");
		Intent in = new Intent(ctx, schedulerNewActivity.class).putExtra("id", 0L);
		schedulerNewActivity editor = Robolectric.buildActivity(schedulerNewActivity.class, in).setup().get();
		assertEquals(ctx.getString(R.string.newtask), text(editor, R.id.smtitle));
		// A new schedule has nothing to delete, so the delete button is disabled.
		assertFalse(editor.findViewById(R.id.deleteschedule).isEnabled());

		editor.findViewById(R.id.LLayoutAlias).performClick();
		// The alias dialog's input is the only empty text view, which withText finds by "".
		View alias = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) withText(alias, "")).setText("daily");
		withText(alias, "OK").performClick();
		assertEquals("daily", text(editor, R.id.name));

		editor.findViewById(R.id.LLayoutFrequency).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TimePicker) d.findViewById(R.id.starttime)).setCurrentHour(12);
		d.findViewById(R.id.ok).performClick();
		assertEquals("Mon, Tue, Wed, Thu, Fri, Sat, Sun at 12:00", text(editor, R.id.frequency));

		editor.findViewById(R.id.addscript).performClick();
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		// The script picker's result carries the script's id and alias.
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("id", id).putExtra("alias", "x.sh"));
		ListView scripts = (ListView) editor.findViewById(R.id.scripts);
		assertEquals(1, scripts.getAdapter().getCount());

		editor.findViewById(R.id.save).performClick();
		assertTrue(editor.isFinishing());
		schedule saved = (schedule) schedulerDB.getSchedules(ctx).get(0);
		assertEquals("daily", saved.getAlias());
		assertEquals(id, ((schedule.scriptIdPair) saved.getScripts().get(0)).id);
		assertEquals(at(Calendar.DATE, 0, 12, 0), alarmOf(editor, saved.getId()).triggerAtTime);
	}

	@Test
	public void editorRemovesScriptsAndDeletesTheSchedule() throws Exception {
		// Start 600 is 10:00, already passed at 10:00:30.
		schedule s = store(ctx, "two", freq(600, 0, 0, ALL), script(ctx, "a.sh", "echo a"), script(ctx, "b.sh", "echo b"));
		Intent in = new Intent(ctx, schedulerNewActivity.class).putExtra("id", s.getId());
		schedulerNewActivity editor = Robolectric.buildActivity(schedulerNewActivity.class, in).setup().get();
		// Arming the alarm on the editor's context lets the test check that deletion cancels it
		// there.
		s.scheduleBatch(editor, false);
		assertEquals(ctx.getString(R.string.modifytask), text(editor, R.id.smtitle));
		ListView scripts = (ListView) editor.findViewById(R.id.scripts);
		// Long-clicking position 0 removes a.sh, leaving b.sh.
		scripts.getOnItemLongClickListener().onItemLongClick(scripts, null, 0, 0);
		assertEquals(1, scripts.getAdapter().getCount());
		assertEquals("b.sh", ((TextView) scripts.getAdapter().getView(0, null, scripts)).getText().toString());

		editor.findViewById(R.id.deleteschedule).performClick();
		assertTrue(editor.isFinishing());
		assertNull(schedulerDB.getSchedule(ctx, s.getId()));
		assertNull(alarmOf(editor, s.getId()));
		assertFalse(schedulerDB.hasActiveSchedule(ctx));
	}

	@Test
	public void alarmRunsTheScriptsAsABatchAndSetsTheNextOne() throws Exception {
		// Runs every 60 minutes from 0:00 on all days; the script prints the launcher variable so
		// the log shows how it was started.
		schedule s = store(ctx, "hourly", freq(0, 0, 60, ALL), script(ctx, "job.sh", "echo launcher=$SM_LAUNCHER"));
		s.scheduleBatch(ctx, false);
		ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(s.getId());

		// Firing delivers the pending intent; idling runs the receiver, which starts a service
		// whose type extra is the schedule id.
		alarms(ctx).fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
		Intent job = shadowOf((android.app.Application) ctx).getNextStartedService();
		assertEquals(s.getId(), job.getLongExtra("type", 0));
		// The recorded service intent is not run automatically, so the service is built and
		// started here by hand.
		Robolectric.buildService(multiScriptsLauncher.class, job).create().startCommand(0, 1);
		Field manager = multiScriptsLauncher.class.getDeclaredField("manager");
		manager.setAccessible(true);
		// The static manager field is read through reflection and polled up to 300 times at 100
		// ms, 30 seconds in all, until it is null, taken as the batch being done.
		for (int i = 0; i < 300 && manager.get(null) != null; i++)
			Thread.sleep(100);
		// ISO-8859-1 maps every byte to a character, so any log content can be read without a
		// decoding error.
		String log = new String(Files.readAllBytes(batchListActivity.getLogFile(ctx, s.getId(), -1).toPath()), "ISO-8859-1");
		assertTrue(log, log.contains("hourly") && log.contains("job.sh") && log.contains("launcher=SCHEDULER"));
		// Slots fall on the hour from 0:00; the first after 10:00:30 is 11:00 today.
		assertEquals(at(Calendar.DATE, 0, 11, 0), alarmOf(s.getId()).triggerAtTime);
	}

	@Test
	public void aOneShotSwitchesItselfOffAfterItsRun() {
		// No day is enabled.
		schedule s = store(ctx, "once", freq(9 * 60, 0, 0));
		s.scheduleBatch(ctx, false);
		assertEquals("no day enabled: the next start time", at(Calendar.DATE, 1, 9, 0), alarmOf(s.getId()).triggerAtTime);

		alarms(ctx).fireAlarm(alarmOf(s.getId()));
		ShadowLooper.idleMainLooper();
		assertEquals(s.getId(), shadowOf((android.app.Application) ctx).getNextStartedService().getLongExtra("type", 0));
		// After its run the stored schedule is deactivated and its alarm is gone.
		assertFalse(schedulerDB.getSchedule(ctx, s.getId()).isActivated());
		assertNull(alarmOf(s.getId()));
	}

	@Test
	public void bootSetsTheAlarmsOfActiveSchedules() {
		schedule s = store(ctx, "atboot", freq(12 * 60, 0, 0, ALL));
		// Same times as s but stored inactive, so boot must skip it.
		schedule off = store(ctx, "off", schFrequency.setActivated(freq(12 * 60, 0, 0, ALL), false));
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(at(Calendar.DATE, 0, 12, 0), alarmOf(s.getId()).triggerAtTime);
		assertNull(alarmOf(off.getId()));
	}

	@Test
	public void weeklyRules() {
		assertEquals("past today's time", at(Calendar.DATE, 1, 9, 0), next(freq(9 * 60, 0, 0, ALL)));
		assertEquals("only one week day", at(Calendar.DATE, 2, 9, 0), next(freq(9 * 60, 0, 0, weekday(2))));
		// Today and three days ahead are enabled; today's 9:00 has passed, so day +3.
		assertEquals("today's time passed: the next enabled day", at(Calendar.DATE, 3, 9, 0),
				next(freq(9 * 60, 0, 0, weekday(0), weekday(3))));
		// Slots 9:00, 9:25, 9:50, 10:15: the first after 10:00:30 is 10:15, before the 11:00 stop.
		assertEquals("every 25 minutes from 9:00", at(Calendar.DATE, 0, 10, 15), next(freq(9 * 60, 11 * 60, 25, ALL)));
		// The only slots, 9:00 and 9:25, have both passed, so tomorrow's start.
		assertEquals("past the stop time: next day's start", at(Calendar.DATE, 1, 9, 0), next(freq(9 * 60, 9 * 60 + 30, 25, ALL)));
		// Even though the next() calls above armed an alarm for id 0, saving it inactive must
		// leave none.
		new schedule(0, schFrequency.setActivated(freq(9 * 60, 0, 0, ALL), false), "", new Vector()).scheduleBatch(ctx, false);
		assertNull("inactive: no alarm", alarmOf(0));
	}

	@Test
	public void monthlyAndMonthEndRules() {
		// In monthly mode the enabled indices are Calendar.MONTH values 0..11 and setDay picks the
		// day of the month.
		long monthly = schFrequency.setMonthly(freq(9 * 60, 0, 0), true);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, 2);
		long inTwoMonths = schFrequency.setEnabledDayMonth(schFrequency.setDay(monthly, 1), c.get(Calendar.MONTH), true);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 9);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Day 1 at 9:00 of the month two ahead.
		assertEquals("day 1 of the one enabled month", c.getTimeInMillis(), next(inTwoMonths));
		// Ten more months is twelve from now, the same month next year; day 1 at 9:00 of this
		// month is always before 10:00:30 today, so the next run is a year out.
		c.add(Calendar.MONTH, 10);
		long thisMonth = schFrequency.setEnabledDayMonth(schFrequency.setDay(monthly, 1), c.get(Calendar.MONTH), true);
		assertEquals("only this month, its day past: the same month next year", c.getTimeInMillis(), next(thisMonth));

		// The clock is now the month's last day, so tomorrow is the next month's 1st, as asserted.
		localNow(true);
		long firstOfNext = at(Calendar.DATE, 1, 9, 0);
		c = Calendar.getInstance();
		c.setTimeInMillis(firstOfNext);
		assertEquals(1, c.get(Calendar.DAY_OF_MONTH));
		// Not monthly and no day enabled; the 9:00 to 9:30 window has closed, so the next start is
		// tomorrow, the 1st.
		assertEquals("no day, window over on the month's last day: next month's 1st", firstOfNext, next(freq(9 * 60, 9 * 60 + 30, 25)));
	}
}
