/*
 * Stores one configuration row per script path and alias (flags, arguments, parent folder,
 * favorite position, folder marker) in a single SQLite table managed through SQLiteOpenHelper.
 * Most static entry points build a helper, open a database, run one query or update, and close
 * both. Write paths call modified(), which stamps the shared lastModification time and marks the
 * instance so that its close() notifies every registered scriptsDBlistener. Folders are rows whose
 * script value is "folder:" plus a path, and children point at that path through parent, so folder
 * renames and unfavoriting recurse along those links. On creation the helper may also import
 * scripts and schedules from a sibling package's content provider after asking the user.
 */
package os.tools.filterscript;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import os.tools.browser.Fileroot;
import os.tools.main.SManagerApp;
import os.tools.manager.Preferences;
import os.tools.manager.scriptManagerActivity;
import os.tools.plugins.PluginFileroot;
import os.tools.scheduler.schedulerDB;
import os.tools.scriptmanager.R;
import os.tools.utils.floatingDialog;

// Here we keep the configuration for the given script

public class configScriptDB extends SQLiteOpenHelper 
{
	/**
	 * Database file name; existDBFile also uses it to check on disk whether the database has ever
	 * been created.
	 */
	private static final String FILE = "bookmarks.db";
	private static final String TABLE_NAME = "Scripts";
	
	/**
	 * Column positions within SELECT * rows, matching the column order in SQLCREATE and in the
	 * table rebuilt by onUpgrade; getRecord(Cursor), migrateScript and the loops read columns by
	 * these numbers, so the order must stay aligned.
	 */
	private static final int IDX_ID = 0;
	private static final int IDX_NAME = 1;
	private static final int IDX_ALIAS = 2;
	private static final int IDX_FLAGS = 3;
	private static final int IDX_ARGS = 4;
	private static final int IDX_PARENT = 5;
	private static final int IDX_FAVORITEINDEX = 6;
	private static final int IDX_ISDIRECTORY = 7;
	
	/**
	 * The column is declared as isdirectory while inserts and updates write isDirectory; SQLite
	 * matches column names case-insensitively, so both reach the same column.
	 */
	private static final String SQLCREATE = 
	"CREATE TABLE " + TABLE_NAME  +
		" (id INTEGER PRIMARY KEY," +
		" script TEXT," +
		" alias TEXT," +
		"flags INTEGER," +
		" args TEXT," +
		" parent TEXT," +
		" favoriteindex INTEGER," +
		"isdirectory INTEGER)";
	
	private static final int VERSION=3;
	private Context mContext;
	/**
	 * Caches only a positive answer: once the file has been seen it stays true for the process,
	 * while a false result is checked again on the next call.
	 */
	static private boolean existDB=false;
	/**
	 * Starts at class-load time, so before any write it reports when the class was loaded rather
	 * than when the table last changed.
	 */
	static private long lastModification=System.currentTimeMillis();
	
	public static long getLastModification()
	{
		return lastModification;
	}

	/**
	 * Updates the process-wide timestamp and flags this instance only, so listeners fire from the
	 * close() of the helper that made the change.
	 */
	private void modified()
	{
		lastModification = System.currentTimeMillis();
		callListeners=true;
	}
	/**
	 * Set by every write path and never cleared, so each later close() of the same instance
	 * notifies the listeners again.
	 */
	private boolean callListeners=false;
	/**
	 * Shared, lazily created listener list; every access goes through class-level synchronized
	 * methods.
	 */
	static Vector listeners=null;	
	public synchronized static void registerOnScriptsDBlistener(scriptsDBlistener rg)
	{
		// Removing first keeps each listener in the list at most once, so registering it twice
		// still gives one callback per notification.
		unregisterOnScriptsDBlistener(rg);
		if (listeners==null)
		{
			listeners=new Vector();
		}
		listeners.add(rg);		
	}

	public synchronized static void unregisterOnScriptsDBlistener(scriptsDBlistener rg)
	{
		if (listeners!=null)
		{
			while (listeners.remove(rg));			
		}
	}

	
	/**
	 * Runs the callbacks on the calling thread while the class lock is held.
	 */
	private synchronized static void callOnScriptsDBlistener()
	{
		if (listeners!=null)
		{
			Iterator<scriptsDBlistener> it=listeners.iterator();
			while (it.hasNext())
			{
				scriptsDBlistener rg=it.next();
				rg.onScriptDBlistener();				
			}
		}
	}
	
	public configScriptDB(Context ctx) 
	{
		super(ctx, FILE, null, VERSION);
		mContext=ctx;		
	}

	/**
	 * The connection is closed before listeners run, so any listener that opens the database works
	 * on a connection of its own.
	 */
	public synchronized void close() 
	{
		super.close();
		if (callListeners)
		{
			callOnScriptsDBlistener();
		}
	}
	
	/**
	 * Migration runs with closew false because the helper still owns this database during onCreate
	 * and must not have it closed underneath.
	 */
	public void onCreate(SQLiteDatabase db) 
	{
		db.execSQL(SQLCREATE);
		Preferences.deleteOldFile(mContext,"smdata.xml");
		Preferences.deleteOldFile(mContext,"bookmarks.xml");
		migrate(db, false);
	}

