package os.tools.scheduler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import os.tools.filterscript.configScriptDB;
import os.tools.main.SManagerApp;

/**
 * The stored schedules, one row each: id, alias, packed frequency and the list of
 * schedule.scriptIdPair parcelled in a blob. The other package's "Scheduler" rows come in the
 * same column order.
 */
public class schedulerDB extends SQLiteOpenHelper {
	private static final String FILE = "scheduler.db";
	private static final String TABLE_NAME = "Scheduler";
	private static final int VERSION = 1;
	private static final String SQLCREATE = "CREATE TABLE " + TABLE_NAME
			+ " (id INTEGER PRIMARY KEY, alias TEXT, frequency INTEGER, scripts BLOB)";

	private schedulerDB(Context ctx) {
		super(ctx, FILE, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQLCREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static byte[] toBlob(List scripts) {
		Parcel p = Parcel.obtain();
		p.writeTypedList(scripts);
		byte[] ret = p.marshall();
		p.recycle();
		return ret;
	}

	private static ArrayList fromBlob(byte[] blob) {
		Parcel p = Parcel.obtain();
		p.unmarshall(blob, 0, blob.length);
		p.setDataPosition(0);
		ArrayList ret = p.createTypedArrayList(schedule.scriptIdPair.CREATOR);
		p.recycle();
		return ret;
	}

	private static schedule getSchedule(Cursor c) {
		return new schedule(c.getLong(0), c.getLong(2), c.getString(1), fromBlob(c.getBlob(3)));
	}

	private static ContentValues getValues(long id, String alias, long frequency, List scripts) {
		ContentValues v = new ContentValues();
		if (id > 0)
			v.put("id", id);
		v.put("alias", alias);
		v.put("frequency", frequency);
		v.put("scripts", toBlob(scripts));
		return v;
	}

	/** @return a new schedule for an id <= 0, null when no row has this id */
	public static schedule getSchedule(Context ctx, long id) {
		if (id <= 0)
			return new schedule();
		schedulerDB s = new schedulerDB(ctx);
		SQLiteDatabase db = s.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, null, "id=?", new String[] { "" + id }, null, null, null);
		schedule ret = c.moveToFirst() ? getSchedule(c) : null;
		c.close();
		s.close();
		return ret;
	}

	public static Vector getSchedules(Context ctx) {
		Vector ret = new Vector();
		schedulerDB s = new schedulerDB(ctx);
		SQLiteDatabase db = s.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
		while (c.moveToNext())
			ret.add(getSchedule(c));
		c.close();
		s.close();
		return ret;
	}

	/** Inserts a new schedule (id <= 0) and sets its new id, or replaces the stored one. */
	public static void putSchedule(Context ctx, schedule sched) {
		schedulerDB s = new schedulerDB(ctx);
		SQLiteDatabase db = s.getWritableDatabase();
		long id = db.replace(TABLE_NAME, null,
				getValues(sched.getId(), sched.getAlias(), sched.getFrequencyValue(), sched.getScripts()));
		if (sched.getId() <= 0)
			sched.setId(id);
		s.close();
		SManagerApp.notifyUpdatedShedules(ctx);
	}

	public static void deleteSchedule(Context ctx, schedule sched) {
		schedulerDB s = new schedulerDB(ctx);
		s.getWritableDatabase().delete(TABLE_NAME, "id=?", new String[] { "" + sched.getId() });
		s.close();
		SManagerApp.notifyUpdatedShedules(ctx);
	}

	/** Reads only an existing database file, so asking never creates it. */
	public static boolean hasActiveSchedule(Context ctx) {
		if (!ctx.getDatabasePath(FILE).exists())
			return false;
		for (Iterator i = getSchedules(ctx).iterator(); i.hasNext();) {
			if (((schedule) i.next()).isActivated())
				return true;
		}
		return false;
	}

	/** Takes the removed script out of every schedule holding it. */
	public static void scriptRemoved(Context ctx, long scriptId) {
		if (!ctx.getDatabasePath(FILE).exists())
			return;
		for (Iterator i = getSchedules(ctx).iterator(); i.hasNext();) {
			schedule sched = (schedule) i.next();
			int before = sched.getScripts().size();
			sched.deleteScript(scriptId);
			if (sched.getScripts().size() != before)
				putSchedule(ctx, sched);
		}
	}

	/**
	 * Replaces every stored schedule by the cursor's rows (same columns as this table), keeping
	 * only the scripts that exist here, and re-arms their alarms.
	 */
	public static void replaceSchedulersFromCursor(Context ctx, Cursor c) {
		Vector old = getSchedules(ctx);
		for (Iterator i = old.iterator(); i.hasNext();)
			((schedule) i.next()).deleteBatch(ctx);
		schedulerDB s = new schedulerDB(ctx);
		SQLiteDatabase db = s.getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
		if (c.moveToFirst()) {
			do {
				schedule sched = getSchedule(c);
				for (Iterator i = new ArrayList(sched.getScripts()).iterator(); i.hasNext();) {
					long scriptId = ((schedule.scriptIdPair) i.next()).id;
					if (configScriptDB.getRecord(ctx, scriptId) == null)
						sched.deleteScript(scriptId);
				}
				db.insert(TABLE_NAME, null,
						getValues(sched.getId(), sched.getAlias(), sched.getFrequencyValue(), sched.getScripts()));
			} while (c.moveToNext());
		}
		s.close();
		SManagerApp.notifyUpdatedShedules(ctx);
		scheduleBroadcastReceiver.scheduleTasks(ctx);
	}
}