	/**
	 * Every upgrade rebuilds the table through a temporary copy. Because NULL is inserted into the
	 * INTEGER PRIMARY KEY column, SQLite assigns fresh row ids in copy order, so ids are not
	 * preserved across the rebuild.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Preferences.deleteOldFile(mContext,"smdata.xml");
		Preferences.deleteOldFile(mContext,"bookmarks.xml");
		if (oldVersion<=1)
		{
			// Only non-folder rows carrying RUN_AT_NETWORK are returned; each one is saved back
			// with that flag cleared.
			ArrayList<configScript>scripts=getAllScripts(db,configScriptFlags.RUN_AT_NETWORK);
			for (configScript script:scripts)
			{
				script.setRunAtNetwork(false);
				putScript(db,script);				
			}
			
		}
		
		// The copy, drop and recreate steps share one transaction, so a failure leaves the old
		// table in place instead of a dropped one.
		db.beginTransaction();
		try
		{
			db.execSQL("CREATE TEMPORARY TABLE t1_backup(id INTEGER PRIMARY KEY, script TEXT, alias TEXT,flags INTEGER, args TEXT, parent TEXT, favoriteindex INTEGER,isdirectory INTEGER)");
			db.execSQL("INSERT INTO t1_backup SELECT  NULL , script , alias ,flags , args , parent , favoriteindex ,isdirectory FROM "+TABLE_NAME);
			db.execSQL("DROP TABLE "+TABLE_NAME);
			db.execSQL("CREATE TABLE "+TABLE_NAME+"(id INTEGER PRIMARY KEY, script TEXT, alias TEXT,flags INTEGER, args TEXT, parent TEXT, favoriteindex INTEGER,isdirectory INTEGER)");
			db.execSQL("INSERT INTO "+TABLE_NAME+" SELECT * FROM t1_backup");
			db.execSQL("DROP TABLE t1_backup");
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

		
	/**
	 * An id of zero or less means a new row. After the INSERT, the new id is found by querying for
	 * the same script and alias and is written back into cs. If another row already has that pair,
	 * for example two rows for "/a.sh" with alias "x", the count is 2 and a RuntimeException is
	 * thrown after the insert has already run.
	 */
	private void putScript(SQLiteDatabase db,configScript cs) 
	{
		modified();
		long id=cs.getId();
		String query;
		if (id<=0) 
		{
			// Text values are embedded as quoted literals escaped by getEscaped, and numbers are
			// inlined; a folder row stores 1 in isDirectory.
			query="INSERT INTO "+TABLE_NAME+" (script, alias,flags,args, parent, favoriteindex,isDirectory) VALUES ('"
				  +getEscaped(cs.getRealpath()) + "'," + "'"
				  +getEscaped(cs.getAlias()) + "', "
				  +cs.getFlags()+ " ,'" 
				  +getEscaped(cs.getArgs())+ "','" 
				  +getEscaped(cs.getParent())+ "', "
				  +cs.getFavoriteIndex()+ " ,  "
				  +(cs.getIsDirectory()?1:0) +")";			
		} else
		{
			query="UPDATE "+TABLE_NAME+
			" SET script='"+getEscaped(cs.getRealpath())+ "',"
			+"alias='"+getEscaped(cs.getAlias())+ "',"
			+"flags="+cs.getFlags()+ " ,"
			+"args='"+getEscaped(cs.getArgs())+ "',"
			+"parent='"+getEscaped(cs.getParent())+ "',"
			+"favoriteindex="+cs.getFavoriteIndex()+ " , "
			+"isDirectory="+(cs.getIsDirectory()?1:0) +
			" WHERE id="+ id;
		}		
		db.execSQL(query);
		if (id<=0)
		{
			// Bound parameters take the raw values here, so no escaping is applied.
			query=" SELECT * FROM "+TABLE_NAME+" WHERE script=? AND alias=?";
			// We want to get the ID thus:
			Cursor c = db.rawQuery(query,new String[]
			                                        {
						cs.getRealpath(),
						cs.getAlias()
			                                        });
			int count = c.getCount();
			if (count > 0 && count <=  1 ) 
			{
				if ( c.moveToFirst() ) 
				{
					cs.setId(c.getInt(IDX_ID));
					c.close();						
				} else 
				{
					throw new RuntimeException("No registers??");
				}
			} else
			{
				throw new RuntimeException("Multiple registers ="+count);
			}			  
		}
	}
	/**
	 * Maps the cursor's current row to a configScript by column position; any nonzero isdirectory
	 * value becomes true.
	 */
	private configScript getRecord(Cursor c)
	{
		return new configScript(
				c.getLong(IDX_ID),
				c.getString(IDX_NAME),
				c.getString(IDX_ALIAS),
				c.getInt(IDX_FLAGS),
				c.getString(IDX_ARGS),
				c.getString(IDX_PARENT),
				c.getInt(IDX_FAVORITEINDEX),
				c.getInt(IDX_ISDIRECTORY)==0?false:true
				);		
	}
	
	/**
	 * Doubles each single quote so the text can sit inside a '...' SQL literal; for example it's
	 * becomes it''s. A null argument throws NullPointerException.
	 */
	public static String getEscaped(String text)
	{
		return text.replaceAll("'","''");
	}
	
	/**
	 * Combines with OR the flags of every alias row for the path. For example, rows with flags 1
	 * and 4 give 5. Returns -1 when the path has no rows, which lets callers tell that apart from
	 * a configured row with no flags.
	 */
	public int getRecordFlags(String name)
	{
		int flags=0;
		SQLiteDatabase db=getReadableDatabase();
		String query=" SELECT * FROM "+TABLE_NAME+" WHERE script=?";		
		
		Cursor c = db.rawQuery(query,new String[]{name});
		if (c.getCount()<= 0) 
		{
			flags=-1;			
		} else
		{
			if ( c.moveToFirst() )
			{
				do 
				{
					flags|=c.getInt(IDX_FLAGS);
				} while (c.moveToNext());
			}  else
			{
				throw new RuntimeException("No registers??");
			}
		}
		c.close();
		db.close();
		return flags;
	}
	/**
	 * Returns null when no row has the id.
	 */
	private configScript getRecord(long id)
	{
		configScript cf=null;
		SQLiteDatabase db=getReadableDatabase();
		String query=" SELECT * FROM "+TABLE_NAME+" WHERE id="+id;		
		
		Cursor c = db.rawQuery(query,null);
		if (c.getCount()<= 0) 
		{
			c.close();
			db.close();
			cf=null;			
		} else
		{
			if ( c.moveToFirst() )
			{
				cf=getRecord(c);
			}  else
			{
				throw new RuntimeException("No registers??");
			}
			c.close();
			db.close();
		}
		return cf;
	}
	
	/**
	 * With a null or empty alias, any alias matches and the alphabetically first one wins through
	 * ORDER BY alias. A missing path yields a new, unsaved configScript(name) rather than null.
	 */
	private configScript getRecord(String name,String alias)
	{
		configScript cf=null;
		SQLiteDatabase db=getReadableDatabase();
		String query=" SELECT * FROM "+TABLE_NAME+" WHERE script=? "+getQueryAlias(alias) +" ORDER BY alias" ;		
		Cursor c = db.rawQuery(query,new String[]{name});
		if (c.getCount()<= 0) 
		{			  
			cf=new configScript(name);
		} else
		{
			if ( c.moveToFirst() )
			{
				cf=getRecord(c);
			}  else
			{
				throw new RuntimeException("No registers??");
			}
		}
		c.close();
		db.close();
		return cf;
	}

	private void putRecord(configScript report)
	{
		// We want to save only if something changed
		configScript old=getRecord(report.getRealpath(),report.getAlias());
		// The isConfigured test is needed because getRecord returns a fresh default object for an
		// unknown path; if report equals that default, the first test alone would skip the insert.
		if ( (!old.equals(report)) || (!isConfigured(report.getRealpath(),report.getAlias())) )
		{
			SQLiteDatabase db=getWritableDatabase();		
			putScript(db, report);
			db.close();
			modified();
			
			// Both app-level notifications follow every saved change, whichever flags actually
			// changed.
			SManagerApp.notifyUpdatedNetworkChangeScripts(mContext);
			SManagerApp.notifyUpdatedBootUpScripts(mContext);
		}
	}
	
	/**
	 * An empty alias produces no clause, so the query matches all aliases of the script; otherwise
	 * it adds an escaped alias equality with a leading AND.
	 */
	private String getQueryAlias(String alias)
	{
		return (alias==null || alias.length()==0)?"":"AND alias='"+getEscaped(alias)+"'";
	}
	
	/**
	 * Before deleting, it passes each matching row id to schedulerDB.scriptRemoved so scheduler
	 * entries tied to those ids are handled while the ids can still be read. A null or empty alias
	 * removes every alias of the script.
	 */
	private void removeRecord(SQLiteDatabase db,String name,String alias)
	{
		modified();
		String queryAlias=getQueryAlias(alias);
		String query=" SELECT * FROM "+TABLE_NAME+" WHERE script='"+getEscaped(name)+"' "+queryAlias;
		Cursor c = db.rawQuery(query,null);
		if ( c.moveToFirst() )
		{
			do 
			{
				schedulerDB.scriptRemoved(mContext, c.getLong(IDX_ID));
			} while (c.moveToNext());
		}
		c.close();
		
		
		query="DELETE FROM "+TABLE_NAME+" WHERE script='"+getEscaped(name)+"' " +queryAlias;
		db.execSQL(query);		
	}	
	static public void removeRecord(Context ctx,String name,String alias)
	{
		configScriptDB db=new configScriptDB(ctx);
		db.removeRecord(name, alias);
		db.close();
	}
	/**
	 * Unlike the database-level overload, this one also sends the network-change and boot-script
	 * notifications.
	 */
	private void removeRecord(String name,String alias)
	{
		SQLiteDatabase w=getWritableDatabase();
		removeRecord(w,name,alias);
		w.close();
		modified();
		SManagerApp.notifyUpdatedNetworkChangeScripts(mContext);
		SManagerApp.notifyUpdatedBootUpScripts(mContext);
	}
	
	/**
	 * Deletes only cs's alias, unless that alias is empty, in which case every alias of the path
	 * is removed.
	 */
	private void removeRecord(configScript cs)
	{
		removeRecord(cs.getRealpath(),cs.getAlias());
	}
	
	private void renameRecord(SQLiteDatabase db,String oldname,String newname)
	{
		// Any rows already under a different newname, for every alias, are removed first so the
		// rename does not leave two sets of rows for one script. All aliases of oldname are then moved.
		if (!newname.equals(oldname))
			removeRecord(db,newname,null);
		modified();
		// The parent column is not changed, so the renamed rows stay in the same folder.
		String query="UPDATE "+TABLE_NAME+" SET script='"+getEscaped(newname)+"' WHERE script='"+getEscaped(oldname)+"'";
		db.execSQL(query);
		
	}
	/**
	 * Renames every alias row of cs's path, not only the row for cs's alias.
	 */
	private void renameRecord(configScript cs,String newname)
	{
		modified();
		SQLiteDatabase w=getWritableDatabase();
		renameRecord(w,cs.getRealpath(),newname);
		w.close();
	}
	
	/**
	 * Returns the aliases of the path sorted alphabetically, or an empty array when none exist.
	 */
	static public String[] getRecordAliases(Context ctx,String realpath)
	{
		configScriptDB cfs=new configScriptDB(ctx);
		ArrayList<String> al=new ArrayList<String>();
		SQLiteDatabase r=cfs.getReadableDatabase();
		String query=" SELECT * FROM "+TABLE_NAME+" WHERE script='"+getEscaped(realpath)+"'";
		Cursor c = r.rawQuery(query,null);
		if ( c.moveToFirst() )
		{
			do 
			{
				al.add(c.getString(IDX_ALIAS));
			} while (c.moveToNext());
		}
		c.close();
		r.close();
		Collections.sort(al);
		String []ret=new String[al.size()];
		for (int i=0;i<ret.length;i++)
		{
			ret[i]=al.get(i);
		}
		cfs.close();
		return ret;
	}	
	/**
	 * Matches the parent value exactly, so only direct children are returned. With a mask, a row
	 * is kept when it shares any flag bit with the mask; folder rows are kept whatever their
	 * flags.
	 */
	static public ArrayList getAllUnderFolder(Context ctx,String foldername,int mask)
	{
		configScriptDB cfs=new configScriptDB(ctx);
		ArrayList<configScript> al=new ArrayList<configScript>();
		SQLiteDatabase r=cfs.getReadableDatabase();
		String query=" SELECT * FROM "+TABLE_NAME+" WHERE parent='"+getEscaped(foldername)+"'";		
		Cursor c = r.rawQuery(query,null);
		if ( c.moveToFirst() )
		{
			do 
			{
				configScript cf=cfs.getRecord(c);
				if (mask==0)
					al.add(cf);
				else 
				{
					if ((cf.getFlags()&mask)!=0 || cf.getIsDirectory())
					{
						al.add(cf);
					}
				}
			} while (c.moveToNext());
		}
		c.close();
		r.close();
		Collections.sort(al);
		cfs.close();
		return al;
	}

	// Get all scripts including folders
	static public ArrayList getAll(Context ctx,int mask, boolean force)
	{
		// Without force, a database file that was never created is not opened, since opening
		// through the helper would create it; an empty list is returned instead.
		if (!force)
		{
			if (!existDBFile(ctx))
			{
				ArrayList<configScript> al=new ArrayList<configScript>();			
				return al;
			}
		}
		return getAll(ctx,mask);
	}

	/**
	 * Includes folder rows as well as scripts; mask 0 keeps every row.
	 */
	static public ArrayList getAll(Context ctx,int mask)
	{
		configScriptDB cfs=new configScriptDB(ctx);
		ArrayList<configScript> al=new ArrayList<configScript>();
		SQLiteDatabase r=cfs.getReadableDatabase();
		String query=" SELECT * FROM "+TABLE_NAME;
		Cursor c = r.rawQuery(query,null);
		if ( c.moveToFirst() )
		{
			do 
			{
				if (mask==0 || (c.getInt(IDX_FLAGS)&mask)!=0)
					al.add(cfs.getRecord(c));
			} while (c.moveToNext());
		}
		c.close();
		r.close();
		Collections.sort(al);
		cfs.close();
		return al;
	}
	
	/**
	 * Returns only direct children of folder by comparing each path up to and including its last
	 * '/'. For folder "/sdcard", the key becomes "/sdcard/": "/sdcard/a.sh" matches, while
	 * "/sdcard/x/b.sh" gives "/sdcard/x/" and is skipped.
	 */
	static public ArrayList getAll(Context ctx, String folder)
	{
		configScriptDB cfs=new configScriptDB(ctx);
		ArrayList<configScript> al=new ArrayList<configScript>();
		SQLiteDatabase r=cfs.getReadableDatabase();
		String query=" SELECT * FROM "+TABLE_NAME;
		Cursor c = r.rawQuery(query,null);
		folder+="/";
		// Collapses the appended slash when folder already ended in one, for example "/sdcard/" +
		// "/" becomes "/sdcard/".
		while (folder.endsWith("//"))
		{
			folder=folder.substring(0,folder.length()-1);
		}
		if ( c.moveToFirst() )
		{
			do 
			{				
				String script=c.getString(IDX_NAME);
				String currentFolder=script.substring(0,script.lastIndexOf('/')+1);				
				if (currentFolder.equals(folder) && script.startsWith(folder))
				{
					al.add(cfs.getRecord(c));
				}
			} while (c.moveToNext());
		}
		c.close();
		r.close();
		Collections.sort(al);
		cfs.close();
		return al;
	}

	/**
	 * Same direct-child test as getAll(ctx, folder), but over DISTINCT paths, so a script with
	 * several aliases appears once. The root "/" is used as it is, so "/a.sh" matches it.
	 */
	static public ArrayList getAllScriptNames(Context ctx, String folder)
	{
		configScriptDB cfs=new configScriptDB(ctx);
		ArrayList<String> al=new ArrayList<String>();
		SQLiteDatabase r=cfs.getReadableDatabase();
		String query=" SELECT DISTINCT script FROM "+TABLE_NAME;
		Cursor c = r.rawQuery(query,null);
		String currentFolder=folder;
		if (!folder.equals("/"))
		{
			currentFolder=folder+"/";		
			while (currentFolder .endsWith("//"))
			{
				currentFolder=currentFolder.substring(0,currentFolder.length()-1);
			}			
		}
		
		if ( c.moveToFirst() )
		{
			do 
			{
				String script=c.getString(0);
				String scriptFolder=script.substring(0,script.lastIndexOf('/')+1);
				if (scriptFolder.equals(currentFolder) && script.startsWith(currentFolder))
				{
					al.add(script);
				}
			} while (c.moveToNext());
		}
		c.close();
		r.close();
		Collections.sort(al);
		cfs.close();
		return al;
	}
			
	static public ArrayList getAll(Context ctx)
	{
		return getAll(ctx,0);
	}
	/**
	 * Uses the caller's database and does not close it, which onUpgrade relies on because the
	 * helper owns that database during the upgrade. Folders are excluded, and rows come ordered by
	 * alias, ignoring case.
	 */
	private ArrayList getAllScripts(SQLiteDatabase db, int mask)
	{
		ArrayList<configScript> al=new ArrayList<configScript>();		
		String query=" SELECT * FROM "+TABLE_NAME+" WHERE isdirectory=0 ORDER BY alias COLLATE NOCASE";		
		Cursor c = db.rawQuery(query,null);
		if ( c.moveToFirst() )
		{
			do 
			{
				if (mask==0 || (c.getInt(IDX_FLAGS)&mask)!=0)
					al.add(getRecord(c));
			} while (c.moveToNext());
		}
		c.close();
		return al;
	}
	
	static synchronized private boolean existDBFile(Context ctx)
	{
		if (!existDB)
		{
			String path=ctx.getDatabasePath(FILE).getPath();
			File f=new File(path);
			existDB=f.exists();			
		}
		return existDB;		
	}
	static public ArrayList getAllScripts(Context ctx,int mask, boolean force)
	{
		ArrayList<configScript> al;
		if (!force)
		{
			if (!existDBFile(ctx))
			{
				al=new ArrayList<configScript>();
				return al;
			}
		}
		configScriptDB cfs=new configScriptDB(ctx);
		SQLiteDatabase r=cfs.getReadableDatabase();	
		// The list keeps the SQL alias order and is not sorted again, unlike the getAll variants.
		al=cfs.getAllScripts(r,mask);
		r.close();			
		cfs.close();
		return al;	
	}
	
	static public ArrayList getAllBootable(Context ctx,boolean force)
	{
		return getAllScripts(ctx,configScriptFlags.RUN_AT_BOOT, force);
	}

	
	/**
	 * Both names get a trailing slash before the prefix test, so renaming "/sdcard/s" to
	 * "/sdcard/t" moves "/sdcard/s/a.sh" to "/sdcard/t/a.sh" but leaves "/sdcard/sx/a.sh" alone.
	 * Pattern.quote and quoteReplacement make path characters count literally in replaceFirst.
	 */
	static public void renameDirectory(Context ctx, String oldname,String newname)
	{
		configScriptDB cfs=new configScriptDB(ctx);
		SQLiteDatabase r=cfs.getReadableDatabase();
		SQLiteDatabase w=cfs.getWritableDatabase();		

		String query=" SELECT * FROM "+TABLE_NAME;

		Cursor c = r.rawQuery(query,null);
		oldname+="/";
		newname+="/";
		oldname=oldname.replace("//", "/");
		newname=newname.replace("//", "/");
		
		if ( c.moveToFirst() )
		{
			do 
			{
				String realpath=c.getString(IDX_NAME);
				if (realpath.startsWith(oldname))				
				{
					String realnewpath=realpath.replaceFirst(Pattern.quote(oldname),Matcher.quoteReplacement(newname));					
					// renameRecord first removes any rows already stored under the new path, then
					// moves every alias of the old one.
					cfs.renameRecord(w,realpath,realnewpath);
				}
			} while (c.moveToNext());
		}
		c.close();
		r.close();
		w.close();
		cfs.close();
	}
	
	static public boolean isConfigured(Context ctx, String name, String alias)
	{
		configScriptDB cfs=new configScriptDB(ctx);
		return cfs.isConfigured(name, alias);
	}
	/**
	 * True when at least one row has the path and, if an alias is given, that alias.
	 */
	private boolean isConfigured(String name,String alias)
	{		  
		SQLiteDatabase db=getReadableDatabase();
		String query=" SELECT * FROM "+TABLE_NAME+" WHERE script=? "+getQueryAlias(alias);		
		
		Cursor c = db.rawQuery(query,new String[]{name});
		int count=c.getCount();
		c.close();
		db.close();
			  
		return count > 0;
	}

	
	static public void delete(Context ctx, String name)
	{
		configScriptDB cs=new configScriptDB(ctx);
		// A null alias removes every alias row of the path, with scheduler cleanup and
		// notifications.
		cs.removeRecord(name,null);
		cs.close();
	}
	static public void delete(Context ctx,configScript cf)
	{
		configScriptDB cs=new configScriptDB(ctx);
		cs.removeRecord(cf);
		cs.close();
	}
	
	static public void rename(Context ctx,String name,String newname)
	{
		configScriptDB cs=new configScriptDB(ctx);
		SQLiteDatabase w=cs.getWritableDatabase();
		cs.renameRecord(w,name,newname);
		w.close();
		cs.close();
	}
	
	
	static public configScript getRecord(Context ctx,long id)
	{
		configScriptDB cs=new configScriptDB(ctx);
		configScript ret=cs.getRecord(id);		
		cs.close();
		return ret;
	}
	
	
	
	/**
	 * Passing a null alias returns the alphabetically first alias row, or a fresh unsaved object;
	 * the result is never null.
	 */
	static public configScript getRecord(Context ctx,String realpath)
	{
		configScriptDB cs=new configScriptDB(ctx);
		configScript ret=cs.getRecord(realpath,null);		
		cs.close();
		return ret;		
	}

	
	static public configScript getRecordDeprecated(Context ctx,String realpath,String alias)
	{
		configScriptDB cs=new configScriptDB(ctx);
		configScript ret=cs.getRecord(realpath,alias);		
		cs.close();
		return ret;		
	}
	static public void putRecord(Context ctx,configScript cf)
	{
		configScriptDB cs=new configScriptDB(ctx);
		cs.putRecord(cf);
		cs.close();
	}

	
	/**
	 * The index is written as a quoted literal; the column's INTEGER affinity stores a numeric
	 * string such as '5' as the integer 5. Only the row with exactly cf's alias is updated.
	 */
	public void updateFavoriteIndex(configScript cf, int index)
	{
		SQLiteDatabase db=getWritableDatabase();
		modified();
		String query="UPDATE "+TABLE_NAME+" SET favoriteindex='"+
							index+
							"' WHERE script='"+getEscaped(cf.getRealpath()) +
							"' AND alias='"+
							getEscaped(cf.getAlias())+"'";							
		db.execSQL(query);
		db.close();
	}
	

	// Update parent, if it's folder, we also need to alter the directory name
	
	static public boolean updateParent(Context ctx, configScript cs, String parent)
	{
		configScriptDB cfs=new configScriptDB(ctx);
		boolean res=cfs.updateParent(cs,parent);
		cfs.close();
		return res;
	}
	
	/**
	 * For a folder, the new path is "folder:" + parent + "/" + alias with doubled slashes
	 * collapsed; for example parent "/" and alias "tools" give "folder:/tools". It returns false
	 * without changes if that path already exists. Otherwise the subtree is renamed first, then
	 * the row itself. For a script only the parent changes. Both reset favoriteindex to
	 * Integer.MAX_VALUE, the value addFolder gives new folders.
	 */
	private  boolean updateParent(configScript cs, String parent)
	{
		String query;
		if (cs.getIsDirectory())
		{
			String pathname="folder:"+parent+ "/"+cs.getAlias();
			pathname=pathname.replace("//", "/");
			if (isConfigured(pathname,cs.getAlias()))
			{
				return false;
			}
			renameDir(cs.getRealpath(),pathname);
			query="script='"+getEscaped(pathname)+"' " +
			",parent='"+
					getEscaped(parent)+"'";				
		} else
		{
			query="parent='"+
								getEscaped(parent)+"'";			
		}
		SQLiteDatabase w=getWritableDatabase();
		modified();
		String squery="UPDATE "+TABLE_NAME+" SET "+query+
								" ,favoriteindex="+(Integer.MAX_VALUE)+
								" WHERE script='"+getEscaped(cs.getRealpath())+ 
								"' AND alias='"+getEscaped(cs.getAlias())+"'";
		w.execSQL(squery);
		w.close();		
		return true;
	}
	
	// Rename alias, if it's folder, we also need to alter the directory name
	
	static public boolean renameRecordAlias(Context ctx, configScript cs, String alias)
	{
		configScriptDB cfs=new configScriptDB(ctx);
		boolean res=cfs.renameRecordAlias(cs,alias);
		cfs.close();
		return res;
	}
	
	/**
	 * Fails with false when the target already exists: for a folder, the rebuilt "folder:" path
	 * under the same parent; for a script, the same path with the new alias. Folder renames move
	 * the whole subtree through renameDir before the row's own script and alias change.
	 */
	private boolean renameRecordAlias(configScript cs, String alias)
	{
		String query;
		if (cs.getIsDirectory())
		{
			String pathname="folder:"+cs.getParent()+"/"+alias;
			pathname=pathname.replace("//", "/");
			if (isConfigured(pathname,alias))
			{
				return false;
			}
			renameDir(cs.getRealpath(),pathname);
			query="script='"+getEscaped(pathname)+"' " +
			",alias='"+
								getEscaped(alias)+"'";			
		} else
		{
			if (isConfigured(cs.getRealpath(),alias))
			{
				return false;
			}
			query="alias='"+
			getEscaped(alias)+"'";			
		}
		SQLiteDatabase w=getWritableDatabase();
		modified();
		String squery="UPDATE "+TABLE_NAME+" SET "+query+
								" WHERE script='"+getEscaped(cs.getRealpath())+ 
								"' AND alias='"+getEscaped(cs.getAlias())+"'";
		w.execSQL(squery);
		w.close();		
		return true;
	}
	
	/**
	 * Runs the recursive rename in one transaction, so a failure partway through leaves the
	 * subtree unchanged.
	 */
	private void renameDir(String from, String to)
	{
		modified();
		SQLiteDatabase w=getWritableDatabase();
		w.beginTransaction();
		                                    
		try
		{
			renameDir(w,from,to);					
			w.setTransactionSuccessful();
		}
		finally
		{
			w.endTransaction();
		}
		w.close();						
	}
	/**
	 * Strips the 7-character "folder:" prefix, because children store the bare path in parent.
	 * Subfolders are renamed and recursed into before direct children get their new parent. For
	 * "folder:/a" to "folder:/b": "folder:/a/c" becomes "folder:/b/c", its children's parent
	 * "/a/c" becomes "/b/c", and the parent "/a" becomes "/b".
	 */
	private void renameDir(SQLiteDatabase w,String from, String to)
	{
		from=from.substring(7);
		to=to.substring(7);
		String query=" SELECT * FROM "+TABLE_NAME+" WHERE parent=?";		
		Cursor c = w.rawQuery(query,new String[]{from});
		modified();
		if ( c.moveToFirst() )
		{
			do 
			{
				if (c.getInt(IDX_ISDIRECTORY)!=0)
				{
					String newdir;
					String olddir=c.getString(IDX_NAME);
					newdir=olddir.replaceFirst(Pattern.quote(from),Matcher.quoteReplacement(to));
										
					String qu="UPDATE "+TABLE_NAME+" SET script='"+getEscaped(newdir)+"' WHERE script='"+getEscaped(c.getString(IDX_NAME))+"'";
					w.execSQL(qu);
					renameDir(w,c.getString(IDX_NAME),newdir);
				}
			} while (c.moveToNext());
		}
		String qu="UPDATE "+TABLE_NAME+" SET parent='"+getEscaped(to)+"' WHERE parent='"+getEscaped(from)+"'";
		w.execSQL(qu);			
		c.close();
	}
	/**
	 * A folder row makes every row whose parent is the folder's bare path be unfavorited
	 * recursively, and then the folder row is deleted. A script row loses FAVORITE and moves to
	 * the root. For example, unfavoriting "folder:/fav" sends child "/sdcard/a.sh" to parent "/"
	 * and removes the folder.
	 */
	private void unFavorite(SQLiteDatabase w,String name,String alias)
	{
		modified();
		String parent=name.substring(7);
		String query=" SELECT * FROM "+TABLE_NAME+" WHERE script=? AND alias=?";
		Cursor c = w.rawQuery(query,new String[]{name,alias});
		if ( c.moveToFirst() )
		{
			do 
			{
				if (c.getInt(IDX_ISDIRECTORY)!=0)
				{
					query=" SELECT * FROM "+TABLE_NAME+" WHERE parent=?";		
					Cursor q = w.rawQuery(query,new String[]{parent});
					if ( q.moveToFirst() )
					{
						do 
						{
							unFavorite(w,q.getString(IDX_NAME),q.getString(IDX_ALIAS));
						} while (q.moveToNext());
					}
					q.close();
					removeRecord(w,name,alias);
				} else
				{
					unfavoriteScript(w,c.getString(IDX_NAME),c.getString(IDX_ALIAS));
				}
			} while (c.moveToNext());
		}
		c.close();										
	}
	static public void unFavorite(Context ctx,configScript cs)
	{
		configScriptDB cfs=new configScriptDB(ctx);
		cfs.unFavorite(cs);
		cfs.close();
	}
	
	/**
	 * The whole recursive unfavorite runs in one transaction, so subfolders and scripts change
	 * together or not at all.
	 */
	private void unFavorite(configScript cs)
	{
		modified();
		SQLiteDatabase w=getWritableDatabase();
		w.beginTransaction();                                    
		try
		{
			unFavorite(w,cs.getRealpath(),cs.getAlias());			
			w.setTransactionSuccessful();
		}
		finally
		{
			w.endTransaction();
		}
		w.close();						
	}
	
	private void unfavoriteScript(SQLiteDatabase w,String name,String alias)
	{
		String query=" SELECT * FROM "+TABLE_NAME+" WHERE script=? AND alias=?";		
		Cursor c = w.rawQuery(query,new String[]{name,alias});
		
		modified();
		if ( c.moveToFirst() )
		{
			do 
			{
				// Clears only the FAVORITE bit, keeping the other flags, and moves the row to the
				// root with the largest favorite index.
				String qu="UPDATE "+TABLE_NAME+" SET flags="+(c.getInt(IDX_FLAGS)&(~configScriptFlags.FAVORITE))+
										", parent='/' "+
										", favoriteindex="+(Integer.MAX_VALUE)+
										" WHERE script='"+getEscaped(name)+
										"' AND alias='"+getEscaped(alias)+"'";
				w.execSQL(qu);				 
			} while (c.moveToNext());
		}
		c.close();				
	}	
	

	/**
	 * Builds a folder row from a path: "/fav/sub" gives script "folder:/fav/sub", alias "sub" and
	 * parent "/fav", while "/fav" gets parent "/" because the part before its slash is empty. When
	 * putRecord inserts it, the new id is written into the returned object.
	 */
	public configScript addFolder(String name)
	{
		name=name.replace("//","/");
		String parent=name.substring(0,name.lastIndexOf('/'));
		if (parent.length()==0)
		{
			parent="/";
		}
		configScript cf=
		new configScript("folder:"+name,
				name.substring(name.lastIndexOf('/')+1), 
				configScriptFlags.FAVORITE,
				"",
				parent,
				Integer.MAX_VALUE,
				true
				);
		putRecord(cf);
		return cf;
	}	
	static public boolean hasConfiguration(Context ctx,Fileroot fr)
	{
		// Only roots using the plugin scheme can have stored configuration; any other scheme
		// returns false without opening the database.
		if (!fr.getScheme().equals(PluginFileroot.getSchemeStatic()))
		{
			return false;
		}
		return isConfigured(ctx,fr.getRealPath(),null);
	}
	public String getTableName()
	{
		return TABLE_NAME;
	}
	
	/*	
	
	migration
	*/
	
	private void migrateScript(SQLiteDatabase w,Cursor c )
	{
		modified();
		String query="INSERT INTO "+TABLE_NAME+" (id, script, alias,flags,args, parent, favoriteindex,isDirectory) VALUES ("
				+c.getLong(IDX_ID)
				+ "," 
				+ "'"
				+getEscaped(c.getString(IDX_NAME)) 
				+ "'"
				+ ",'"
				+getEscaped(c.getString(IDX_ALIAS)) 
				+ "', "
		 		+c.getInt(IDX_FLAGS) 
		 		+ " ,'" 
		 		+getEscaped(c.getString(IDX_ARGS))
		 		+ "','" 
		 		+getEscaped(c.getString(IDX_PARENT))
		 		+ "', "
		 		+c.getInt(IDX_FAVORITEINDEX) 
		 		+ " ,  "
		 		+c.getInt(IDX_ISDIRECTORY) 
		 		+")";
		w.execSQL(query);
	}
	
	/**
	 * When script rows are supplied, the local table is emptied first, so the import replaces
	 * rather than merges. Schedules go to schedulerDB, both cursors are closed, and w is closed
	 * only when closew is set.
	 */
	final void doMigration(final SQLiteDatabase w,final boolean closew,final Cursor migrateScActivity,final Cursor migrateSchedule)
	{						

		if (migrateScActivity!=null)
		{
			modified();
			w.execSQL("delete from "+TABLE_NAME+";");					  
			if  (migrateScActivity.getCount()>0 && migrateScActivity.moveToFirst())
			{
				do {
					migrateScript(w,migrateScActivity);
				} while (migrateScActivity.moveToNext());
			}
		}

		if (migrateSchedule!=null)
		{
			// Replace schedulers from other DB with the scripts (if exist here)
			schedulerDB.replaceSchedulersFromCursor(mContext, migrateSchedule);
		}
		if (migrateScActivity!=null)
		{
			migrateScActivity.close();
		}
		if (migrateSchedule!=null)
		{
			migrateSchedule.close();
		}
		if (closew)
			w.close();
	}
	private boolean migrate(final SQLiteDatabase w,final boolean closew)
	{
		if  (!isMigrable())
		{
			return false;
		}
		String columns[]={"*"};
		Cursor migrateScActivity=null;
		Cursor migrateSchedule=null;		
		ContentResolver cr = mContext.getContentResolver();
		final String packageOther;
		// The sibling package is chosen from whether this package name ends in "pro".
		if( mContext.getPackageName().endsWith("pro")) 
		{
			packageOther="scriptmanager";
		} else
		{
			packageOther="scriptmanagerpro";
		}
		
		final String scriptActivityDataUri = "content://os.tools."+packageOther+".dataprovider/"+"Scripts";
		final String scheduleActivityDataUri = "content://os.tools."+packageOther+".dataprovider/"+"Scheduler";
		Uri scu;
		scu=Uri.parse(scriptActivityDataUri);
		try
		{
			// A failing provider query aborts the migration with false before any local data
			// changes.
			migrateScActivity=cr.query(scu, columns, null, null, null);
		}catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		scu=Uri.parse(scheduleActivityDataUri);
		try
		{
			migrateSchedule=cr.query(scu, columns, null, null, null);
		}catch (Exception e)
		{
			e.printStackTrace();
			if (migrateScActivity!=null)			
				migrateScActivity.close();
			return false;
		}
		final Cursor scriptsCursor=migrateScActivity;
		final Cursor scheduleCursor=migrateSchedule;
		
		// When either cursor has rows, a confirmation dialog is shown and true is returned at
		// once, before the user answers. The import runs only from the positive button, on a newly
		// opened writable database that is then closed. The dismiss listener closes both cursors
		// and, when closew is set, the passed database.
		if (
				(scriptsCursor!=null && scriptsCursor.getCount()>0) ||
				(scheduleCursor!=null && scheduleCursor.getCount()>0) ) {
			if  (
					(scriptsCursor!=null && scriptsCursor.getCount()>0) ||
					(scheduleCursor!=null && scheduleCursor.getCount()>0) ) {
				floatingDialog dialog=new floatingDialog(mContext);
				dialog.setMessage(mContext.getString(R.string.wantmigratedbs, scriptManagerActivity.getOtherPackageNemonic(mContext)));
					
				dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						
						doMigration(getWritableDatabase(), true, scriptsCursor,scheduleCursor);
						
					}
				});
				
				dialog.setNegativeButton(R.string.no, null);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (scriptsCursor!=null) scriptsCursor.close();
						if (scheduleCursor!=null) scheduleCursor.close();
						if (closew) w.close();										
						
					}
				});
				dialog.show();
			} else
			{
				doMigration(w, closew, scriptsCursor,scheduleCursor);
			}
		}  else
		{						
			// Nothing to import: both cursors are closed and false reports that no migration was
			// offered.
			if (scriptsCursor!=null)
				scriptsCursor.close();
			if (scheduleCursor!=null)
				scheduleCursor.close();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true only when the sibling package information is found with versionCode of 28 or
	 * more. An older sibling triggers a dialog about the minimum version and returns false; no
	 * package also returns false.
	 */
	private boolean isMigrable()
	{
		

		boolean ret=false;
		PackageInfo pi=scriptManagerActivity.getOtherPackageProAds(mContext);
		// Only migrate if the source is the Pro+Ads
		

		if (pi!=null)
		{
			if (pi.versionCode<28)
			{
				AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
				builder.setMessage(mContext.getString(R.string.minversiontomigrate,scriptManagerActivity.getOtherPackageNemonic(mContext)));
				builder.setPositiveButton(R.string.ok,null);
				builder.show();
			} else
			{
				ret=true;
			}
		}
		return ret;
	}
	
	/**
	 * Explicit migration entry point; passing closew true lets the migration close the writable
	 * database it was given.
	 */
	static public void migrate(Context ctx)
	{
		configScriptDB s=new configScriptDB(ctx);
		s.migrate(s.getWritableDatabase(), true);
		s.close();
	}
}
